/*
 * Stand-in for the store's in-app billing service, which is not rebuilt here. It answers unpaid:
 * the inventory has details for each asked product and no purchase, and a purchase flow ends in
 * failure. Only a test's own call (setPurchaseAllowed, setServiceAvailable) changes that.
 */
package zaldenix.android.app.appsbox.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Set<String> sOwned = new HashSet<String>();
    private static boolean sPurchaseAllowed;
    private static boolean sServiceAvailable = true;

    /** For tests only: lets the next purchase flows succeed, as a user who pays would. */
    public static synchronized void setPurchaseAllowed(boolean allowed) {
        sPurchaseAllowed = allowed;
    }

    /** For tests only: a store that cannot be reached fails setup and the inventory query. */
    public static synchronized void setServiceAvailable(boolean available) {
        sServiceAvailable = available;
    }

    /** For tests only: back to a store that is reachable, with nothing bought. */
    public static synchronized void reset() {
        sOwned.clear();
        sPurchaseAllowed = false;
        sServiceAvailable = true;
    }

    public IabHelper(Context context) {
    }

    public IabResult startSetup() {
        synchronized (IabHelper.class) {
            return new IabResult(sServiceAvailable ? BILLING_RESPONSE_RESULT_OK
                    : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
    }

    /** Null when the store cannot be reached. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> skus) {
        synchronized (IabHelper.class) {
            // The sample billing helper throws IabException when a query fails, whereas this stub
            // returns null.
            if (!sServiceAvailable) {
                return null;
            }
            Inventory inventory = new Inventory();
            for (String sku : skus) {
                if (querySkuDetails) {
                    inventory.addSkuDetails(new SkuDetails(sku, sku, sku, "-"));
                }
                if (sOwned.contains(sku)) {
                    inventory.addPurchase(new Purchase(sku));
                }
            }
            return inventory;
        }
    }

    /**
     * The sample helper opens the store's purchase screen and reports through
     * handleActivityResult. This stub instead calls the listener at once, inside this call.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        boolean bought;
        synchronized (IabHelper.class) {
            bought = sPurchaseAllowed && sServiceAvailable;
            if (bought) {
                sOwned.add(sku);
            }
        }
        if (bought) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
        }
    }

    /** The purchase flow answers at once, so no result from another activity belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The sample helper returns true for the request code of its own purchase flow.
        return false;
    }

    public void dispose() {
    }
}
