/*
 * Exercises the main screen end to end under Robolectric. Tests seed LayerDB, the shadow package
 * manager and preferences, launch AppsRootActivity through launchMain, and drive it with real
 * clicks, key events, touch streams and broadcasts. They then check started intents, toasts, the
 * drawn grid and path bar, saved preferences and exported database files. The grid helpers match
 * cells by the texts drawn in them, so they reach only cells the GridView currently holds as
 * children. Dialog fragments are found by their class name used as tag, and the @After method
 * resets the SQLite WAL flags that exportAndImport switches on.
 */
package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCompatibilityWalFlags;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.ShortcutActivity;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;
import zaldenix.android.app.appsboxcore.main.WebViewActivity;
import zaldenix.android.app.appsboxcore.main.dialog.ErrorDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.StealthProgressDialogFragment;
import zaldenix.android.app.appsboxcore.widget.WidgetProvider;

/** The main screen's jobs J13-J23: launching, the app popup, the drawer, its menu, broadcasts. */
public class MainScreenTest extends AppTestBase {

    /**
     * The package names stored for bookmarks and contacts; for these rows the activity column
     * holds a URL or a contact id instead of a class name.
     */
    private static final String BOOKMARK = "zaldenix.android.app.appsboxplus.bookmark";
    private static final String CONTACT = "zaldenix.android.app.appsboxplus.address";

    /**
     * Cast so that shadowOf(app) gives the application shadow, whose queue records every activity
     * started.
     */
    private final Application app = (Application) context;

    /** A launcher app on the device: package pkg, activity pkg.Main, shown as label. */
    private void installApp(String pkg, String label) {
        // Unlike the add panel's helper, this one labels the application rather than the activity
        // and sets no install time or flags.
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            spm.addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private LayerDB db() {
        return LayerDB.getInstance(context);
    }

    /** The names shown in the grid, in order. */
    private static List<String> grid(AppsRootActivity activity) {
        // Each entry is the list of texts in one laid-out cell, printed by toString, e.g. "[Cam]";
        // cells scrolled out of view are not children and do not appear.
        GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(texts(grid.getChildAt(i)).toString());
        }
        return names;
    }

    private static View cell(AppsRootActivity activity, String name) {
        GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Matches any text in the cell, so a name that is part of another cell's texts also
            // counts.
            if (texts(grid.getChildAt(i)).contains(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + grid(activity));
    }

    /** Taps the grid cell showing name. */
    private static void tap(AppsRootActivity activity, String name) {
        GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        View cell = cell(activity, name);
        int pos = grid.getPositionForView(cell);
        // performItemClick goes through the grid's item-click listener with the cell's adapter
        // position and id, the same path a real tap takes.
        grid.performItemClick(cell, pos, grid.getItemIdAtPosition(pos));
        settle();
    }

    /** J13: an app, a bookmark and a contact start their activities; run_finish closes the screen. */
    @Test
    public void gridItemsLaunch() {
        installApp("com.example.cam", "Cam");
        db().insert_app("com.example.cam", "Cam", "com.example.cam.Main", 0);
        db().insert_app(BOOKMARK, "News", "http://news.example.com/", 0);
        db().insert_app(CONTACT, "Alice", "7", 0);
        AppsRootActivity activity = launchMain().get();

        tap(activity, "Cam");
        // An app cell starts an explicit intent to its stored package and activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.cam", "com.example.cam.Main"), started.getComponent());
        tap(activity, "News");
        started = shadowOf(app).getNextStartedActivity();
        // A bookmark cell starts ACTION_VIEW on its stored URL.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://news.example.com/", started.getDataString());
        tap(activity, "Alice");
        assertEquals("content://contacts/people/7", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());

        // commit() writes synchronously, so the next launch reads run_finish as true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("run_finish", true).commit();
        activity = launchMain().get();
        tap(activity, "News");
        assertTrue(activity.isFinishing());
    }

    /** Holds a finger on the cell showing name until the long press fires, then lifts it. */
    private static void longPress(AppsRootActivity activity, String name) {
        View cell = cell(activity, name);
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        // Aims at the centre of the cell in window coordinates, the same frame in which the decor
        // view receives events.
        float x = at[0] + cell.getWidth() / 2f, y = at[1] + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the main looper past the long-press and tap timeouts, plus a margin, while the
        // finger is still down, so the pending long-press callback runs before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The view with the id in the newest window that holds one (a popup over the screen). */
    private static View inPopup(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are searched from the newest back, and views that are not shown are skipped, so
        // a popup opened over the screen wins.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = windows.get(i).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        throw new AssertionError("no popup with " + id);
    }

    /** J14: the app popup opens the app's details, uninstalls it, or removes it from the folder. */
    @Test
    public void appPopup() {
        installApp("com.example.cam", "Cam");
        db().insert_app("com.example.cam", "Cam", "com.example.cam.Main", 0);
        AppsRootActivity activity = launchMain().get();

        longPress(activity, "Cam");
        // imageButton2 opens the settings app's page for the package.
        inPopup(R.id.imageButton2).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings", started.getComponent().getPackageName());
        assertEquals("package:com.example.cam", started.getDataString());

        longPress(activity, "Cam");
        // imageButton3 asks to uninstall the package.
        inPopup(R.id.imageButton3).performClick();
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:com.example.cam", started.getDataString());

        longPress(activity, "Cam");
        // imageButton1 removes the item from the folder, both from the database and from the grid.
        inPopup(R.id.imageButton1).performClick();
        settle();
        assertTrue(db().getApps("com.example.cam").isEmpty());
        assertFalse(grid(activity).toString().contains("Cam"));

        // Removed while its cell is scrolled out of sight: the progress dialog still closes.
        for (int i = 0; i < 40; i++) {
            db().insert_app(BOOKMARK, "News" + i, "http://news.example.com/" + i, 0);
        }
        db().insert_app("com.example.cam", "Cam", "com.example.cam.Main", 0);
        activity = launchMain().get();
        longPress(activity, "Cam");
        GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        // Scrolling to the last item takes Cam's cell out of the grid's children while its popup
        // is still open, as the next assertion confirms.
        grid.setSelection(grid.getCount() - 1);
        settle();
        assertFalse(grid(activity).toString().contains("Cam"));
        inPopup(R.id.imageButton1).performClick();
        settle();
        assertTrue(db().getApps("com.example.cam").isEmpty());
        // The progress dialog fragment must be gone even though the removed item has no cell left
        // on screen.
        assertNull(activity.getSupportFragmentManager()
                .findFragmentByTag(StealthProgressDialogFragment.class.getName()));
    }

    private static void key(AppsRootActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    private static void click(AppsRootActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** J15: menu button and key toggle the drawer; back closes it, then asks, then leaves. */
    @Test
    public void drawerAndBackKey() throws InterruptedException {
        db().insert("Games", 0, 0);
        AppsRootActivity activity = launchMain().get();
        // The About item serves as a probe: it is shown only while the drawer is open.
        View drawer = activity.findViewById(R.id.about_item);
        assertFalse(drawer.isShown());
        click(activity, R.id.menuButton);
        assertTrue(drawer.isShown());
        click(activity, R.id.menuButton);
        assertFalse(drawer.isShown());
        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(drawer.isShown());

        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(drawer.isShown());
        tap(activity, "Games");
        // In a folder, back goes up to the root without the exit toast.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("[/]", texts(activity.findViewById(R.id.pathLayout)).toString());
        assertNull(ShadowToast.getLatestToast());

        key(activity, KeyEvent.KEYCODE_BACK);
        // The first back at the root only shows the exit confirmation.
        assertEquals(context.getString(R.string.comfirm_exit), ShadowToast.getTextOfLatestToast());
        // The test expects the confirmation to have lapsed after this wait: the next back only
        // asks again, and the one after it finishes.
        Thread.sleep(2500);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    /** J16, J17: the drawer's About dialog and Help page. */
    @Test
    public void aboutAndHelp() throws Exception {
        AppsRootActivity activity = launchMain().get();
        click(activity, R.id.menuButton);
        click(activity, R.id.about_item);
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AppsRootActivity.AboutDialogFragment.class.getName());
        String msg = ((TextView) about.getDialog().findViewById(R.id.dialogMsg)).getText().toString();
        assertTrue(msg, msg.contains("AppsBox") && msg.contains("1.0") && msg.contains(context.getString(R.string.copyright)));

        click(activity, R.id.help_item);
        Intent help = shadowOf(app).getNextStartedActivity();
        // Robolectric does not start the recorded intent, so the help page activity is built from
        // it here.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help.html", url);
        // Opening the asset throws if help.html is not packaged, so this checks the loaded URL
        // points at a real file.
        context.getAssets().open(url.substring("file:///android_asset/".length())).close();
        page.findViewById(R.id.webview_close).performClick();
        assertTrue(page.isFinishing());
    }

    /** Opens the drawer, picks the menu item and presses OK in its confirm dialog. */
    private static void confirmMenu(AppsRootActivity activity, int item) {
        click(activity, R.id.menuButton);
        click(activity, item);
        // Both import and export confirm through an ImportExportDialogFragment, whose OK button
        // runs the action.
        dialog(activity, AppsRootActivity.ImportExportDialogFragment.class).findViewById(R.id.dialogOKButton).performClick();
        settle();
    }

    private static Dialog dialog(AppsRootActivity activity, Class<?> fragment) {
        // If no fragment with that tag is showing, shown is null and this throws
        // NullPointerException.
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(fragment.getName());
        return shown.getDialog();
    }

    private static String errorShown(AppsRootActivity activity) {
        return ((TextView) dialog(activity, ErrorDialogFragment.class).findViewById(R.id.dialogMsg)).getText().toString();
    }

    private static List<String> folders(String dbFile) {
        // Opens a database file read-only and lists its layers table by name; a file that is not a
        // database, or has no such table, makes this throw.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select layer_name from layers order by layer_name", null);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        db.close();
        return names;
    }

    @After
    public void noWriteAheadLog() {
        // Undoes the WAL setting that exportAndImport switches on, so other tests run with the
        // default journal mode.
        SQLiteCompatibilityWalFlags.reset();
    }

    /** J18, J19: export copies the database with its latest change; import brings it back. */
    @Test
    public void exportAndImport() throws Exception {
        // As on Android 9 and 10, where SQLite keeps recent writes in a -wal file by default.
        SQLiteCompatibilityWalFlags.init("legacy_compatibility_wal_enabled=true");
        File dir = new File(Environment.getExternalStorageDirectory(), "AppsBox");
        db().insert("Kept", 0, 0);
        AppsRootActivity activity = launchMain().get();
        // Importing before anything has been exported is expected to show import_err.
        confirmMenu(activity, R.id.import_item);
        assertEquals(context.getString(R.string.import_err), errorShown(activity));
        // A plain file named AppsBox occupies the folder's path, so the export is expected to fail
        // with export_err.
        assertTrue(dir.createNewFile());
        confirmMenu(activity, R.id.export_item);
        assertEquals(context.getString(R.string.export_err), errorShown(activity));
        assertTrue(dir.delete());

        // Inserted just before exporting, with WAL on, to check that the newest write reaches the
        // copied file.
        db().insert("Latest", 0, 0);
        confirmMenu(activity, R.id.export_item);
        assertEquals(context.getString(R.string.export_suc, dir.getPath()), ShadowToast.getTextOfLatestToast());
        // Folder names come back sorted, and they include the Root row.
        assertEquals("[Kept, Latest, Root]", folders(new File(dir, "appsbox.bak").getPath()).toString());

        // Later, added after the export, must be gone after the import.
        db().insert("Later", 0, 0);
        PreferenceUtil prefs = new PreferenceUtil(context);
        // Binds widget id 7 to the app's widget provider with a stored setting of 3; the import is
        // expected to clear it, so the read falls back to -1.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(7, new ComponentName(context, WidgetProvider.class));
        prefs.putInt("preference_app_widget_id_7", 3);
        confirmMenu(activity, R.id.import_item);
        assertTrue(activity.isFinishing());
        assertEquals(-1, prefs.getInt("preference_app_widget_id_7", -1));
        Intent restart = shadowOf(app).getNextStartedActivity();
        // The restart intent must resolve to the main activity, which is then built from it to see
        // the imported folders.
        assertEquals(AppsRootActivity.class.getName(), context.getPackageManager().resolveActivity(restart, 0).activityInfo.name);
        activity = Robolectric.buildActivity(AppsRootActivity.class, restart).setup().get();
        settle();
        // The tree shows the root, Kept and Latest but not Later, so the imported copy replaced
        // the live database.
        assertEquals("[/, Kept, Latest]", texts(activity.findViewById(R.id.root_layer_layout)).toString());
    }

    private void packageBroadcast(String action, String pkg, boolean replacing) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // Removal also drops the package from the shadow package manager, so later lookups
            // fail as on a device.
            shadowOf(context.getPackageManager()).removePackage(pkg);
        }
        context.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        // Moves the main looper clock forward 1100 ms before settling, so work the receiver posts
        // with a delay up to that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        settle();
    }

    /** J20: removed apps leave the grid (or stay by setting), replaced ones reload, added ones can be added. */
    @Test
    public void packageBroadcastsWhileShown() {
        for (String name : new String[] {"Cam", "Kept", "Gone"}) {
            installApp("com.example." + name, name);
            db().insert_app("com.example." + name, name, "com.example." + name + ".Main", 0);
        }
        // With this set, removed apps stay in their folders.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("leave_app_when_uninstall", true).commit();
        ActivityController<AppsRootActivity> controller = launchMain();
        AppsRootActivity activity = controller.get();

        installApp("com.example.Cam", "Camera 2");
        // After the replace broadcast, the grid shows the label read from the package manager
        // again, now "Camera 2".
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.Cam", true);
        assertTrue(grid(activity).toString(), grid(activity).contains("[Camera 2]"));

        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.Kept", false);
        // Kept was kept after its removal, but tapping it toasts app_not_found instead of
        // launching.
        tap(activity, "Kept");
        assertEquals(context.getString(R.string.app_not_found, "Kept"), ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("leave_app_when_uninstall", false).commit();
        // The setting changes while the screen runs; the test expects it to take effect after
        // pause and resume.
        controller.pause().resume();
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.Gone", false);
        // Gone is dropped, while Kept, removed earlier under the keep setting, stays.
        assertEquals("[[Camera 2], [Kept]]", grid(activity).toString());

        installApp("com.example.New", "New");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.New", false);
        click(activity, R.id.itemAddButtonLayout);
        // The newly added package shows up in the add panel's lists.
        assertTrue(texts(activity.findViewById(R.id.popUpLayout)).contains("New"));
    }

    /** Folder icons follow "leave_app_when_uninstall": an uninstalled app previews in them only while kept. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void folderIconPreviewsUninstalledAppOnlyWhenKept() {
        // Gone is stored in folder Box but never installed, so only the setting decides whether
        // its icon appears in the folder preview.
        db().insert_app("com.example.Gone", "Gone", "com.example.Gone.Main", db().insert("Box", 0, 0));
        Bitmap dropped = folderIcon(launchMain().get());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("leave_app_when_uninstall", true).commit();
        Bitmap kept = folderIcon(launchMain().get());
        assertFalse(kept.sameAs(dropped));
    }

    private static Bitmap folderIcon(AppsRootActivity activity) {
        // Assumes the folder icon is a BitmapDrawable; another drawable type would throw
        // ClassCastException.
        ImageView icon = (ImageView) cell(activity, "Box").findViewById(R.id.itemDrawIcon);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    private static String pathBar(AppsRootActivity activity) {
        return texts(activity.findViewById(R.id.pathLayout)).toString();
    }

    /** J21: a shortcut's path opens its folder, on a running screen or a new one; unknown paths toast. */
    @Test
    public void shortcutOpensFolderByPath() {
        db().insert("Puzzle", db().insert("Games", 0, 0), 0);
        ActivityController<AppsRootActivity> controller = launchMain();
        // ShortcutActivity takes the path and starts the main activity; that intent is handed to
        // the running screen through newIntent.
        Robolectric.buildActivity(ShortcutActivity.class, new Intent().putExtra("path", "/Games/Puzzle")).setup();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        settle();
        assertEquals("[Games, Puzzle]", pathBar(controller.get()));
        assertTrue(texts(controller.get().findViewById(R.id.root_layer_layout)).contains("Puzzle"));

        // An unknown path toasts shortcut_err and leaves the current folder unchanged.
        controller.newIntent(new Intent().putExtra("path", "/Games/Chess"));
        settle();
        assertEquals(context.getString(R.string.shortcut_err), ShadowToast.getTextOfLatestToast());
        assertEquals("[Games, Puzzle]", pathBar(controller.get()));

        // The broadcast action is the app's package name plus ".ACTION_SHORTCUT". It leads to a
        // new start of the main activity, built here from the recorded intent.
        context.sendBroadcast(new Intent(context.getPackageName() + ".ACTION_SHORTCUT").putExtra("path", "/Games"));
        settle();
        Intent start = shadowOf(app).getNextStartedActivity();
        AppsRootActivity fresh = Robolectric.buildActivity(AppsRootActivity.class, start).setup().get();
        settle();
        assertEquals("[/, Games]", pathBar(fresh));
    }

    /** Drags the separator strip by (dx, dy) and returns the tree pane's size along the drag. */
    private static int dragSeparator(AppsRootActivity activity, int dx, int dy) {
        View border = activity.findViewById(R.id.border);
        int[] at = new int[2];
        border.getLocationInWindow(at);
        // Events are sent to the decor view at the separator's centre: down, a move by (dx, dy)
        // after 50 ms, and up at the same point after 100 ms.
        float x = at[0] + border.getWidth() / 2f, y = at[1] + border.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
        // A horizontal drag (dx not 0) reports the pane's width, otherwise its height.
        return pane(activity, dx != 0);
    }

    private static int pane(AppsRootActivity activity, boolean width) {
        // The resized pane is the parent of the tree's scroll layout, and its size is read from
        // its layout params, not measured.
        View pane = (View) activity.findViewById(R.id.layer_layout_hv).getParent();
        return width ? pane.getLayoutParams().width : pane.getLayoutParams().height;
    }

    /** J22: the separator moves the tree/grid split; the position is saved per orientation and restored. */
    @Test
    public void separatorPositionIsSavedAndRestored() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppsRootActivity activity = launchMain().get();
        int before = pane(activity, false);
        int after = dragSeparator(activity, 0, 60);
        assertEquals(before + 60, after);
        assertTrue(prefs.contains("separator_position_p"));
        // A one-pixel tolerance is allowed on restore. The portrait value is saved under
        // separator_position_p, and after the landscape switch under separator_position_l.
        assertEquals(after, pane(launchMain().get(), false), 1);

        RuntimeEnvironment.setQualifiers("+land");
        activity = launchMain().get();
        before = pane(activity, true);
        after = dragSeparator(activity, -50, 0);
        assertEquals(before - 50, after);
        assertTrue(prefs.contains("separator_position_l"));
        assertEquals(after, pane(launchMain().get(), true), 1);
    }

    /** J23: after recreation the open folders, the current folder and the history are back. */
    @Test
    public void screenSurvivesRecreation() {
        // Sub lies inside Alpha, and Beta sits at the root beside it.
        db().insert("Sub", db().insert("Alpha", 0, 0), 0);
        db().insert("Beta", 0, 0);
        ActivityController<AppsRootActivity> controller = launchMain();
        tap(controller.get(), "Alpha");
        tap(controller.get(), "Sub");
        // The history is root, Alpha, Sub; going back leaves Sub as the forward entry.
        click(controller.get(), R.id.prevButtonLayout);
        assertEquals("[/, Alpha]", pathBar(controller.get()));

        controller.recreate();
        settle();
        AppsRootActivity activity = controller.get();
        assertEquals("[/, Alpha]", pathBar(activity));
        // The tree keeps Alpha expanded with Sub under it, as before recreation.
        assertEquals("[/, Alpha, Sub, Beta]", texts(activity.findViewById(R.id.root_layer_layout)).toString());
        assertEquals("[[Sub]]", grid(activity).toString());
        // Forward still reaches Sub, so the history survived; two backs then return to the root.
        click(activity, R.id.nextButtonLayout);
        assertEquals("[Alpha, Sub]", pathBar(activity));
        click(activity, R.id.prevButtonLayout);
        click(activity, R.id.prevButtonLayout);
        assertEquals("[/]", pathBar(activity));
    }
}
