package zaldenix.android.app.appsbox;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
