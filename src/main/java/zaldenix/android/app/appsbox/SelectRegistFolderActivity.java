/*
 * Adds the billing check and purchase handling to the core folder-select activity. When a
 * BoxSelectFragment attaches, loader 0 runs BillingCheckLoader behind a progress dialog, and the
 * dialog is dismissed when the load finishes; the inventory itself is not used here. Activity
 * results with request code 0 are forwarded to the attached BillingInfoDialogFragment, whose
 * purchase listener then calls purchaseFinished. purchaseFinished sends a notification and closes
 * the create-folder dialog once the other-function product is owned.
 */
package zaldenix.android.app.appsbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import zaldenix.android.app.appsbox.billing.util.Inventory;
import zaldenix.android.app.appsboxcore.NotificationSetting;
import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.LicenseCheckProgressDialogFragment;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;
import zaldenix.android.app.appsboxcore.folderselect.BoxSelectFragment;
import zaldenix.android.app.appsboxcore.folderselect.dialog.CreateFolderDialogFragment;

public class SelectRegistFolderActivity extends
		zaldenix.android.app.appsboxcore.folderselect.SelectRegistFolderActivity 
		implements BillingInfoDialogFragment.OnPurchaseFinishedLister, LoaderManager.LoaderCallbacks<Inventory> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof BoxSelectFragment) {
			// initLoader reuses loader 0 if it already exists, so further fragment attachments do
			// not start another billing check.
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 matches the code the billing dialog passes to launchPurchaseFlow.
		if (requestCode == 0) {
			FragmentManager fm = getSupportFragmentManager();
			BillingInfoDialogFragment fragment = (BillingInfoDialogFragment) fm.findFragmentByTag(BillingInfoDialogFragment.class.getName());
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public Loader<Inventory> onCreateLoader(int id, Bundle args) {
		LicenseCheckProgressDialogFragment.showDialog(this);
		BillingCheckLoader loader = new BillingCheckLoader(this);
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Inventory> loader, Inventory inventory) {
		LicenseCheckProgressDialogFragment.dismissDialog(this);
	}

	@Override
	public void onLoaderReset(Loader<Inventory> arg0) {
	}

	@Override
	public void purchaseFinished() {
		if (BaseApplication.getInstance().IsOtherFunctionReleasePurchased()) {
			PreferenceUtil preferenceUtil = new PreferenceUtil(this);
			// The notification preference defaults to true, so the notification is sent unless the
			// user has switched it off.
			boolean status = preferenceUtil.getBoolean("notification", true);
			if(status && BaseApplication.getInstance().IsOtherFunctionReleasePurchased()){
				NotificationSetting.sendNotification(this);
			}
			// The create-folder dialog is dismissed only when the other-function product is owned.
			CreateFolderDialogFragment.dismissDialog(this);
		}
	}
}
