/*
 * Shows a progress dialog for a paste that the user cannot cancel with the back key or by touching
 * outside it. It shows a title, a message and a "current / total" count, plus a cancel button that
 * calls pasteCancel on the target BoxMainFragment's layer manager. showDialog replaces any earlier
 * instance under the class-name tag and passes the title and total in the arguments.
 * progressUpdate posts each update through a Handler created in onCreate, so the view changes run
 * on the thread that ran onCreate. The instance is retained, so the last count and message are
 * still held in fields and onCreateDialog shows them again when the dialog is rebuilt.
 */
package zaldenix.android.app.appsboxcore.main.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.main.BoxMainFragment;

public class PasteProgressDialogFragment extends DialogFragment {
	/**
	 * Created in onCreate with no Looper argument, so it is bound to the looper of the thread that
	 * ran onCreate, and every progressUpdate runs there.
	 */
	private Handler mHandler;
	private ProgressBar mProgressBar;
	/**
	 * Last message applied by progressUpdate; onCreateDialog shows it again when it rebuilds the
	 * dialog.
	 */
	private String mMsg;
	private TextView mMsgTextView;
	private TextView mCountTextView;
	/**
	 * Total item count, read from the arguments on every onCreateDialog; it is the bar's maximum
	 * and the right side of the count text.
	 */
	private int mMaxCount;
	/**
	 * -1 means no update has arrived yet; otherwise it holds the last count shown.
	 */
	private int mCurCount;

	private static final String BUNDLE_TITLE = "title";
	private static final String BUNDLE_COUNT = "count";

	/**
	 * Removes an earlier dialog under the same tag in the same transaction as the add, so only one
	 * is attached at a time.
	 */
	public static DialogFragment showDialog(BoxMainFragment fragment,
			String title, int count) {
		FragmentManager fm = fragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		PasteProgressDialogFragment dialog = (PasteProgressDialogFragment) fm
				.findFragmentByTag(PasteProgressDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}

		PasteProgressDialogFragment newDialog = new PasteProgressDialogFragment();
		newDialog.setTargetFragment(fragment, 0);

		Bundle bundle = new Bundle();
		bundle.putString(PasteProgressDialogFragment.BUNDLE_TITLE, title);
		bundle.putInt(PasteProgressDialogFragment.BUNDLE_COUNT, count);

		newDialog.setArguments(bundle);

		ft.add(newDialog, PasteProgressDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		// Running the add now means onCreate has already created mHandler before the caller gets
		// the dialog and starts calling progressUpdate.
		fm.executePendingTransactions();

		return newDialog;
	}

	/**
	 * Finds the dialog by its class-name tag and removes it, doing nothing when none is attached.
	 */
	public static void dismissDialog(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		PasteProgressDialogFragment dialog = (PasteProgressDialogFragment) fm
				.findFragmentByTag(PasteProgressDialogFragment.class.getName());
		if (dialog != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(dialog);
			ft.commitAllowingStateLoss();
		}

	}

	public PasteProgressDialogFragment() {
		// Keeps this object and its fields alive when the activity is re-created, which lets the
		// count and message outlive a rotation.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the view teardown of a retained dialog from firing
		// onDismiss, which would remove the fragment during a configuration change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		// Because the instance is retained, onCreate runs once, so this sentinel is set only
		// before the first dialog is built.
		mCurCount = -1;
		setCancelable(false);

	}

	/**
	 * Example: with a total of 10, progressUpdate("x", 3) sets the text to "3 / 10" and fills the
	 * bar to 3 of 10, and the first call switches the bar out of indeterminate mode.
	 */
	public void progressUpdate(final String msg, final int count) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				mProgressBar.setIndeterminate(false);
				mMsgTextView.setText(msg);
				mCountTextView.setText(new StringBuilder()
						.append(count).append(" / ").append(mMaxCount)
						.toString());
				mProgressBar.setProgress(count);

				mCurCount = count;
				mMsg = msg;

			}
		});

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		// If no count was passed, the total becomes -1.
		mMaxCount = bundle.getInt(BUNDLE_COUNT, -1);
		String title = bundle.getString(BUNDLE_TITLE);

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.paste_progress_dialog);

		mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
		TextView titleTextView = (TextView) dialog
				.findViewById(R.id.dialogTitle);
		mMsgTextView = (TextView) dialog.findViewById(R.id.dialogMsg);
		mCountTextView = (TextView) dialog.findViewById(R.id.progressCount);
		View cancelButton = dialog.findViewById(R.id.dialogCancelButton);

		titleTextView.setText(title);
		mMsgTextView.setText("");

		// On the first build the bar is indeterminate and reads "0 / total"; after
		// progressUpdate(msg, 4) with total 10, a rebuild shows "4 / 10" with the bar at 4.
		if (mCurCount == -1) {
			mCurCount = 0;
			mProgressBar.setIndeterminate(true);
		}

		if (mMsg == null) {
			mMsgTextView.setText("");
		} else {
			mMsgTextView.setText(mMsg);
		}

		mCountTextView.setText(new StringBuilder()
				.append(mCurCount).append(" / ").append(mMaxCount).toString());

		mProgressBar.setMax(mMaxCount);

		mProgressBar.setProgress(mCurCount);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the target fragment set in showDialog is asked to
				// cancel the paste.
				dismiss();
				BoxMainFragment fragment = (BoxMainFragment) PasteProgressDialogFragment.this.getTargetFragment();
				fragment.getLayerManager().pasteCancel();
			}
		});

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

	}
}
