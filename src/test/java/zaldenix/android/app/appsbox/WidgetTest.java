/*
 * Exercises the home-screen widget end to end under Robolectric. It covers placing the widget
 * through its configure picker and the WidgetService redraw that fills in its label and icon. It
 * also covers the popup a tap opens, with its billing lock, add, drag and trash, and the redraw of
 * widgets whose folder changed or vanished. Its static helpers (folder, installApp, start,
 * clickRow, stored, buy, clickText) are shared with other tests. Started services only queue, so
 * runWidgetService drains the queue and builds each WidgetService; awaitLabel and
 * awaitStartedActivity then poll with settle until the result appears.
 */
package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.List;

import zaldenix.android.app.appsbox.billing.util.IabHelper;
import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.ShortcutActivity;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;
import zaldenix.android.app.appsboxcore.folderselect.SelectShortcutFolderActivity;
import zaldenix.android.app.appsboxcore.folderselect.SelectWidgetFolderActivity;
import zaldenix.android.app.appsboxcore.widget.WidgetProvider;
import zaldenix.android.app.appsboxcore.widget.WidgetService;

/** J28-J32: the home-screen widget, its popup, the folder pickers and the folder shortcut. */
public class WidgetTest extends AppTestBase {

    /**
     * Creates widget ids bound to WidgetProvider and returns the inflated view of each widget's
     * current RemoteViews.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * OK on the configure picker returns RESULT_OK with the widget id and stores the folder id
     * under preference_app_widget_id_ plus that id. The redraw then shows the folder name and an
     * icon other than droid_uninstall. Cancel returns RESULT_CANCELED and stores nothing.
     */
    @Test
    public void placingWidgetStoresFolderAndShowsIt() {
        int games = folder("Games");
        int id = widgets.createWidget(WidgetProvider.class, R.layout.home_widget);
        SelectWidgetFolderActivity picker = configure(id);
        clickRow(picker, "Games");
        picker.findViewById(R.id.select_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(id, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(games, new PreferenceUtil(context).getInt("preference_app_widget_id_" + id, -1));
        runWidgetService();
        awaitLabel(id, "Games");
        ImageView icon = (ImageView) widgets.getViewFor(id).findViewById(R.id.widgetIcon);
        assertNotEquals(R.drawable.droid_uninstall, shadowOf(icon.getDrawable()).getCreatedFromResId());

        int other = widgets.createWidget(WidgetProvider.class, R.layout.home_widget);
        SelectWidgetFolderActivity cancelled = configure(other);
        cancelled.findViewById(R.id.select_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
        // -1 is getInt's default here, so it shows that no key was written.
        assertEquals(-1, new PreferenceUtil(context).getInt("preference_app_widget_id_" + other, -1));
    }

    /**
     * A tap opens the popup listing the folder's apps in stored order, locked until bought. A grid
     * click launches the app's activity, and the apps box button opens the main screen.
     */
    @Test
    public void tappingWidgetOpensPopupWithFolderItems() {
        installApp("com.example.chess", "Chess");
        installApp("com.example.notes", "Notes");
        int games = folder("Games");
        LayerDB db = LayerDB.getInstance(context);
        db.insert_app("com.example.chess", "Chess", "com.example.chess.Main", games);
        db.insert_app("com.example.notes", "Notes", "com.example.notes.Main", games);
        int id = placeWidget("Games");

        WidgetActivity popup = tapWidget(id);
        assertEquals("Games", ((TextView) popup.findViewById(R.id.dialogTitle)).getText().toString());
        GridView grid = (GridView) popup.findViewById(R.id.gridView1);
        assertEquals(Arrays.asList("Chess", "Notes"), texts(grid));
        // Unpaid: the lock covers the popup and the billing dialog opens; buying lifts the lock.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.billingLockLayout).getVisibility());
        buy(popup, R.id.widget_buy);
        assertEquals(View.GONE, popup.findViewById(R.id.billingLockLayout).getVisibility());

        // Position 0 is Chess, so the launched component is com.example.chess.Main.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent launched = shadowOf(popup).getNextStartedActivity();
        assertEquals("com.example.chess.Main", launched.getComponent().getClassName());
        popup.findViewById(R.id.appsBoxButtonLayout).performClick();
        assertEquals(AppsRootActivity.class.getName(),
                shadowOf(popup).getNextStartedActivity().getComponent().getClassName());

        // Bought once, the next tap opens the popup unlocked and without the dialog.
        WidgetActivity again = tapWidget(id);
        assertEquals(View.GONE, again.findViewById(R.id.billingLockLayout).getVisibility());
        assertNull(again.getSupportFragmentManager().findFragmentByTag(BillingInfoDialogFragment.class.getName()));
    }

    /**
     * Add puts Cards first, giving Cards, Chess, Notes. Dragging position 0 onto the third cell
     * moves Cards last, and dragging position 0 onto the trash removes Chess. stored() confirms
     * that each change is saved in the same order.
     */
    @Test
    public void popupAddsReordersAndTrashesItems() {
        installApp("com.example.chess", "Chess");
        installApp("com.example.notes", "Notes");
        installApp("com.example.cards", "Cards");
        int games = folder("Games");
        LayerDB db = LayerDB.getInstance(context);
        db.insert_app("com.example.chess", "Chess", "com.example.chess.Main", games);
        db.insert_app("com.example.notes", "Notes", "com.example.notes.Main", games);
        WidgetActivity popup = tapWidget(placeWidget("Games"));
        buy(popup, R.id.widget_buy);
        GridView grid = (GridView) popup.findViewById(R.id.gridView1);

        popup.findViewById(R.id.itemAddButtonLayout).performClick();
        settle();
        // clickText climbs from the Cards label to its clickable row; the back press that follows
        // closes the add list.
        clickText(popup.findViewById(R.id.popUpLayout), "Cards");
        popup.onBackPressed();
        settle();
        assertEquals(Arrays.asList("Cards", "Chess", "Notes"), texts(grid));

        drag(popup, 0, grid.getChildAt(2));
        assertEquals(Arrays.asList("Chess", "Notes", "Cards"), texts(grid));
        assertEquals(Arrays.asList("com.example.chess", "com.example.notes", "com.example.cards"), stored(games));

        drag(popup, 0, popup.findViewById(R.id.trashLayout));
        assertEquals(Arrays.asList("Notes", "Cards"), texts(grid));
        assertEquals(Arrays.asList("com.example.notes", "com.example.cards"), stored(games));
    }

    /**
     * reloadWidget with a folder id redraws only the widgets showing that folder. An
     * APPWIDGET_UPDATE for both ids redraws them all, and a widget whose folder was deleted shows
     * not_found_widget_folder with the droid_uninstall icon. APPWIDGET_DELETED removes only the
     * deleted widget's stored folder.
     */
    @Test
    public void widgetsRedrawWhenTheirFolderChanges() {
        int tools = folder("Tools");
        int b = placeWidget("Tools");
        int games = folder("Games");
        int a = placeWidget("Games");
        LayerDB db = LayerDB.getInstance(context);
        Layers root = db.getLayers(0);
        // Both folders are renamed in the database first, so a label that changes proves a redraw
        // happened and one that stays proves it was skipped.
        db.updateLayerName("Play", new Layers(games, "Games", 3, root));
        db.updateLayerName("Kit", new Layers(tools, "Tools", 3, root));
        // What every screen calls after changing a folder: only that folder's widgets redraw.
        CommonUtil.reloadWidget(context, games);
        runWidgetService();
        awaitLabel(a, "Play");
        assertEquals("Tools", label(b)); // b has the lower id: the redraw passed it before a

        // The host's update redraws all; a widget whose folder is gone says so.
        db.delete_layer(tools);
        // Addressed to WidgetProvider by component and carrying both ids.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {a, b}));
        settle();
        runWidgetService();
        awaitLabel(b, context.getString(R.string.not_found_widget_folder));
        ImageView icon = (ImageView) widgets.getViewFor(b).findViewById(R.id.widgetIcon);
        assertEquals(R.drawable.droid_uninstall, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Play", label(a));

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, a));
        settle();
        // a's key is gone while b still holds the deleted Tools id: deletion clears only the
        // removed widget's entry.
        assertEquals(-1, new PreferenceUtil(context).getInt("preference_app_widget_id_" + a, -1));
        assertEquals(tools, new PreferenceUtil(context).getInt("preference_app_widget_id_" + b, -1));
    }

    /**
     * After its folder is deleted, the widget's old tap still goes through the service. The
     * service opens the folder picker for that widget id and redraws the widget as not found;
     * picking Tools then makes it show Tools.
     */
    @Test
    public void tappingWidgetOfDeletedFolderOpensPicker() {
        int games = folder("Games");
        folder("Tools");
        int id = placeWidget("Games");
        LayerDB.getInstance(context).delete_layer(games);

        // The widget still holds its tap intent: the service opens the picker for it.
        Intent open = touch(id);
        assertEquals(SelectWidgetFolderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        awaitLabel(id, context.getString(R.string.not_found_widget_folder));

        // Redrawn, the widget's tap opens the picker itself; a new folder is picked.
        widgets.getViewFor(id).findViewById(R.id.widgetRoot).performClick();
        // The redrawn widget's tap starts the picker itself, so the intent is taken from the
        // started-activity queue.
        SelectWidgetFolderActivity picker = start(SelectWidgetFolderActivity.class, awaitStartedActivity()).get();
        clickRow(picker, "Tools");
        picker.findViewById(R.id.select_ok).performClick();
        runWidgetService();
        awaitLabel(id, "Tools");
    }

    /**
     * ACTION_CREATE_SHORTCUT resolves to the folder picker, which returns a name, an icon resource
     * and a shortcut intent whose path extra is "/Games". That intent must resolve to an exported
     * activity, which forwards the path to the main screen.
     */
    @Test
    public void shortcutPickerReturnsFolderShortcut() {
        folder("Games");
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(context.getPackageName());
        SelectShortcutFolderActivity picker = start(SelectShortcutFolderActivity.class, create).get();
        clickRow(picker, "Games");
        picker.findViewById(R.id.select_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Games", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("/Games", shortcut.getStringExtra("path"));

        // The launcher starts the shortcut: it opens the main screen on that path.
        assertTrue(context.getPackageManager().resolveActivity(shortcut, 0).activityInfo.exported);
        ShortcutActivity opened = start(ShortcutActivity.class, shortcut).get();
        Intent main = shadowOf(opened).getNextStartedActivity();
        assertEquals(AppsRootActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/Games", main.getStringExtra("path"));
    }

    // ---------------------------------------------------------------- helpers

    /** The packages filed in the folder, in their stored order. */
    static List<String> stored(int folderId) {
        // free_position is sorted descending, so the row with the highest position comes first.
        return column("select package_name from layer where layer_id = ? order by free_position desc", folderId);
    }

    /** Buys a product with its button in the billing dialog that the activity opened. */
    static void buy(FragmentActivity activity, int buyButton) {
        // Allows the purchase in IabHelper before the click. The billing dialog must already be
        // attached under its class-name tag.
        IabHelper.setPurchaseAllowed(true);
        DialogFragment billing = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BillingInfoDialogFragment.class.getName());
        billing.getDialog().findViewById(buyButton).performClick();
        settle();
    }

    /** Clicks the clickable view that shows the text. */
    static void clickText(View parent, String text) {
        // Starts at the view whose text matches and walks up through its parents until one has a
        // click listener, so a label inside a clickable row clicks the row.
        for (View v = find(parent, text); v != null; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("nothing to click for " + text);
    }

    /**
     * Searches depth first, children in index order, and returns the first TextView whose text is
     * exactly equal, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Long-presses the grid cell at the position and drags it onto the target view. */
    private static void drag(Activity popup, int position, View target) {
        View root = popup.findViewById(R.id.main_root3);
        View cell = ((GridView) popup.findViewById(R.id.gridView1)).getChildAt(position);
        Rect from = new Rect();
        cell.getGlobalVisibleRect(from);
        Rect to = new Rect();
        target.getGlobalVisibleRect(to);
        // DOWN at the cell's centre, a long press, then MOVE and UP at the target's centre, all
        // dispatched through main_root3 at times 0, 10 and 20 ms. The coordinates come from
        // getGlobalVisibleRect.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
        cell.performLongClick();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to.centerX(), to.centerY(), 0));
        settle();
    }

    /** A launcher app on the device: package pkg, activity pkg.Main. */
    static void installApp(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // nonLocalizedLabel is the label the package manager reports for the activity, which the
        // tests then match by text.
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Places a widget and picks the folder in its configure screen; returns the widget id. */
    private int placeWidget(String folderName) {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.home_widget);
        SelectWidgetFolderActivity picker = configure(id);
        clickRow(picker, folderName);
        picker.findViewById(R.id.select_ok).performClick();
        // Runs the redraw that OK requested and waits for the folder name, so later steps start
        // from a drawn widget.
        runWidgetService();
        awaitLabel(id, folderName);
        return id;
    }

    /** Presses the widget on the home screen, runs the service that this starts; returns what it opens. */
    private Intent touch(int widgetId) {
        widgets.getViewFor(widgetId).findViewById(R.id.widgetRoot).performClick();
        runWidgetService();
        Intent open = awaitStartedActivity();
        // The activity is started from outside any activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return open;
    }

    private WidgetActivity tapWidget(int widgetId) {
        return start(WidgetActivity.class, touch(widgetId)).get();
    }

    /**
     * Polls up to 200 rounds of settle for the application's next started activity, because the
     * service starts it from its own thread; fails if none arrives.
     */
    private Intent awaitStartedActivity() {
        Intent intent = null;
        for (int i = 0; i < 200 && intent == null; i++) {
            settle();
            intent = shadowOf((Application) context).getNextStartedActivity();
        }
        assertNotNull(intent);
        return intent;
    }

    /** A folder under the root; returns its id. */
    static int folder(String name) {
        // Inserts the folder under parent 0, the root row whose parent_id StartTest checks, and
        // returns the new id.
        return LayerDB.getInstance(RuntimeEnvironment.getApplication()).insert(name, 0, 3);
    }

    /** The host starts the widget's configure activity, resolved through the manifest. */
    private SelectWidgetFolderActivity configure(int widgetId) {
        // setPackage limits resolution to this app; the widget id goes in the extra that the
        // picker echoes back in its result.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setPackage(context.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return start(SelectWidgetFolderActivity.class, intent).get();
    }

    /** Starts the activity that the intent resolves to through the manifest. */
    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // Exactly one activity must match and it must be cls, so a broken manifest filter fails
        // here instead of being hidden by building the class directly.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        assertEquals(cls.getName(), found.get(0).activityInfo.name);
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        if (!controller.get().isFinishing()) {
            // A window that closed in onCreate never gets focus.
            controller.get().onWindowFocusChanged(true);
        }
        settle();
        return controller;
    }

    /** Taps the folder tree row with that name. */
    static void clickRow(Activity activity, String name) {
        // Rows are the direct children of root_layer_layout, each matched by its textView1 text;
        // rows without that view are skipped.
        ViewGroup tree = (ViewGroup) activity.findViewById(R.id.root_layer_layout);
        for (int i = 0; i < tree.getChildCount(); i++) {
            View row = tree.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.textView1);
            if (text != null && name.equals(text.getText().toString())) {
                row.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Runs the WidgetService requests started so far, as the system would. */
    private void runWidgetService() {
        Intent intent;
        while ((intent = shadowOf((Application) context).getNextStartedService()) != null) {
            // Each request must resolve to WidgetService; startCommand(0, 1) passes flags 0 and
            // start id 1.
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            assertEquals(WidgetService.class.getName(), info.serviceInfo.name);
            Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
        }
    }

    private String label(int widgetId) {
        // Reads the label from the view the shadow inflated from the widget's current RemoteViews.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widgetLabel)).getText().toString();
    }

    /** The redraw runs on the service's own threads: waits until the widget shows the label. */
    private void awaitLabel(int widgetId, String expected) {
        // Allows up to 200 settles; if the label never matched, the final assertEquals reports the
        // label actually shown.
        for (int i = 0; i < 200 && !expected.equals(label(widgetId)); i++) {
            settle();
        }
        assertEquals(expected, label(widgetId));
    }
}
