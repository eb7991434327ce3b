/*
 * Asks the user to confirm changing the secret lock from a BoxMainFragment. showDialog passes a
 * boolean in the arguments, and it chooses only the message: true shows the lock-off text, false
 * the lock-on text. OK dismisses the dialog and then calls setLayerSecret on the target fragment's
 * layer manager, whatever the flag is. Like the progress dialog, the instance is retained and its
 * dismiss message is cleared on view teardown so that rotation does not remove it. Unlike the
 * other two, showDialog does not execute pending transactions, so the dialog is added later.
 */
package zaldenix.android.app.appsboxcore.main.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.main.BoxMainFragment;

public class SecretConfirmDialogFragment extends DialogFragment {
	/**
	 * The same constant is used to write and to read the flag, so only the two uses must agree.
	 */
	private static final String BUNDLE_FLAG = "falg";

	/**
	 * Any dialog already under this class-name tag is removed in the same transaction as the new
	 * add.
	 */
	public static DialogFragment showDialog(BoxMainFragment fragment,
			boolean flag) {
		FragmentManager fm = fragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		SecretConfirmDialogFragment dialog = (SecretConfirmDialogFragment) fm
				.findFragmentByTag(SecretConfirmDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}

		SecretConfirmDialogFragment newDialog = new SecretConfirmDialogFragment();
		newDialog.setTargetFragment(fragment, 0);

		Bundle bundle = new Bundle();
		bundle.putBoolean(SecretConfirmDialogFragment.BUNDLE_FLAG, flag);
		newDialog.setArguments(bundle);

		ft.add(newDialog, SecretConfirmDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		return newDialog;
	}

	public SecretConfirmDialogFragment() {
		// Keeps the fragment across activity re-creation, paired with the dismiss-message handling
		// in onDestroyView.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Without this, closing the retained dialog during a configuration change would fire
		// onDismiss and remove the fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A missing flag reads as false and shows the lock-on message.
		boolean flag = getArguments().getBoolean(BUNDLE_FLAG, false);

		Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_base_confirm);

		ImageView iconImageView = (ImageView) dialog
				.findViewById(R.id.dialogIcon);
		TextView titleTextView = (TextView) dialog
				.findViewById(R.id.dialogTitle);
		TextView msgTextView = (TextView) dialog.findViewById(R.id.dialogMsg);
		View okButton = dialog.findViewById(R.id.dialogOKButton);
		View cancelButton = dialog.findViewById(R.id.dialogCancelButton);

		iconImageView.setImageResource(R.drawable.key2);
		titleTextView.setText(R.string.setting_secret_category_title);
		msgTextView
				.setText(flag ? R.string.secret_lock_off_msg : R.string.secret_lock_on_msg);

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before the lock change runs; the target fragment is the one
				// passed to showDialog.
				dismiss();	
				BoxMainFragment fragment = (BoxMainFragment) SecretConfirmDialogFragment
						.this.getTargetFragment();
				fragment.getLayerManager().setLayerSecret();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog and leaves the lock setting unchanged.
				dismiss();
			}
		});

		return dialog;

	}

}
