/*
 * Drives the app's package and boot broadcast receivers under Robolectric and checks what follows
 * from them. It covers the register notice a new app posts, the folder picker that notice opens,
 * the folder rows dropped when an app is removed, the activity names repaired after an update, and
 * the ongoing notification. Each test builds its state with the shared WidgetTest helpers (folder,
 * installApp, start, clickRow, stored), then reaches a receiver only through deliver, which
 * resolves the intent against the manifest. The notification shadow and the started-service queue
 * are what gets observed. widgetRedraws drains that queue, so a test calls it once to discard
 * earlier requests before the step it checks.
 */
package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaldenix.android.app.appsbox.WidgetTest.clickRow;
import static zaldenix.android.app.appsbox.WidgetTest.folder;
import static zaldenix.android.app.appsbox.WidgetTest.installApp;
import static zaldenix.android.app.appsbox.WidgetTest.start;
import static zaldenix.android.app.appsbox.WidgetTest.stored;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.SettingPreferenceActivty;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;
import zaldenix.android.app.appsboxcore.folderselect.dialog.CreateFolderDialogFragment;
import zaldenix.android.app.appsboxcore.widget.WidgetService;

/** J33-J35: package broadcasts, the register notice and picker, the ongoing notification. */
public class ReceiverTest extends AppTestBase {

    /**
     * Read through the shadow below; it is also used directly to cancel everything when a restart
     * is simulated.
     */
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Records posted notifications by tag and id. A register notice is looked up with the package
     * name as tag and 1 as id; the ongoing notification is looked up with id 2 and no tag.
     */
    private final ShadowNotificationManager notices = shadowOf(manager);

    /**
     * Follows a fresh install end to end. The broadcast posts a notice titled with the app's
     * label, and the notice's content intent resolves to the picker. Choosing Games and pressing
     * OK files the package there, shows a toast naming the button label, the app and the folder,
     * and closes the picker.
     */
    @Test
    public void newAppNoticeOpensPickerThatFilesIt() {
        int games = folder("Games");
        installApp("com.example.chess", "Chess");
        // EXTRA_REPLACING false makes this a fresh install rather than part of an update.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess", false);

        Notification notice = notices.getNotification("com.example.chess", 1);
        assertEquals("Chess", notice.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent unwraps the PendingIntent, so start can check that it resolves to the
        // picker through the manifest.
        SelectRegistFolderActivity picker = start(SelectRegistFolderActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).get();
        assertEquals(context.getString(R.string.select_regist_dialog_msg, "Chess"),
                ((TextView) picker.findViewById(R.id.add_confirm_msg)).getText().toString());
        clickRow(picker, "Games");
        picker.findViewById(R.id.select_ok).performClick();

        // The toast is built from three arguments: the button label string, the app label and the
        // folder name.
        assertEquals(context.getString(R.string.app_add_msg, context.getString(R.string.app_button_lable), "Chess",
                "Games"), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("com.example.chess"), stored(games));
        assertTrue(picker.isFinishing());
    }

    /**
     * The picker can create a folder inline and carries a "don't show again" box. The new folder
     * exists only after the dialog, so its id is looked up by name instead of being returned.
     */
    @Test
    public void registerPickerCreatesFolderAndCanStopTheNotices() {
        installApp("com.example.notes", "Notes");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
        SelectRegistFolderActivity picker = start(SelectRegistFolderActivity.class,
                shadowOf(notices.getNotification("com.example.notes", 1).contentIntent).getSavedIntent()).get();

        picker.findViewById(R.id.folder_create).performClick();
        // The fragment transaction has to run before findFragmentByTag can see the dialog, so
        // settle comes first.
        settle();
        DialogFragment create = (DialogFragment) picker.getSupportFragmentManager()
                .findFragmentByTag(CreateFolderDialogFragment.class.getName());
        ((EditText) create.getDialog().findViewById(R.id.folder_name)).setText("Tools");
        create.getDialog().findViewById(R.id.folderCreateOKButton).performClick();
        settle();
        // The toast names the new folder and its parent path, which here is the root "/".
        assertEquals(context.getString(R.string.folder_add_msg, "Tools", "/"), ShadowToast.getTextOfLatestToast());
        ((CheckBox) picker.findViewById(R.id.cb_no_disp)).performClick();
        clickRow(picker, "Tools");
        picker.findViewById(R.id.select_ok).performClick();
        // column returns strings, so the selected no is parsed back into the int that stored
        // expects.
        String tools = column("select no from layers where layer_name = ?", "Tools").get(0);
        assertEquals(Collections.singletonList("com.example.notes"), stored(Integer.parseInt(tools)));

        // "Don't show again": the next new app posts no notice.
        installApp("com.example.cards", "Cards");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.cards", false);
        assertNull(notices.getNotification("com.example.cards", 1));
    }

    /**
     * An app that is already filed gets no notice. The picker opened directly by its action then
     * closes at once with regist_err1, and for a package that is not installed it closes with
     * regist_err2.
     */
    @Test
    public void registerPickerClosesForFiledOrMissingApp() {
        int games = folder("Games");
        installApp("com.example.chess", "Chess");
        // Filed before the broadcast, so the receiver already finds the package in a folder.
        LayerDB.getInstance(context).insert_app("com.example.chess", "Chess", "com.example.chess.Main", games);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess", false);
        assertNull(notices.getNotification("com.example.chess", 1));

        // regist builds the intent a notice would carry, so the picker is started without any
        // notice.
        SelectRegistFolderActivity filed = start(SelectRegistFolderActivity.class, regist("com.example.chess")).get();
        assertEquals(context.getString(R.string.regist_err1), ShadowToast.getTextOfLatestToast());
        assertTrue(filed.isFinishing());
        SelectRegistFolderActivity missing = start(SelectRegistFolderActivity.class, regist("com.example.gone")).get();
        assertEquals(context.getString(R.string.regist_err2), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    /**
     * Removal drops the package from every folder it was filed in, leaves other packages alone,
     * cancels its notice and asks for one widget redraw. A removal that is part of an update
     * changes nothing, and so does any removal while leave_app_when_uninstall is set.
     */
    @Test
    public void removedAppLeavesFoldersAndItsNotice() {
        int games = folder("Games");
        int tools = folder("Tools");
        installApp("com.example.chess", "Chess");
        installApp("com.example.notes", "Notes");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess", false);
        assertNotNull(notices.getNotification("com.example.chess", 1));
        LayerDB db = LayerDB.getInstance(context);
        db.insert_app("com.example.chess", "Chess", "com.example.chess.Main", games);
        db.insert_app("com.example.chess", "Chess", "com.example.chess.Main", tools);
        db.insert_app("com.example.notes", "Notes", "com.example.notes.Main", tools);
        // Discards the service requests made during setup, so the later check sees only those from
        // the removal.
        widgetRedraws();

        // Removed as part of an update: nothing changes.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.chess", true);
        assertEquals(Collections.singletonList("com.example.chess"), stored(games));
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.chess", false);
        assertEquals(Collections.emptyList(), stored(games));
        assertEquals(Collections.singletonList("com.example.notes"), stored(tools));
        assertNull(notices.getNotification("com.example.chess", 1));
        // Exactly one redraw request, carrying layer_id -1 rather than the id of either folder.
        assertEquals(Collections.singletonList(-1), widgetRedraws());

        // With this preference on, the uninstall below keeps the notes row in Tools.
        new PreferenceUtil(context).putBoolean("leave_app_when_uninstall", true);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", false);
        assertEquals(Collections.singletonList("com.example.notes"), stored(tools));
    }

    /**
     * An update that renames the launcher activity rewrites the stored activity_nam and asks for
     * one redraw. An update that leaves no launcher activity keeps the old name and asks for no
     * redraw.
     */
    @Test
    public void replacedAppWithRenamedActivityIsRepaired() {
        int games = folder("Games");
        installApp("com.example.chess", "Chess");
        LayerDB.getInstance(context).insert_app("com.example.chess", "Chess", "com.example.chess.Main", games);
        // Drains the requests made during setup.
        widgetRedraws();
        // The update renames the launcher activity.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.removeActivity(new ComponentName("com.example.chess", "com.example.chess.Main"));
        ComponentName renamed = new ComponentName("com.example.chess", "com.example.chess.Start");
        pm.addActivityIfNotPresent(renamed);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Uses the same MAIN/LAUNCHER filter that installApp gives, so the renamed activity looks
        // like the app's launcher entry.
        pm.addIntentFilterForActivity(renamed, filter);

        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.chess", true);
        assertEquals(Collections.singletonList("com.example.chess.Start"),
                column("select activity_nam from layer where layer_id = ?", games));
        assertEquals(Collections.singletonList(-1), widgetRedraws());

        // The next update has no launcher activity: the entry is kept as it is.
        pm.removeActivity(renamed);
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.chess", true);
        assertEquals(Collections.singletonList("com.example.chess.Start"),
                column("select activity_nam from layer where layer_id = ?", games));
        // Empty: nothing was repaired, so no redraw was requested.
        assertEquals(Collections.emptyList(), widgetRedraws());
    }

    /**
     * The boot broadcast does not post the ongoing notification (id 2) until the product is
     * bought. After buying, the settings checkbox turns it off and on, and a later boot posts it
     * again with a tap that opens the main screen.
     */
    @Test
    public void ongoingNotificationFromSettingsAndBootOpensMainScreen() {
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(notices.getNotification(2));

        // Bought in the billing dialog that a locked folder icon opens on the main screen.
        AppsRootActivity main = launchMain().get();
        main.findViewById(R.id.createFolderButtonLayout).performClick();
        settle();
        DialogFragment create = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(
                zaldenix.android.app.appsboxcore.main.dialog.CreateFolderDialogFragment.class.getName());
        GridView icons = (GridView) create.getDialog().findViewById(R.id.folderCreateIconGridView);
        // Position 12 of the icon grid is the icon this test taps. getView builds that cell
        // straight from the adapter, and its folderIcon click opens the billing dialog that buy
        // then uses.
        icons.getAdapter().getView(12, null, icons).findViewById(R.id.folderIcon).performClick();
        settle();
        WidgetTest.buy(main, R.id.other_buy);
        assertNotNull(notices.getNotification(2));

        main.findViewById(R.id.setting_item).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        PreferenceActivity settings = start(SettingPreferenceActivty.class, open).get();
        // The purchase left the setting on, so this first click turns it off and cancels id 2; the
        // second click posts it again.
        clickPreference(settings, "notification");
        assertNull(notices.getNotification(2));
        clickPreference(settings, "notification");
        Notification ongoing = notices.getNotification(2);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // After a restart the boot broadcast posts it again.
        manager.cancelAll();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Whatever form the tap intent takes, it has to resolve to AppsRootActivity through the
        // package manager.
        Intent tap = shadowOf(notices.getNotification(2).contentIntent).getSavedIntent();
        assertEquals(AppsRootActivity.class.getName(),
                context.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    // ---------------------------------------------------------------- helpers

    private static Intent regist(String pkg) {
        return new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".ACTION_REGIST")
                .putExtra("package", pkg);
    }

    /** The layer_id of each WidgetService request made since the last call. */
    private List<Integer> widgetRedraws() {
        List<Integer> out = new ArrayList<Integer>();
        Intent intent;
        // Every drained intent must target WidgetService. An intent with no layer_id extra yields
        // -2, which keeps it apart from a real -1.
        while ((intent = shadowOf((Application) context).getNextStartedService()) != null) {
            assertEquals(WidgetService.class.getName(), intent.getComponent().getClassName());
            out.add(intent.getIntExtra("layer_id", -2));
        }
        return out;
    }

    /**
     * Finds the preference's row by identity among the adapter's items and clicks it with that
     * row's view and id. A key that is not listed throws.
     */
    private static void clickPreference(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * The data is a package: URI as in the system's package broadcasts, and EXTRA_REPLACING tells
     * an update from a plain install or removal.
     */
    private void packageBroadcast(String action, String pkg, boolean replacing) {
        deliver(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    /**
     * The system's broadcast to the manifest's receiver: resolved through the package manager,
     * then the receiver is made and handed the intent (Robolectric registers manifest receivers
     * by action only, so intents with data would not reach them through sendBroadcast).
     */
    private void deliver(Intent intent) {
        // Exactly one manifest receiver must match, so a filter that misses the action, or a
        // second receiver that also matches, fails here.
        List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, found.size());
        try {
            // The receiver class is loaded by its manifest name and built with its no-argument
            // constructor.
            Class<?> cls = Class.forName(found.get(0).activityInfo.name);
            ((BroadcastReceiver) cls.newInstance()).onReceive(context, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }
}
