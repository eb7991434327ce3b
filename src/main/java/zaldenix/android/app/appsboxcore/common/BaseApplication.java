/*
 * Sets the static instance in its constructor, so the static cache helpers work once the
 * application object exists. onCreate scales the shared mesh vertex arrays used for folder icons.
 * The purchase checks all return true.
 */
package zaldenix.android.app.appsboxcore.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

public class BaseApplication extends Application {
	private static BaseApplication instance;

	public BitmapLruCache lruCache = new BitmapLruCache(100);

	public BaseApplication() {
		instance = this;
	}

	public static BaseApplication getInstance() {
		return instance;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		float density;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// The cast to float keeps the division from truncating. For example, a launcher
			// density of 320 gives 320/160 = 2.0.
			density = (float) manager.getLauncherLargeIconDensity()
					/ DisplayMetrics.DENSITY_DEFAULT;
		} else {
			DisplayMetrics m = getResources().getDisplayMetrics();
			density = m.density;
		}
		// Each vertex is its base value times density/2, so a density of 2.0 leaves them
		// unchanged. The loop assumes vers2, b_vers1 and b_vers2 are at least as long as vers1.
		for (int i = 0; i < Constants.vers1.length; i++) {
			Constants.vers1[i] = Constants.b_vers1[i] * (density / 2);
			Constants.vers2[i] = Constants.b_vers2[i] * (density / 2);
		}

	}

	public static Bitmap getCacheBitmap(String key) {
		return getInstance().lruCache.get(key);
	}

	public static void setCacheBitmap(String key, Bitmap bmp) {
		getInstance().lruCache.put(key, bmp);
	}

	public static void removeCacheBitmap(String key) {
		getInstance().lruCache.remove(key);
	}

	public boolean IsItemPurchased() {
		return true;
	}

	public boolean IsOtherFunctionReleasePurchased() {
		return true;
	}

	public boolean IsWidgetPurchased() {
		return true;
	}

	public boolean IsFullPurchased() {
		return true;
	}

	public void billingInfo(FragmentActivity a, String s) {
	}
}
