/*
 * Shows an in-app billing dialog that lists the three products "item", "other_function" and
 * "widget" with their title, description and price, and lets the user buy any that are not yet
 * owned. showDialog replaces any existing instance under the class-name tag and passes the
 * caller's message through the fragment arguments. onActivityCreated runs a BillingCheckLoader
 * behind a progress dialog. When it finishes, the inventory and IabHelper are stored and
 * setDialogLayout fills the dialog that onCreateDialog already built. Purchase results come back
 * through the host activity's onActivityResult into this fragment, which hands them to mHelper. A
 * successful purchase then stores a preference flag, marks the button as purchased, notifies the
 * host through OnPurchaseFinishedLister and dismisses.
 */
package zaldenix.android.app.appsbox;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import zaldenix.android.app.appsbox.billing.util.IabHelper;
import zaldenix.android.app.appsbox.billing.util.IabResult;
import zaldenix.android.app.appsbox.billing.util.Inventory;
import zaldenix.android.app.appsbox.billing.util.Purchase;
import zaldenix.android.app.appsbox.billing.util.SkuDetails;
import zaldenix.android.app.appsboxcore.common.LicenseCheckProgressDialogFragment;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;
import zaldenix.android.app.appsboxcore.common.ToastUtil;
import zaldenix.android.app.appsboxcore.main.BoxMainFragment;

public class BillingInfoDialogFragment extends DialogFragment {
	private static final String TAG = "BillingInfoDialogFragment";

	/**
	 * Argument key that showDialog writes the caller's message under and setDialogLayout reads
	 * back; the value may be null.
	 */
	private static final String BUNDLE_MESSAGE = "message";
	
	/**
	 * Set only in onLoadFinished, so it is null until the billing check completes; if it is still
	 * null then, setDialogLayout hides all product rows.
	 */
	private Inventory mInventory;
	/**
	 * Null until the loader finishes; onActivityResult and the purchase listener both check for
	 * null, so results arriving before then are ignored.
	 */
	private IabHelper mHelper;

	/**
	 * The old instance is removed and the new one added in the same transaction, so at most one
	 * dialog is attached under the class-name tag. commitAllowingStateLoss lets this run after the
	 * activity has saved its state, but the change can then be lost on restore.
	 */
	public static DialogFragment showDialog(FragmentActivity activity, String msg) {
		final FragmentManager fm = activity.getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		BillingInfoDialogFragment dialog = (BillingInfoDialogFragment) fm.findFragmentByTag(BillingInfoDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		dialog = new BillingInfoDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_MESSAGE, msg);
		dialog.setArguments(bundle);
		ft.add(dialog, BillingInfoDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		return dialog;
	}
	
	/**
	 * Uses the given fragment's manager and commits even when no dialog is found, which leaves the
	 * transaction empty.
	 */
	public static void dismissDialog(BoxMainFragment fragment) {
		final FragmentManager fm = fragment.getFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		BillingInfoDialogFragment dialog = (BillingInfoDialogFragment) fm.findFragmentByTag(BillingInfoDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		ft.commitAllowingStateLoss();
	}

	public BillingInfoDialogFragment() {
		super();
		// Retaining the instance keeps mInventory and mHelper across configuration changes;
		// onDestroyView depends on this flag.
		setRetainInstance(true);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with id 1 on this fragment's LoaderManager, so
		// onCreateLoader (and its progress dialog) runs only when no such loader exists yet.
		getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<Inventory>() {

			@Override
			public Loader<Inventory> onCreateLoader(int arg0, Bundle arg1) {
				// The progress dialog opened here is closed in onLoadFinished once the layout has
				// been filled.
				LicenseCheckProgressDialogFragment.showDialog(getActivity());
				BillingCheckLoader loader = new BillingCheckLoader(getActivity());
				loader.forceLoad();
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Inventory> loader,
					Inventory inventory) {
				BillingCheckLoader billingCheckLoader = (BillingCheckLoader) loader;
				// Both values come from the loader's getters rather than from the inventory
				// argument.
				mInventory = billingCheckLoader.getInventory();
				mHelper = billingCheckLoader.getIabHelper();
				// The dialog already exists from onCreateDialog, so its views can be found and
				// filled here.
				setDialogLayout(getDialog());
				LicenseCheckProgressDialogFragment.dismissDialog(getActivity());
			}

			@Override
			public void onLoaderReset(Loader<Inventory> arg0) {
			}});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pass on the activity result to the helper for handling
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper != null) {
			// handleActivityResult reports whether the request belonged to the helper's purchase
			// flow; unhandled results go on to the superclass.
			boolean isHandle = mHelper.handleActivityResult(requestCode, resultCode, data); 
			if (!isHandle) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	public void onDestroyView() {
		// For a retained dialog fragment, the dialog's dismiss message would otherwise fire when
		// the view is torn down during a configuration change and close the dialog; clearing it
		// keeps the dialog open across rotation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only the empty layout is set here; text and buttons are filled later by setDialogLayout
		// after the billing check.
		Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_billing_info);
		return dialog;
	}

	/**
	 * With an inventory, the text is message + billing_message1 + billing_message2, or only
	 * billing_message2 when the message is null. Without one, the text is message +
	 * billing_not_check_message2 (or empty) and the product rows are hidden. The cancel button is
	 * wired in both cases.
	 */
	private Dialog setDialogLayout(Dialog dialog) {
		final Bundle bundle = getArguments();
		final String message = bundle.getString(BUNDLE_MESSAGE);
		TextView billingMsg = (TextView) dialog.findViewById(R.id.billing_msg);
		if (mInventory != null) {
			if (message != null) {
				billingMsg.setText(message + getString(R.string.billing_message1) + getString(R.string.billing_message2));
			} else {
				billingMsg.setText(getString(R.string.billing_message2));
			}


			// Each SkuDetails is used without a null check, so the inventory must contain details
			// for all three SKUs.
			final SkuDetails itemSkuDetails = mInventory.getSkuDetails("item");
			final SkuDetails otherSkuDetails = mInventory.getSkuDetails("other_function");
			final SkuDetails widgetSkuDetails = mInventory.getSkuDetails("widget");
			
			TextView itemItemTitle = (TextView) dialog.findViewById(R.id.item_title);
			TextView itemItemMsg = (TextView) dialog.findViewById(R.id.item_msg);
			itemItemTitle.setText(itemSkuDetails.getTitle());
			itemItemMsg.setText(itemSkuDetails.getDescription() + "[" + itemSkuDetails.getPrice() + "]");
			final Button itemBuy = (Button) dialog.findViewById(R.id.item_buy);
			// A non-null Purchase means the product is already owned, so the button is disabled
			// and relabelled instead of starting a purchase.
			Purchase purchase = mInventory.getPurchase("item");
			if (purchase == null) {
				itemBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Request code 0 is the value the host activities check in
						// onActivityResult before forwarding the result to this fragment.
						mHelper.launchPurchaseFlow(getActivity(), "item", 0, mPurchaseFinishedListener);
					}	
				});
			} else {
				itemBuy.setEnabled(false);
				itemBuy.setText(R.string.purchased_button);
			}
			

			TextView otherItemTitle = (TextView) dialog.findViewById(R.id.other_title);
			TextView otherItemMsg = (TextView) dialog.findViewById(R.id.other_msg);
			otherItemTitle.setText(otherSkuDetails.getTitle());
			otherItemMsg.setText(otherSkuDetails.getDescription() + "[" + otherSkuDetails.getPrice() + "]");
			final Button otherBuy = (Button) dialog.findViewById(R.id.other_buy);
			purchase = mInventory.getPurchase("other_function");
			if (purchase == null) {
				otherBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mHelper.launchPurchaseFlow(getActivity(), "other_function", 0, mPurchaseFinishedListener);
					}	
				});
			} else {
				otherBuy.setEnabled(false);
				otherBuy.setText(R.string.purchased_button);
			}
			
			
			TextView widgetItemTitle = (TextView) dialog.findViewById(R.id.widget_title);
			TextView widgetItemMsg = (TextView) dialog.findViewById(R.id.widget_msg);
			widgetItemTitle.setText(widgetSkuDetails.getTitle());
			widgetItemMsg.setText(widgetSkuDetails.getDescription() + "[" + widgetSkuDetails.getPrice() + "]");

			final Button widgetBuy = (Button) dialog.findViewById(R.id.widget_buy);

			purchase = mInventory.getPurchase("widget");
			if (purchase == null) {
				widgetBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mHelper.launchPurchaseFlow(getActivity(), "widget", 0, mPurchaseFinishedListener);
					}	
				});
			} else {
				widgetBuy.setEnabled(false);
				widgetBuy.setText(R.string.purchased_button);
			}

		} else {
			if (message != null) {
				billingMsg.setText(message + getString(R.string.billing_not_check_message2));
			} else {
				billingMsg.setText("");
			}
			View billingItemLayout = dialog.findViewById(R.id.billingItemLayout);
			billingItemLayout.setVisibility(View.GONE);
		}

		View cancelButton = dialog.findViewById(R.id.dialogCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Called by mHelper when a purchase flow ends. Failed results are ignored, so the dialog stays
	 * open and the button stays active.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	= new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (!result.isFailure()) {
				Log.d(TAG, "Purchase successful.");
				PreferenceUtil preferenceUtil = new PreferenceUtil(getActivity());

				// The preference key is "billing_item_" followed by the SKU, so a purchase of
				// "widget" sets billing_item_widget to true.
				if (purchase.getSku().equals("item")) {
					preferenceUtil.putBoolean("billing_item_item", true);

					final Button itemBuy = (Button) getDialog().findViewById(R.id.item_buy);
					itemBuy.setEnabled(false);
					itemBuy.setText(R.string.purchased_button);
				} else if (purchase.getSku().equals("other_function")) {
					preferenceUtil.putBoolean("billing_item_other_function", true);
					final Button otherBuy = (Button) getDialog().findViewById(R.id.other_buy);
					otherBuy.setEnabled(false);
					otherBuy.setText(R.string.purchased_button);
				} else if (purchase.getSku().equals("widget")) {
					preferenceUtil.putBoolean("billing_item_widget", true);
					final Button widgetBuy = (Button) getDialog().findViewById(R.id.widget_buy);
					widgetBuy.setEnabled(false);
					widgetBuy.setText(R.string.purchased_button);
				}
				ToastUtil.showToast(getActivity(), R.string.billing_complete);
				// The host activity must implement OnPurchaseFinishedLister; otherwise this cast
				// throws ClassCastException.
				OnPurchaseFinishedLister lister = (OnPurchaseFinishedLister) getActivity();
				lister.purchaseFinished();
				dismiss();
			}
		}
	};

	/**
	 * Implemented by the host activities so they can refresh their own UI once a purchase
	 * succeeds.
	 */
	interface OnPurchaseFinishedLister {
		public void purchaseFinished();
	}
}
