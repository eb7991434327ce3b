/*
 * Asks how to handle one item during a paste, showing that item's icon and name, and reports the
 * answer to the target BoxMainFragment's layer manager. Skip sends 1 and cancel sends -1 to
 * pasteConfirmDialogResult, each with the state of the apply-to-all check box. showDialog replaces
 * any earlier instance under the class-name tag and puts the texts, the platform alert icon and
 * the item bitmap into the arguments. The fragment is retained and not cancelable, so back and
 * outside taps cannot close it; only its buttons or dismissDialog can.
 */
package zaldenix.android.app.appsboxcore.main.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.main.BoxMainFragment;

public class PasteConfirmDialogFragment extends DialogFragment {

	private static final String BUNDLE_ICON_ID = "icon_id";

	private static final String BUNDLE_TITLE = "title";

	private static final String BUNDLE_MESSAGE = "message";

	private static final String BUNDLE_ITEM_ICON = "item_icon";

	private static final String BUNDLE_ITEM_NAME = "item_name";

	/**
	 * The item bitmap travels as a Parcelable in the arguments, next to the texts and the fixed
	 * alert icon.
	 */
	public static DialogFragment showDialog(BoxMainFragment fragment,
			String title, String msg, Bitmap icon, String itemName) {
		FragmentManager fm = fragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PasteConfirmDialogFragment dialog = (PasteConfirmDialogFragment) fm
				.findFragmentByTag(PasteConfirmDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		PasteConfirmDialogFragment newDialog = new PasteConfirmDialogFragment();
		newDialog.setTargetFragment(fragment, 0);
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_ICON_ID, android.R.drawable.ic_dialog_alert);
		bundle.putString(BUNDLE_TITLE, title);
		bundle.putString(BUNDLE_MESSAGE, msg);
		bundle.putParcelable(BUNDLE_ITEM_ICON, icon);
		bundle.putString(BUNDLE_ITEM_NAME, itemName);
		newDialog.setArguments(bundle);
		ft.add(newDialog, PasteConfirmDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		return newDialog;
	}

	/**
	 * Removes a showing instance by tag without sending any result to the layer manager.
	 */
	public static void dismissDialog(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PasteConfirmDialogFragment dialog = (PasteConfirmDialogFragment) fm
				.findFragmentByTag(PasteConfirmDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		ft.commitAllowingStateLoss();
	}

	/**
	 * Retaining the instance keeps the dialog and its target across configuration changes while
	 * the paste waits for an answer.
	 */
	public PasteConfirmDialogFragment() {
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, back or an outside tap would close the dialog without any result reaching
		// the layer manager.
		setCancelable(false);
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps the retained fragment from being removed when its
		// dialog is torn down on a configuration change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		int icon_id = bundle.getInt(BUNDLE_ICON_ID, -1);
		String title = bundle.getString(BUNDLE_TITLE);
		String message = bundle.getString(BUNDLE_MESSAGE);
		Bitmap itemIcon = bundle.getParcelable(BUNDLE_ITEM_ICON);
		String itemName = bundle.getString(BUNDLE_ITEM_NAME);
		Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_paste_confirm);
		ImageView iconImageView = (ImageView) dialog
				.findViewById(R.id.dialogIcon);
		TextView titleTextView = (TextView) dialog
				.findViewById(R.id.dialogTitle);
		TextView msgTextView = (TextView) dialog.findViewById(R.id.dialogMsg);
		ImageView itemIconImageView = (ImageView) dialog
				.findViewById(R.id.itemIcon);
		TextView itemNameTextView = (TextView) dialog
				.findViewById(R.id.itemName);
		View skipButton = dialog.findViewById(R.id.skipButton);
		View cancelButton = dialog.findViewById(R.id.cancelButton);
		final CheckBox allApplyCheckBox = (CheckBox) dialog
				.findViewById(R.id.allApplyCheckBox);

		iconImageView.setImageResource(icon_id);
		titleTextView.setText(title);
		msgTextView.setText(message);
		itemIconImageView.setImageBitmap(itemIcon);
		itemNameTextView.setText(itemName);

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first. The check box is read at tap time, and 1 marks
				// skip.
				dismiss();
				BoxMainFragment fragment = (BoxMainFragment) getTargetFragment();
				fragment.getLayerManager().pasteConfirmDialogResult(
						allApplyCheckBox.isChecked(), 1);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 marks cancel, and the apply-to-all flag is passed along here too.
				dismiss();
				BoxMainFragment fragment = (BoxMainFragment) getTargetFragment();
				fragment.getLayerManager().pasteConfirmDialogResult(
						allApplyCheckBox.isChecked(), -1);
			}
		});
		return dialog;
	}

}
