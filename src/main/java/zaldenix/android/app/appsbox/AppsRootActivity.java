/*
 * Routes the store's results into the screens that are still open. A result from onActivityResult
 * goes to the billing dialog, found by its fragment tag. When that dialog reports a finished
 * purchase, purchaseFinished reads the purchase flags from BaseApplication and updates each
 * matching dialog that is still attached. Owning the "other function" product also leads to the
 * notification.
 */
package zaldenix.android.app.appsbox;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import zaldenix.android.app.appsboxcore.NotificationSetting;
import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;
import zaldenix.android.app.appsboxcore.main.dialog.CreateFolderDialogFragment;
import zaldenix.android.app.appsboxcore.main.itemselect.ItemAddFragment;

/**
 * The free app's main screen. It hands the store's results to the billing dialog and applies a
 * finished purchase to the screen.
 */
public class AppsRootActivity extends zaldenix.android.app.appsboxcore.AppsRootActivity implements
		BillingInfoDialogFragment.OnPurchaseFinishedLister {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 is forwarded; if the billing dialog is no longer attached, the
		// result is dropped.
		if (requestCode == 0) {
			FragmentManager fm = getSupportFragmentManager();
			BillingInfoDialogFragment fragment = (BillingInfoDialogFragment) fm.findFragmentByTag(BillingInfoDialogFragment.class.getName());
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void purchaseFinished() {
		if (BaseApplication.getInstance().IsItemPurchased()) {
			FragmentManager fm = getSupportFragmentManager();
			ItemAddFragment dialog = (ItemAddFragment) fm.findFragmentByTag(ItemAddFragment.class.getName());
			// A dialog already being removed is skipped, so it is not updated while it is torn
			// down.
			if (dialog != null && !dialog.isRemoving()) {
				dialog.purchased();
			}
		}

		if (BaseApplication.getInstance().IsOtherFunctionReleasePurchased()) {
			FragmentManager fm = getSupportFragmentManager();
			CreateFolderDialogFragment dialog = (CreateFolderDialogFragment) fm.findFragmentByTag(CreateFolderDialogFragment.class.getName());
			if (dialog != null && !dialog.isRemoving()) {
				dialog.reloadBillingStats();
			}

			PreferenceUtil preferenceUtil = new PreferenceUtil(this);
			// The setting defaults to on, so a user who never opened the settings still gets the
			// notification.
			if (preferenceUtil.getBoolean("notification", true)) {
				NotificationSetting.sendNotification(this);
			}
		}
	}
}
