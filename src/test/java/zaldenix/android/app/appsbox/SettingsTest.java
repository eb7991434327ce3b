/*
 * Checks the settings screen opened from the main screen's drawer. It covers the secret-mode
 * toggle guarded by the lock-number pad, changing the lock number, the ongoing-notification toggle
 * and the folder icon size. Each test opens settings from a launched main screen with openSettings
 * and taps rows with tap (both also used elsewhere). It then drives the dialog that appears and
 * checks both the views and the default SharedPreferences. Settings that take effect later are
 * checked by pausing and resuming the main screen's controller.
 */
package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zaldenix.android.app.appsboxcore.SettingPreferenceActivty;

/** J36 (and J12's settings side): the settings screen opened from the drawer. */
public class SettingsTest extends AppTestBase {

    /**
     * Assertions read the default store, the same one the preference rows are checked against.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The drawer's settings item starts the settings screen, which is then brought up. */
    static SettingPreferenceActivty openSettings(AppsRootActivity main) {
        main.findViewById(R.id.setting_item).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Fails if the drawer item starts anything other than the settings activity.
        assertEquals(SettingPreferenceActivty.class.getName(), started.getComponent().getClassName());
        SettingPreferenceActivty settings =
                Robolectric.buildActivity(SettingPreferenceActivty.class, started).setup().get();
        settle();
        return settings;
    }

    /** Taps the preference's row in the settings list. */
    static void tap(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are compared with == to the Preference object, and getItemId supplies
            // the row id for the click. A key absent from the list throws with the key as its
            // message.
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Clicks each id in order and settles once at the end, so a key sequence acts as a single
     * entry.
     */
    private static void press(Dialog dialog, int... ids) {
        for (int id : ids) {
            dialog.findViewById(id).performClick();
        }
        settle();
    }

    /**
     * With the product bought, turning secret on asks for the lock number. A wrong entry shows the
     * error and clears the field, while the test expects 8888 to pass when no secret_number is
     * stored. The main screen then restarts with secret on.
     */
    @Test
    public void lockNumberTurnsSecretModeOnAndMainScreenRestarts() {
        ActivityController<AppsRootActivity> controller = launchMain();
        AppsRootActivity main = controller.get();
        BillingTest.buy(main, R.id.other_buy);
        SettingPreferenceActivty settings = openSettings(main);
        CheckBoxPreference secret = (CheckBoxPreference) settings.findPreference("secret");

        tap(settings, "secret");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView number = (TextView) dialog.findViewById(R.id.input_lock_number);
        View wrong = dialog.findViewById(R.id.wrong_number_text);
        // Two digits then OK is rejected, so the checkbox stays unchecked.
        press(dialog, R.id.button_1, R.id.button_2, R.id.lock_number_input_ok);
        assertEquals(View.VISIBLE, wrong.getVisibility());
        assertEquals("", number.getText().toString());
        assertFalse(secret.isChecked());

        // Typing again hides the error. 8, 8, 8, 9 gives 8889; back then removes the 9 and another
        // 8 makes 8888.
        press(dialog, R.id.button_8, R.id.button_8, R.id.button_8, R.id.button_9);
        assertEquals(View.INVISIBLE, wrong.getVisibility());
        press(dialog, R.id.back, R.id.button_8);
        assertEquals("8888", number.getText().toString());
        press(dialog, R.id.clear);
        assertEquals("", number.getText().toString());
        press(dialog, R.id.button_8, R.id.button_8, R.id.button_8, R.id.button_8, R.id.lock_number_input_ok);
        assertFalse(dialog.isShowing());
        assertTrue(secret.isChecked());
        assertTrue(prefs().getBoolean("secret", false));

        // Back on the main screen: it restarts with secret folders shown.
        controller.pause().resume();
        settle();
        assertEquals(main.getString(R.string.secret_on), ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(context.getPackageName() + ".ACTION_ROOT", restart.getAction());
        assertTrue(restart.getBooleanExtra("secret", false));

        // Turning it off needs no number.
        tap(settings, "secret");
        assertFalse(secret.isChecked());
        assertFalse(prefs().getBoolean("secret", true));
    }

    /**
     * Sets the three fields directly, presses OK and returns the error line so each rule can be
     * checked in turn.
     */
    private static String enter(Dialog dialog, String current, String next, String confirm) {
        ((TextView) dialog.findViewById(R.id.cur_number)).setText(current);
        ((TextView) dialog.findViewById(R.id.new_number)).setText(next);
        ((TextView) dialog.findViewById(R.id.new_number_c)).setText(confirm);
        press(dialog, R.id.new_lock_number_input_ok);
        return ((TextView) dialog.findViewById(R.id.error_text)).getText().toString();
    }

    @Test
    public void newLockNumberChecksCurrentLengthAndConfirmation() {
        SettingPreferenceActivty settings = openSettings(launchMain().get());
        tap(settings, "secret_number");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.new_lock_number_error1), enter(dialog, "1111", "1234", "1234"));
        assertEquals(context.getString(R.string.new_lock_number_error2), enter(dialog, "8888", "123", "123"));
        assertEquals(context.getString(R.string.new_lock_number_error3), enter(dialog, "8888", "1234", "1235"));
        assertTrue(dialog.isShowing());
        assertNull(prefs().getString("secret_number", null));

        // All three rules are met, so the dialog closes and 1234 is written under secret_number.
        enter(dialog, "8888", "1234", "1234");
        assertFalse(dialog.isShowing());
        assertEquals("1234", prefs().getString("secret_number", null));

        // The old number no longer passes.
        tap(settings, "secret_number");
        assertEquals(context.getString(R.string.new_lock_number_error1), enter(dialog, "8888", "5678", "5678"));
    }

    /**
     * Once bought, the notification preference is enabled and on. The first tap turns it off and
     * cancels id 2; the second posts id 2 with notification_msg as its text.
     */
    @Test
    public void notificationSettingPostsAndCancelsOngoingNotification() {
        AppsRootActivity main = launchMain().get();
        BillingTest.buy(main, R.id.other_buy);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SettingPreferenceActivty settings = openSettings(main);
        assertTrue(settings.findPreference("notification").isEnabled());

        tap(settings, "notification");
        assertNull(shadowOf(nm).getNotification(2));
        assertFalse(prefs().getBoolean("notification", true));

        tap(settings, "notification");
        assertEquals(context.getString(R.string.notification_msg),
                shadowOf(shadowOf(nm).getNotification(2)).getContentText().toString());
        assertTrue(prefs().getBoolean("notification", false));
    }

    @Test
    public void folderIconSizeWidensGridColumnsOnResume() {
        ActivityController<AppsRootActivity> controller = launchMain();
        GridView grid = (GridView) controller.get().findViewById(R.id.gridView1);
        int before = grid.getRequestedColumnWidth();
        SettingPreferenceActivty settings = openSettings(controller.get());

        tap(settings, "folder_icon_size");
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the third choice, passing 2 as both the position and the id.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        settle();
        assertEquals("2", prefs().getString("folder_icon_size", null));

        controller.pause().resume();
        settle();
        // before / 1.5 * 1.5 * 1.5 equals before * 1.5 apart from truncation; for example 150
        // gives 225. The delta of 1 absorbs the rounding.
        assertEquals((int) (before / 1.5f * 1.5f * 1.5f), grid.getRequestedColumnWidth(), 1);
    }
}
