/*
 * Lets the user name a new folder and pick its icon, then asks the target BoxSelectFragment's
 * layer manager to create it. showDialog sets the caller as target fragment, and onCreateDialog
 * casts that target to BoxSelectFragment, so callers must pass one. The name field is limited by a
 * layer-name filter and a 64-character cap, and OK rejects an empty name or one that fails the
 * duplicate check with an error dialog. The selected icon position is kept across recreation
 * through the saved-state bundle, and a nested preset list can fill the name field.
 */
package zaldenix.android.app.appsboxcore.folderselect.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.FolderIconAdapter;
import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.common.Constants;
import zaldenix.android.app.appsboxcore.common.LayerNameFilter;
import zaldenix.android.app.appsboxcore.common.ToastUtil;
import zaldenix.android.app.appsboxcore.folderselect.BoxSelectFragment;
import zaldenix.android.app.appsboxcore.main.dialog.ErrorDialogFragment;

public class CreateFolderDialogFragment extends DialogFragment {
	/**
	 * Built in onCreate and applied in onCreateDialog, which runs later, so the array is set
	 * before the EditText gets it.
	 */
	InputFilter[] filters;
	private LayerDB mDb;
	private EditText mFolderNameEditText;
	private Button mPresetButton;
	private FolderIconAdapter mFolderIconSelectAdapter;

	private static final String BUNDLE_FOLDER_ICON_SELECT_POSITION = "folder_icon_select_position";

	/**
	 * Removes any instance already under the class-name tag in the same transaction that adds the
	 * new one. executePendingTransactions runs it at once, so the returned fragment is already
	 * added when this returns.
	 */
	public static DialogFragment showDialog(Fragment targetFragment) {
		FragmentManager fm = targetFragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		CreateFolderDialogFragment dialog = (CreateFolderDialogFragment) fm
				.findFragmentByTag(CreateFolderDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		CreateFolderDialogFragment newDialog = new CreateFolderDialogFragment();
		newDialog.setTargetFragment(targetFragment, 0);
		ft.add(newDialog, CreateFolderDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
		return newDialog;
	}

	/**
	 * Unlike showDialog, this does not execute pending transactions, so the removal happens later;
	 * if no dialog is found, an empty transaction is still committed.
	 */
	public static void dismissDialog(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		CreateFolderDialogFragment dialog = (CreateFolderDialogFragment) fm
				.findFragmentByTag(CreateFolderDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		filters = new InputFilter[] { new LayerNameFilter(getActivity()),
				new InputFilter.LengthFilter(64) };
		// The application context is passed so the database instance does not hold onto this
		// activity.
		mDb = LayerDB.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Throws ClassCastException if the target set in showDialog is not a BoxSelectFragment.
		final BoxSelectFragment fragment = (BoxSelectFragment) getTargetFragment();

		final Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_folder_create);
		TextView dialog_title = (TextView) dialog
				.findViewById(R.id.dialogFolderTitle);

		dialog_title.setText(R.string.create_folder_button_label);

		mFolderNameEditText = (EditText) dialog.findViewById(R.id.folder_name);
		mPresetButton = (Button) dialog.findViewById(R.id.folderCreatePresetButton);

		View okButton = dialog.findViewById(R.id.folderCreateOKButton);
		View cancelButton = dialog.findViewById(R.id.folderCreateCancelButton);
		GridView folderIconSelectGridView = (GridView) dialog
				.findViewById(R.id.folderCreateIconGridView);

		mFolderNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		mFolderNameEditText.setFilters(filters);

		// Only the first row of each icon matrix is offered here.
		mFolderIconSelectAdapter = new FolderIconAdapter(getActivity(),
				Constants.FOLDER_ICON_ID_MATRIX[0],
				Constants.FOLDER_ICON_LOCK_ID_MATRIX[0]);
		mFolderIconSelectAdapter.billingDisabled(true);

		// Restores the icon choice only on recreation; a missing key falls back to position 0.
		if (savedInstanceState != null) {

			mFolderIconSelectAdapter.setSelectItemPosition(savedInstanceState
					.getInt(BUNDLE_FOLDER_ICON_SELECT_POSITION, 0));
		}

		folderIconSelectGridView.setAdapter(mFolderIconSelectAdapter);

		mPresetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PresetFragment presetDialog = new PresetFragment();
				// Makes this fragment the preset dialog's target so its click handler can reach
				// getFolderNameEditText.
				presetDialog.setTargetFragment(CreateFolderDialogFragment.this,
						0);
				presetDialog.show(getFragmentManager(),
						PresetFragment.class.getName());
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String folderName = mFolderNameEditText.getText().toString();
				// Only a zero length is rejected, so a name made only of spaces passes this check.
				if (folderName.length() == 0) {
					ErrorDialogFragment.showDialog(getActivity(),
							getString(R.string.error_title),
							getString(R.string.empty_folder_name));
				} else if (!mDb.isDuplication(folderName, fragment
						.getCurLayer().getId())) {
					ErrorDialogFragment.showDialog(
							getActivity(),
							getString(R.string.error_title),
							getString(R.string.same_name_folder));
				} else {

					ToastUtil.showToast(
							getActivity(),
							getString(R.string.folder_add_msg, folderName,
									fragment.getCurLayer().getLayer_name()));
					// The dialog is removed and the transaction run before createLayer, while the
					// adapter stays reachable through the field. The item at the selected position
					// is cast to Integer, so the adapter's items must be Integers.
					dismissAllowingStateLoss();
					getFragmentManager().executePendingTransactions();
					int position = mFolderIconSelectAdapter
							.getSelectItemPosition();
					fragment.getLayerManager().createLayer(
							folderName,
							(Integer) mFolderIconSelectAdapter
									.getItem(position));
				}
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

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The adapter is null if the dialog view was never created, and then nothing is saved.
		if (mFolderIconSelectAdapter != null) {

			outState.putInt(BUNDLE_FOLDER_ICON_SELECT_POSITION,
					mFolderIconSelectAdapter.getSelectItemPosition());
		}
	}

	public EditText getFolderNameEditText() {
		return mFolderNameEditText;
	}

	public Button getPresetSpinnerButton(){
		return mPresetButton;
	}
	public static class PresetFragment extends DialogFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final String[] preset = getResources().getStringArray(
					R.array.preset);
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.preset_dialog_title))
					.setItems(preset, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Strip full-width spaces from the chosen preset name
							final String presetName = preset[which].replace(
									"\u3000", "");
							// The target was set by the preset button in the parent dialog, so
							// this cast and the text field it reaches depend on that dialog still
							// existing.
							CreateFolderDialogFragment createFolderDialogFragment = (CreateFolderDialogFragment) getTargetFragment();
							createFolderDialogFragment
									.getFolderNameEditText()
									.setText(presetName);
							// Closes only the preset list; the create dialog stays open with the
							// name filled in.
							dismiss();

						}
					}).create();

			return dialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {

			super.onDismiss(dialog);
		}
	}

}
