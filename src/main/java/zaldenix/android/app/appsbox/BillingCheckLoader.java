/*
 * Runs on the loader's background thread: it sets up the helper, queries the three SKUs and writes
 * a true flag for each owned one. The inventory is also kept in a field so getInventory returns it
 * after delivery, and getIabHelper exposes the same helper instance.
 */
package zaldenix.android.app.appsbox;

import android.app.Activity;
import android.support.v4.content.AsyncTaskLoader;

import zaldenix.android.app.appsbox.billing.util.IabHelper;
import zaldenix.android.app.appsbox.billing.util.Inventory;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Asks the store for the three products and what of them is owned. Each owned one is recorded as
 * "billing_item_<sku>", the flag that FreeBaseApplication reads. The result is null when the store
 * could not be asked.
 */
public class BillingCheckLoader extends AsyncTaskLoader<Inventory> {

	private static final List<String> SKUS = Arrays.asList("item", "other_function", "widget");

	private final IabHelper mIabHelper;
	private Inventory mInventory;

	public BillingCheckLoader(Activity activity) {
		super(activity);
		mIabHelper = new IabHelper(activity);
	}

	@Override
	public Inventory loadInBackground() {
		if (mIabHelper.startSetup().isFailure()) {
			return null;
		}
		Inventory inventory = mIabHelper.queryInventory(true, SKUS);
		if (inventory != null) {
			PreferenceUtil preferenceUtil = new PreferenceUtil(getContext());
			// Flags are only ever set to true here; a SKU reported as not owned leaves any
			// existing flag as it is. Example: an owned "widget" writes "billing_item_widget" =
			// true.
			for (String sku : SKUS) {
				if (inventory.hasPurchase(sku)) {
					preferenceUtil.putBoolean("billing_item_" + sku, true);
				}
			}
		}
		mInventory = inventory;
		return inventory;
	}

	public Inventory getInventory() {
		return mInventory;
	}

	public IabHelper getIabHelper() {
		return mIabHelper;
	}
}
