package zaldenix.android.app.appsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import zaldenix.android.app.appsbox.billing.util.IabHelper;
import zaldenix.android.app.appsboxcore.common.LicenseCheckProgressDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.CreateFolderDialogFragment;

/** J38: the billing dialog, its store check and a purchase on each host screen. */
public class BillingTest extends AppTestBase {

    /** Opens the create-folder dialog and taps a locked icon, which opens the billing dialog. */
    static Dialog billingFromLockedIcon(FragmentActivity main) {
        main.findViewById(R.id.createFolderButtonLayout).performClick();
        settle();
        GridView grid = (GridView) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CreateFolderDialogFragment.class.getName())).getDialog()
                .findViewById(R.id.folderCreateIconGridView);
        grid.getAdapter().getView(12, null, grid).findViewById(R.id.folderIcon).performClick();
        return billingDialog(main);
    }

    /** The billing dialog once its store check is done (the loader runs on its own thread). */
    static Dialog billingDialog(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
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
        IabHelper.setPurchaseAllowed(true);
        billingFromLockedIcon(main).findViewById(buyButton).performClick();
        settle();
    }

    static boolean flag(Context c, String sku) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("billing_item_" + sku, false);
    }

    @Test
    public void purchaseOnMainScreenStoresFlagAndTellsScreen() {
        AppsRootActivity main = launchMain().get();
        final List<Boolean> progressShown = new ArrayList<Boolean>();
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
        assertEquals(main.getString(R.string.all_folder_icon_use_function) + main.getString(R.string.billing_message1)
                + main.getString(R.string.billing_message2),
                ((TextView) dialog.findViewById(R.id.billing_msg)).getText().toString());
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
        assertFalse(otherBuy.isEnabled());
        assertEquals(main.getString(R.string.purchased_button), otherBuy.getText().toString());
        assertEquals(main.getString(R.string.billing_complete), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(BillingInfoDialogFragment.class.getName()));
        // The main screen posts the ongoing notification once "other function" is bought.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2));
    }
}
