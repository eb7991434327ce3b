/*
 * Shows a one-button error dialog with a title and a message. showDialog replaces any earlier
 * error dialog under the class-name tag and stores the platform alert icon with the given texts in
 * the arguments. It commits allowing state loss, so callers such as click handlers do not fail
 * after the activity has saved its state. onCreateDialog reads those arguments back into the error
 * layout, and OK only dismisses.
 */
package zaldenix.android.app.appsboxcore.main.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.R;

public class ErrorDialogFragment extends DialogFragment {

	private static final String BUNDLE_ICON_ID = "icon_id";

	private static final String BUNDLE_TITLE = "title";

	private static final String BUNDLE_MESSAGE = "message";

	/**
	 * No target fragment is set, so nothing is reported back to the caller. The transaction is not
	 * executed immediately, so the returned dialog may not be attached yet.
	 */
	public static DialogFragment showDialog(FragmentActivity activity,
			String title, String msg) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ErrorDialogFragment dialog = (ErrorDialogFragment) fm
				.findFragmentByTag(ErrorDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		ErrorDialogFragment newDialog = new ErrorDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_ICON_ID, android.R.drawable.ic_dialog_alert);
		bundle.putString(BUNDLE_TITLE, title);
		bundle.putString(BUNDLE_MESSAGE, msg);
		newDialog.setArguments(bundle);
		ft.add(newDialog, ErrorDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		return newDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// -1 is only a fallback for missing arguments, since showDialog always supplies an icon.
		int icon_id = bundle.getInt(BUNDLE_ICON_ID, -1);
		String title = bundle.getString(BUNDLE_TITLE);
		String message = bundle.getString(BUNDLE_MESSAGE);
		Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_error);
		ImageView iconImageView = (ImageView) dialog
				.findViewById(R.id.dialogIcon);
		TextView titleTextView = (TextView) dialog
				.findViewById(R.id.dialogTitle);
		TextView msgTextView = (TextView) dialog.findViewById(R.id.dialogMsg);
		View okButton = dialog.findViewById(R.id.dialogOKButton);
		iconImageView.setImageResource(icon_id);
		titleTextView.setText(title);
		msgTextView.setText(message);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return dialog;
	}

}
