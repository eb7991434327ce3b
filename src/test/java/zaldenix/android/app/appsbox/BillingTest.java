/*
 * Drives the purchase flow end to end through the UI. The helpers open the create-folder dialog,
 * tap a locked icon and poll until the billing dialog has finished its store check. IabHelper's
 * switches decide whether the store can be reached and whether a purchase goes through. Each test
 * then checks the stored "billing_item_" flag, the key BillingCheckLoader writes, and what the
 * host screen changed. Nothing in a test turns purchases off again, so after
 * setPurchaseAllowed(true) later taps in that test buy at once.
 */
package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaldenix.android.app.appsbox.billing.util.IabHelper;
import zaldenix.android.app.appsboxcore.FolderIconAdapter;
import zaldenix.android.app.appsboxcore.SettingPreferenceActivty;
import zaldenix.android.app.appsboxcore.common.LicenseCheckProgressDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.CreateFolderDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.SecretConfirmDialogFragment;

/** J38: the billing dialog, its store check and a purchase on each host screen. */
public class BillingTest extends AppTestBase {

    /** Opens the create-folder dialog and taps a locked icon, which opens the billing dialog. */
    static Dialog billingFromLockedIcon(FragmentActivity main) {
        tapIcon(createFolderDialog(main), 12);
        return billingDialog(main);
    }

    static Dialog createFolderDialog(FragmentActivity main) {
        // The dialog is looked up only after settle, once the click's fragment transaction has
        // run.
        main.findViewById(R.id.createFolderButtonLayout).performClick();
        settle();
        return ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CreateFolderDialogFragment.class.getName())).getDialog();
    }

    /** Taps the icon at the position in the create-folder dialog; gives the grid's adapter. */
    static FolderIconAdapter tapIcon(Dialog createFolder, int position) {
        GridView grid = (GridView) createFolder.findViewById(R.id.folderCreateIconGridView);
        // The adapter builds a fresh view for the position, and the icon's click is fired on that
        // view without the grid laying it out.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.folderIcon).performClick();
        return (FolderIconAdapter) grid.getAdapter();
    }

    /** The billing dialog once its store check is done (the loader runs on its own thread). */
    static Dialog billingDialog(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Polls for up to 100 rounds of about 100 ms each. The dialog counts as ready when it
        // exists, the progress dialog is gone and the message has text, which is filled in only
        // after the check.
        for (int i = 0; i < 100; i++) {
            settle();
            DialogFragment f = (DialogFragment) fm.findFragmentByTag(BillingInfoDialogFragment.class.getName());
            if (f != null && f.getDialog() != null
                    && fm.findFragmentByTag(LicenseCheckProgressDialogFragment.class.getName()) == null
                    && ((TextView) f.getDialog().findViewById(R.id.billing_msg)).length() > 0) {
                return f.getDialog();
            }
        }
        throw new AssertionError("billing dialog not ready");
    }

    /** Buys one product as a user who pays: the store allows it, the buy button is tapped. */
    static void buy(FragmentActivity main, int buyButton) {
        // Allowed before the tap, so the purchase goes through on the first click.
        IabHelper.setPurchaseAllowed(true);
        billingFromLockedIcon(main).findViewById(buyButton).performClick();
        settle();
    }

    static boolean flag(Context c, String sku) {
        // A missing flag reads as false, so cleared preferences mean not owned.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("billing_item_" + sku, false);
    }

    @Test
    public void purchaseOnMainScreenStoresFlagAndTellsScreen() {
        AppsRootActivity main = launchMain().get();
        final List<Boolean> progressShown = new ArrayList<Boolean>();
        // Records, each time the progress dialog resumes, whether its window was showing; "[true]"
        // then means it resumed exactly once and was visible.
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(FragmentManager fm, Fragment f) {
                        if (f instanceof LicenseCheckProgressDialogFragment) {
                            progressShown.add(((DialogFragment) f).getDialog().isShowing());
                        }
                    }
                }, false);

        Dialog dialog = billingFromLockedIcon(main);
        assertEquals("[true]", progressShown.toString());
        // The full message is the three strings joined in order, with no separator.
        assertEquals(main.getString(R.string.all_folder_icon_use_function) + main.getString(R.string.billing_message1)
                + main.getString(R.string.billing_message2), message(dialog));
        // The titles equal the SKU strings that BillingCheckLoader queries.
        assertEquals("item", ((TextView) dialog.findViewById(R.id.item_title)).getText().toString());
        assertEquals("other_function", ((TextView) dialog.findViewById(R.id.other_title)).getText().toString());
        assertEquals("widget", ((TextView) dialog.findViewById(R.id.widget_title)).getText().toString());

        // Unpaid by default: the store refuses, nothing is stored and the dialog stays.
        Button otherBuy = (Button) dialog.findViewById(R.id.other_buy);
        otherBuy.performClick();
        settle();
        assertFalse(flag(context, "other_function"));
        assertTrue(dialog.isShowing());

        IabHelper.setPurchaseAllowed(true);
        otherBuy.performClick();
        settle();
        assertTrue(flag(context, "other_function"));
        assertFalse(flag(context, "item"));
        // The dialog may already be removed; the button is read through the reference taken before
        // the purchase.
        assertFalse(otherBuy.isEnabled());
        assertEquals(main.getString(R.string.purchased_button), otherBuy.getText().toString());
        assertEquals(main.getString(R.string.billing_complete), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(BillingInfoDialogFragment.class.getName()));
        // The main screen posts the ongoing notification once "other function" is bought.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2));
    }

    private static String message(Dialog billing) {
        return ((TextView) billing.findViewById(R.id.billing_msg)).getText().toString();
    }

    @Test
    public void iconBoughtFromOpenGridIsPickedAtOnce() {
        AppsRootActivity main = launchMain().get();
        Dialog create = createFolderDialog(main);
        // The locked icon opens the billing dialog on top of the create dialog, which stays open.
        tapIcon(create, 12);
        IabHelper.setPurchaseAllowed(true);
        billingDialog(main).findViewById(R.id.other_buy).performClick();
        settle();
        // The same dialog, still open: the bought icon is picked, and the folder gets it.
        FolderIconAdapter icons = tapIcon(create, 12);
        assertEquals(12, icons.getSelectItemPosition());
        ((TextView) create.findViewById(R.id.folder_name)).setText("A");
        create.findViewById(R.id.folderCreateOKButton).performClick();
        settle();
        // The new layer's image_type holds the adapter's item at position 12, compared as a
        // string.
        assertEquals(Arrays.asList(String.valueOf(icons.getItem(12))),
                column("select image_type from layers where layer_name = 'A'"));
    }

    @Test
    public void unreachableStoreShowsNoProducts() {
        // Set before launch, so the screen's store checks fail from the start.
        IabHelper.setServiceAvailable(false);
        AppsRootActivity main = launchMain().get();
        Dialog dialog = billingFromLockedIcon(main);
        assertEquals(main.getString(R.string.all_folder_icon_use_function)
                + main.getString(R.string.billing_not_check_message2), message(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.billingItemLayout).getVisibility());
    }

    /** The widget popup for the root folder, as a widget tap opens it. */
    private static WidgetActivity widgetPopup(Context context) {
        // The action is built from the package name, so it matches whatever application id the
        // test runs under.
        Intent tap = new Intent(context.getPackageName() + ".ACTION_WIDGET").putExtra("layer_id", 0)
                .putExtra("widget_id", 1);
        WidgetActivity popup = Robolectric.buildActivity(WidgetActivity.class, tap).setup().get();
        settle();
        return popup;
    }

    @Test
    public void purchaseOnWidgetPopupLiftsItsLock() {
        launchMain();
        WidgetActivity popup = widgetPopup(context);
        // No tap is needed: while the widget is unpaid, the popup opens the billing dialog by
        // itself.
        Dialog dialog = billingDialog(popup);
        View lock = popup.findViewById(R.id.billingLockLayout);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertTrue(message(dialog).startsWith(popup.getString(R.string.widget_function)));

        IabHelper.setPurchaseAllowed(true);
        dialog.findViewById(R.id.widget_buy).performClick();
        settle();
        assertTrue(flag(context, "widget"));
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void registerScreenStoreCheckRecordsOwnedProducts() throws Exception {
        buy(launchMain().get(), R.id.item_buy);
        // The app's data is cleared; the store still knows the purchase.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        String pkg = "com.example.newapp";
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // Registers a launcher activity for another package, so the package in the intent resolves
        // to a launchable app.
        pm.addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(app, launcher);

        Intent regist = new Intent(context.getPackageName() + ".ACTION_REGIST").putExtra("package", pkg);
        SelectRegistFolderActivity screen =
                Robolectric.buildActivity(SelectRegistFolderActivity.class, regist).setup().get();
        // Polls up to 100 settle rounds for the flag, because the store check finishes on a
        // background thread.
        for (int i = 0; i < 100 && !flag(context, "item"); i++) {
            settle();
        }
        settle();
        assertTrue(flag(context, "item"));
        // Only the product that was bought is restored; widget was never bought in this test.
        assertFalse(flag(context, "widget"));
        assertNull(screen.getSupportFragmentManager()
                .findFragmentByTag(LicenseCheckProgressDialogFragment.class.getName()));
    }

    /** Creates folder "A" in the root, opens it and picks the entry of its path-bar menu. */
    private static void folderMenu(AppsRootActivity main, int entry) {
        Dialog create = createFolderDialog(main);
        ((TextView) create.findViewById(R.id.folder_name)).setText("A");
        create.findViewById(R.id.folderCreateOKButton).performClick();
        settle();
        ((ViewGroup) main.findViewById(R.id.root_layer_layout)).getChildAt(1).performClick();
        settle();
        ViewGroup path = (ViewGroup) main.findViewById(R.id.pathLayout);
        // The last child of the path bar opens a popup menu, and its list is taken from the latest
        // popup window.
        path.getChildAt(path.getChildCount() - 1).performClick();
        settle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.sort_list);
        // Clicks the entry by position, with a null view.
        menu.performItemClick(null, entry, entry);
        settle();
    }

    @Test
    public void unpaidGatesStayShut() {
        AppsRootActivity main = launchMain().get();
        // Locked folder icon: the billing dialog instead of the icon.
        FolderIconAdapter icons = tapIcon(createFolderDialog(main), 12);
        Dialog billing = billingDialog(main);
        // The selection stays at 0, so the locked icon was not picked.
        assertEquals(0, icons.getSelectItemPosition());
        billing.findViewById(R.id.dialogCancelButton).performClick();

        // Secret lock of a folder.
        folderMenu(main, 2);
        // Entry 2 asks for the secret lock; while unpaid, the billing dialog comes up and no
        // confirm dialog is added.
        assertTrue(message(billingDialog(main)).startsWith(main.getString(R.string.secret_function)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SecretConfirmDialogFragment.class.getName()));

        // Bookmark tab of the add panel.
        main.findViewById(R.id.itemAddButtonLayout).performClick();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.itemLockkeyBookMark).getVisibility());
        // No settle here, because billingDialog settles on its own while it polls.
        main.findViewById(R.id.itemAddBookmarkButton).performClick();
        assertTrue(message(billingDialog(main)).startsWith(main.getString(R.string.add_extend_item_function)));
        assertFalse(main.findViewById(R.id.bookmarkTab).isShown());

        // Boot does not post the ongoing notification.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(2));

        // Settings: the lock and the notification boxes are disabled, the notification off.
        SettingPreferenceActivty settings = SettingsTest.openSettings(main);
        assertFalse(settings.findPreference("secret").isEnabled());
        CheckBoxPreference notification = (CheckBoxPreference) settings.findPreference("notification");
        assertFalse(notification.isEnabled());
        assertFalse(notification.isChecked());
    }

    @Test
    public void gatesOpenAfterBuying() {
        AppsRootActivity main = launchMain().get();
        main.findViewById(R.id.itemAddButtonLayout).performClick();
        settle();
        main.findViewById(R.id.itemAddBookmarkButton).performClick();
        IabHelper.setPurchaseAllowed(true);
        billingDialog(main).findViewById(R.id.item_buy).performClick();
        settle();
        // The open add panel drops its locks at once; the tab opens.
        assertEquals(View.GONE, main.findViewById(R.id.itemLockkeyBookMark).getVisibility());
        main.findViewById(R.id.itemAddBookmarkButton).performClick();
        settle();
        assertTrue(main.findViewById(R.id.bookmarkTab).isShown());

        // Purchases are still allowed, so this buys widget straight away.
        buy(main, R.id.widget_buy);
        // Owned products come with their buttons disabled.
        Dialog billing = billingFromLockedIcon(main);
        assertFalse(billing.findViewById(R.id.item_buy).isEnabled());
        assertFalse(billing.findViewById(R.id.widget_buy).isEnabled());
        // The store still allows purchases, so this buys "other function" and the billing dialog
        // closes.
        billing.findViewById(R.id.other_buy).performClick();
        settle();
        // After that purchase the locked icon is selected on the first tap.
        assertEquals(12, tapIcon(createFolderDialog(main), 12).getSelectItemPosition());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(BillingInfoDialogFragment.class.getName()));

        folderMenu(main, 2);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(SecretConfirmDialogFragment.class.getName()));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification the purchase posted, so the one checked below can only come from
        // the boot broadcast.
        nm.cancelAll();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertNotNull(shadowOf(nm).getNotification(2));

        SettingPreferenceActivty settings = SettingsTest.openSettings(main);
        assertTrue(settings.findPreference("secret").isEnabled());
        assertTrue(settings.findPreference("notification").isEnabled());

        WidgetActivity popup = widgetPopup(context);
        // Extra rounds give the popup's own store check time to finish before its lock is checked.
        for (int i = 0; i < 20; i++) {
            settle();
        }
        assertEquals(View.GONE, popup.findViewById(R.id.billingLockLayout).getVisibility());
        // Because widget is owned, the popup opens no billing dialog.
        assertNull(popup.getSupportFragmentManager().findFragmentByTag(BillingInfoDialogFragment.class.getName()));
    }
}
