/*
 * Asks the user to confirm deleting a bookmark. On OK it removes the bookmark from the target
 * ItemAddFragment's list, then from the database by its id. showDialog replaces any earlier
 * instance under the class-name tag and passes the bookmark as a serializable argument. The
 * fragment is retained across configuration changes, and onDestroyView keeps that retained dialog
 * from being treated as dismissed when its view is torn down.
 */
package zaldenix.android.app.appsboxcore.main.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.main.itemselect.ItemAddFragment;

public class DeleteBookmarkDialogFragment extends DialogFragment {

	private static final String BUNDLE_BOOKMARK = "bookmark";

	private LayerDB mDb;

	/**
	 * Unlike the folder dialog, this does not execute pending transactions, so the returned dialog
	 * may not be attached yet.
	 */
	public static DialogFragment showDialog(ItemAddFragment fragment,
			App bookmark) {
		FragmentManager fm = fragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		DeleteBookmarkDialogFragment dialog = (DeleteBookmarkDialogFragment) fm
				.findFragmentByTag(DeleteBookmarkDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		DeleteBookmarkDialogFragment newDialog = new DeleteBookmarkDialogFragment();
		newDialog.setTargetFragment(fragment, 0);
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_BOOKMARK, bookmark);
		newDialog.setArguments(bundle);
		ft.add(newDialog, DeleteBookmarkDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		return newDialog;
	}

	/**
	 * Retaining the instance keeps this fragment, its database handle and its target across
	 * configuration changes instead of recreating them.
	 */
	public DeleteBookmarkDialogFragment() {
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = LayerDB.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the dialog's teardown on a configuration change from
		// reporting a dismissal that would remove the retained fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final App bookmark = (App) getArguments().getSerializable(
				BUNDLE_BOOKMARK);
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

		iconImageView.setImageResource(R.drawable.trash);
		titleTextView.setText(R.string.delete_bookmark_dailog_title);
		msgTextView.setText(R.string.delete_bookmark_dailog_message);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first. The list entry is then removed before the
				// database row, both using the bookmark read from the arguments when the dialog
				// was built.
				dismiss();
				final ItemAddFragment fragment = (ItemAddFragment) getTargetFragment();
				fragment.removeBookmark(bookmark);
				mDb.deleteBookmark(bookmark.getId());
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return dialog;
	}
}
