/*
 * Shows a dialog for naming a new folder or editing an existing one. On OK it passes the name and
 * the chosen icon to the target fragment's layer manager. showDialog replaces any earlier instance
 * under the class-name tag and stores the create flag in the arguments. onCreate builds the name
 * filters and the database handle that onCreateDialog's OK handler uses. The nested preset dialog
 * writes a picked name back through getFolderNameEditText, and the selected icon position survives
 * recreation through onSaveInstanceState.
 */
package zaldenix.android.app.appsboxcore.main.dialog;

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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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
import zaldenix.android.app.appsboxcore.main.BoxMainFragment;

public class CreateFolderDialogFragment extends DialogFragment {

	private static final String BUNDLE_CREATE = "create";

	private static final String BUNDLE_FOLDER_ICON_SELECT_POSITION = "folder_icon_select_position";

	private EditText mFolderNameEditText;

	private Button mPresetButton;

	private FolderIconAdapter mFolderIconSelectAdapter;

	/**
	 * Name field filters: the layer-name filter plus a 64-character limit. They are built in
	 * onCreate and attached only when the name is editable.
	 */
	InputFilter[] filters;

	private LayerDB mDb;

	/**
	 * Removes any dialog already under the class-name tag and adds a fresh one in the same
	 * transaction. executePendingTransactions runs the add before returning, so the returned
	 * dialog is already attached. The target must be a BoxMainFragment, because onCreateDialog
	 * casts it to one.
	 */
	public static DialogFragment showDialog(Fragment targetFragment,
			boolean create) {
		FragmentManager fm = targetFragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		CreateFolderDialogFragment dialog = (CreateFolderDialogFragment) fm
				.findFragmentByTag(CreateFolderDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		CreateFolderDialogFragment newDialog = new CreateFolderDialogFragment();
		newDialog.setTargetFragment(targetFragment, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean(BUNDLE_CREATE, create);
		newDialog.setArguments(bundle);
		ft.add(newDialog, CreateFolderDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
		return newDialog;
	}

	/**
	 * Removes the dialog found by tag, if any, and commits even when nothing was found;
	 * commitAllowingStateLoss lets this run after the activity has saved its state.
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

		// The database handle is looked up once here and used later by the OK handler's name
		// checks.
		mDb = LayerDB.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadBillingStats();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final BoxMainFragment fragment = (BoxMainFragment) getTargetFragment();
		// A missing flag counts as create mode.
		final boolean create_flag = getArguments().getBoolean(BUNDLE_CREATE,
				true);
		Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_folder_create);
		TextView dialog_title = (TextView) dialog
				.findViewById(R.id.dialogFolderTitle);
		dialog_title
				.setText(create_flag ? R.string.create_folder_button_label
						: R.string.edit_folder_button_label);
		mFolderNameEditText = (EditText) dialog.findViewById(R.id.folder_name);
		mPresetButton = (Button) dialog
				.findViewById(R.id.folderCreatePresetButton);
		View okButton = dialog.findViewById(R.id.folderCreateOKButton);
		View cancelButton = dialog.findViewById(R.id.folderCreateCancelButton);
		GridView folderIconSelectGridView = (GridView) dialog
				.findViewById(R.id.folderCreateIconGridView);

		// The name stays editable when creating or when the drag-action layer's id is nonzero.
		// Editing a layer with id 0 locks the name and hides the preset button, so only the icon
		// can change.
		if (create_flag
				|| fragment.getLayerManager().getDragActionLayer().getId() != 0) {
			mFolderNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			mFolderNameEditText.setFilters(filters);
		} else {
			mFolderNameEditText.setEnabled(false);
			mPresetButton.setVisibility(View.GONE);
		}

		mFolderIconSelectAdapter = new FolderIconAdapter(getActivity(),
				Constants.FOLDER_ICON_ID_MATRIX[0],
				Constants.FOLDER_ICON_LOCK_ID_MATRIX[0]);
		// After recreation, the saved icon position wins and the name field is not overwritten
		// from the layer. A fresh edit seeds both from the drag-action layer. A fresh create keeps
		// the adapter's default selection.
		if (savedInstanceState != null) {
			mFolderIconSelectAdapter
					.setSelectItemPosition(savedInstanceState.getInt(
							BUNDLE_FOLDER_ICON_SELECT_POSITION, 0));
		} else if (!create_flag){
			mFolderNameEditText.setText(fragment.getLayerManager()
					.getDragActionLayer().getLayer_name());
			mFolderNameEditText.setSelectAllOnFocus(true);
			int index = fragment.getLayerManager().getDragActionLayer()
					.getImage_type();
			// Maps the layer's stored image type back to a grid position by searching the first
			// icon row. For example, if the row's third entry equals the image type, position
			// becomes 2; with no match, the first icon stays selected.
			int position = 0;
			for (int i = 0; i < Constants.FOLDER_ICON_ID_MATRIX[0].length; i++) {
				if (Constants.FOLDER_ICON_ID_MATRIX[0][i] == index) {
					position = i;
					break;
				}
			}
			mFolderIconSelectAdapter.setSelectItemPosition(position);
		}
		folderIconSelectGridView.setAdapter(mFolderIconSelectAdapter);

		// Opens the preset list with this dialog as its target, so the pick can be written
		// straight into the name field.
		mPresetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PresetFragment presetDialog = new PresetFragment();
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
				// An empty name is rejected with an error dialog, and this dialog stays open for
				// correction.
				if (folderName.length() == 0) {
					ErrorDialogFragment.showDialog(getActivity(),
							getString(R.string.error_title),
							getString(R.string.empty_folder_name));
					return;
				}

				if (create_flag) {
					// A false result from isDuplication is treated as a name clash within the
					// current layer, and the dialog stays open.
					if (!mDb.isDuplication(folderName, fragment.getCurLayer()
							.getId())) {
						ErrorDialogFragment.showDialog(getActivity(),
								getString(R.string.error_title),
								getString(R.string.same_name_folder));
						return;
					}
					ToastUtil.showToast(
							getActivity(),
							getString(R.string.folder_add_msg, folderName,
									fragment.getCurLayer().getLayer_name()));
					// The dismissal is executed immediately, so this dialog is removed before the
					// layer manager creates the folder.
					dismissAllowingStateLoss();
					getFragmentManager().executePendingTransactions();
					int position = mFolderIconSelectAdapter
							.getSelectItemPosition();
					// The adapter item at the selected position is the icon id stored with the new
					// folder.
					fragment.getLayerManager().createLayer(
							folderName,
							(Integer) mFolderIconSelectAdapter
									.getItem(position));
				} else {
					String oldLayerName = fragment.getLayerManager()
							.getDragActionLayer().getLayer_name();
					// Keeping the old name skips the clash check. A changed name is checked among
					// the layers under the edited layer's parent.
					if (!oldLayerName.equals(folderName)
							&& !mDb.isDuplication(folderName, fragment
									.getLayerManager().getDragActionLayer()
									.getParent_id())) {
						ErrorDialogFragment.showDialog(getActivity(),
								getString(R.string.error_title),
								getString(R.string.same_name_folder));
						return;
					}
					// As in create mode, the dialog is removed synchronously before editLayer
					// applies the new name and icon.
					dismissAllowingStateLoss();
					getFragmentManager().executePendingTransactions();
					int position = mFolderIconSelectAdapter
							.getSelectItemPosition();
					fragment.getLayerManager().editLayer(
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
		// The adapter is null if onCreateDialog never ran; then nothing is saved, and a later
		// restore falls back to position 0.
		if (mFolderIconSelectAdapter != null) {
			outState.putInt(BUNDLE_FOLDER_ICON_SELECT_POSITION,
					mFolderIconSelectAdapter.getSelectItemPosition());
		}
	}

	public EditText getFolderNameEditText() {
		return mFolderNameEditText;
	}

	public Button getPresetSpinnerButton() {
		return mPresetButton;
	}

	/**
	 * Makes the icon grid redraw its items so it reflects the adapter's current data. It does
	 * nothing until onCreateDialog has built the adapter, and onResume calls it each time the
	 * dialog returns to the foreground.
	 */
	public void reloadBillingStats() {
		if (mFolderIconSelectAdapter != null) {
			mFolderIconSelectAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Strips backslash, slash, double quote and semicolon from entered text and shows a toast when
	 * anything was removed. For source "a/b" with start 0 and end 3, the result is "ab" and end
	 * becomes 2. A Spanned source has its spans from start to end copied onto the filtered text.
	 */
	class MyFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			String filtered = source.toString().replaceAll("\\\\|/|\"|;", "");
			if (filtered.length() != source.toString().length()) {
				end = filtered.length();
				ToastUtil.showToast(getActivity(), R.string.prohibition_char);
			}
			if (source instanceof Spanned) {
				SpannableString sp = new SpannableString(filtered);
				TextUtils.copySpansFrom((Spanned) source, start, end, null, sp,
						0);
				return sp;
			} else {
				return filtered;
			}
		}

	}

	/**
	 * Lists the preset names from resources. Tapping one removes every U+3000 character and
	 * replaces the target CreateFolderDialogFragment's name text with the result.
	 */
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
							String presetName = preset[which].replace("\u3000", "");
							CreateFolderDialogFragment createFolderDialogFragment = (CreateFolderDialogFragment) getTargetFragment();
							createFolderDialogFragment.getFolderNameEditText()
									.setText(presetName);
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
