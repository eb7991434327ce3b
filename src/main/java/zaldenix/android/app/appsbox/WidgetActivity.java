/*
 * Extends the core widget activity to lock the widget feature behind a purchase. When a
 * BoxWidgetFragment attaches, loader 0 runs BillingCheckLoader behind a progress dialog. When it
 * finishes, the loader's helper is disposed and BaseApplication's purchase state decides the
 * fragment's lock overlay: if the widget is not owned, the overlay is shown and the billing info
 * dialog opens at once and again on each tap; otherwise the overlay is hidden. Activity results
 * with request code 0 go to the billing dialog, and purchaseFinished updates the item-add
 * fragment, the notification and the overlay from the new purchase state.
 */
package zaldenix.android.app.appsbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.FrameLayout;

import zaldenix.android.app.appsbox.billing.util.Inventory;
import zaldenix.android.app.appsboxcore.NotificationSetting;
import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.LicenseCheckProgressDialogFragment;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;
import zaldenix.android.app.appsboxcore.main.itemselect.ItemAddFragment;
import zaldenix.android.app.appsboxcore.widget.BoxWidgetFragment;

public class WidgetActivity extends zaldenix.android.app.appsboxcore.widget.WidgetActivity implements
		BillingInfoDialogFragment.OnPurchaseFinishedLister, LoaderManager.LoaderCallbacks<Inventory>{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof BoxWidgetFragment) {
			// initLoader reuses loader 0 if it already exists, so the check runs once per loader
			// rather than once per attachment.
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
		BillingCheckLoader billingLoader = ((BillingCheckLoader) loader);
		// Only BaseApplication's purchase flags are read below, so this helper is released here;
		// the billing dialog creates its own through a separate loader.
		billingLoader.getIabHelper().dispose();
		final FragmentManager fm = getSupportFragmentManager();
		// The fragment must be attached under its class-name tag; a null result would throw when
		// the overlay is requested.
		BoxWidgetFragment boxWidgetFragment = (BoxWidgetFragment) fm.findFragmentByTag(BoxWidgetFragment.class.getName());
		FrameLayout billingLockLayout = boxWidgetFragment.getBillingLockLayout();
		if (!BaseApplication.getInstance().IsWidgetPurchased()) {
			billingLockLayout.setVisibility(View.VISIBLE);
			// A clickable overlay consumes touches, so while the widget is locked taps reach this
			// listener instead of the views underneath.
			billingLockLayout.setClickable(true);
			billingLockLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseApplication.getInstance().billingInfo(WidgetActivity.this, getString(R.string.widget_function));
				}			
			});
			// The billing info dialog is opened once at load time as well as on each later tap of
			// the overlay.
			BaseApplication.getInstance().billingInfo(WidgetActivity.this, getString(R.string.widget_function));
		} else {
			billingLockLayout.setVisibility(View.GONE);
		}
		LicenseCheckProgressDialogFragment.dismissDialog(this);
	}

	@Override
	public void onLoaderReset(Loader<Inventory> arg0) {
	}

	@Override
	public void purchaseFinished() {
		// The three checks are independent and read the overall purchase state, so more than one
		// can act after a single purchase.
		if (BaseApplication.getInstance().IsItemPurchased()) {
			FragmentManager fm = getSupportFragmentManager();
			ItemAddFragment dialog = (ItemAddFragment) fm.findFragmentByTag(ItemAddFragment.class.getName());
			// Skips a fragment that is being removed, so purchased() is not called on one being
			// torn down.
			if (dialog != null && !dialog.isRemoving()) {
				dialog.purchased();
			}
		}

		if (BaseApplication.getInstance().IsOtherFunctionReleasePurchased()) {
			PreferenceUtil preferenceUtil = new PreferenceUtil(this);
			boolean status = preferenceUtil.getBoolean("notification", true);
			if(status && BaseApplication.getInstance().IsOtherFunctionReleasePurchased()){
				NotificationSetting.sendNotification(this);
			}
		}

		if (BaseApplication.getInstance().IsWidgetPurchased()) {
			final FragmentManager fm = getSupportFragmentManager();
			BoxWidgetFragment boxWidgetFragment = (BoxWidgetFragment) fm.findFragmentByTag(BoxWidgetFragment.class.getName());
			// The lock is hidden as soon as the widget is owned, without running the loader again.
			boxWidgetFragment.getBillingLockLayout().setVisibility(View.GONE);
		}
	}
}
