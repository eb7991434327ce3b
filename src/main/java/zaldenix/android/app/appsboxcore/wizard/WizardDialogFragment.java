/*
 * Dialog for the setup wizard, plus a nested dialog for picking a folder icon. showDialog adds the
 * wizard under the given target fragment. The WizardLayerManager, created in onCreate, initializes
 * its layers inside the embedded explorer view once that view is first drawn. OK writes the wizard
 * result to the database, finishes the activity and opens the root screen. The icon picker takes
 * the wizard as its target fragment and preselects the icon of the manager's drag-action layer; on
 * OK it passes the chosen icon ID to the manager's editLayer. Both fragments are retained across
 * configuration changes.
 */
package zaldenix.android.app.appsboxcore.wizard;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;

import zaldenix.android.app.appsboxcore.FolderIconAdapter;
import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.common.BaseBoxFragment;
import zaldenix.android.app.appsboxcore.common.Constants;
import zaldenix.android.app.appsboxcore.common.ToastUtil;
import zaldenix.android.app.appsboxcore.view.BothScrollView02;
import zaldenix.android.app.appsboxcore.view.SortableListViewLayout;

public class WizardDialogFragment extends DialogFragment {

	/** レイヤーマネージャ **/
	private WizardLayerManager mLayerManager;

	/** Viewのルート **/
	private View mView;

	/** ワークスペースのRoot **/
	private LinearLayout mRootLayerLayout;

	/** ワークスペースのレイヤー **/
	private BothScrollView02 mLayersView;

	/** フォルダ選択のRoot **/
	private SortableListViewLayout mExplorerLayoutRoot;

	private BoxWizardFragment mBoxWizardFragment;

	public static class SelectFolderIconDialogFragment extends DialogFragment {

		private static final String BUNDLE_FOLDER_ICON_SELECT_POSITION = "folder_icon_select_position";

		/**
		 * Removes any existing picker under the class-name tag, so at most one is attached.
		 * executePendingTransactions runs the add before returning, so the returned dialog is
		 * already attached. commitAllowingStateLoss lets this run even after state was saved.
		 */
		public static DialogFragment showDialog(Fragment targetFragment) {
			FragmentManager fm = targetFragment.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			SelectFolderIconDialogFragment dialog = (SelectFolderIconDialogFragment) fm.findFragmentByTag(SelectFolderIconDialogFragment.class.getName());
			if (dialog != null) {
				ft.remove(dialog);
			}
			dialog = new SelectFolderIconDialogFragment();
			dialog.setTargetFragment(targetFragment, 0);
			ft.add(dialog, SelectFolderIconDialogFragment.class.getName());
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
			return dialog;
		}

		/**
		 * Only removes; the transaction is committed even when no picker is found, and then it
		 * changes nothing.
		 */
		public static void dismissDialog(FragmentActivity activity) {
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			SelectFolderIconDialogFragment dialog = (SelectFolderIconDialogFragment) fm.findFragmentByTag(SelectFolderIconDialogFragment.class.getName());
			if (dialog != null) {
				ft.remove(dialog);
			}
			ft.commitAllowingStateLoss();
		}

		/** フォルダのアイコン **/
		FolderIconAdapter mFolderIconSelectAdapter;

		/** レイヤーDB **/
		private LayerDB mDb;

		/**
		 * Retaining the instance keeps mFolderIconSelectAdapter across rotation; onCreateDialog
		 * uses it to carry the current selection over.
		 */
		public SelectFolderIconDialogFragment() {
			setRetainInstance(true);
		}

		@Override
		public void onDestroyView() {
			// A retained dialog's view is destroyed on rotation; clearing the dismiss message
			// keeps that from being treated as a dismissal that would remove the fragment.
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mDb = LayerDB.getInstance(getActivity().getApplicationContext());
		}

		@Override
		public void onResume() {
			super.onResume();
			// Refreshes the grid each time the picker returns to the foreground.
			reloadBillingStats();
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {

			// The target must be a WizardDialogFragment, or this cast fails; it supplies the layer
			// manager for the default icon and for the OK action.
			final WizardDialogFragment fragment = (WizardDialogFragment)getTargetFragment();

			Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_select_folder_icon);

			final View okButton = dialog.findViewById(R.id.folderCreateOKButton);
			final View cancelButton = dialog.findViewById(R.id.folderCreateCancelButton);

			final GridView folderIconSelectGridView = (GridView) dialog.findViewById(R.id.folderCreateIconGridView);

			// Stays -1 when no adapter was retained, i.e. on a first open.
			int position = -1;
			if (mFolderIconSelectAdapter != null) {
				// ユーザー目のアイコンを選択後、画面回転時にアイコンを保持するために一時的に保存
				position = mFolderIconSelectAdapter.getSelectItemPosition();
			}

			// Only the first row of each icon matrix is offered.
			mFolderIconSelectAdapter = new FolderIconAdapter(getActivity(), Constants.FOLDER_ICON_ID_MATRIX[0], Constants.FOLDER_ICON_LOCK_ID_MATRIX[0]);
			mFolderIconSelectAdapter.billingDisabled(true);

			// A saved bundle takes precedence over the retained selection; a missing key falls
			// back to position 0.
			if (savedInstanceState != null) {
				mFolderIconSelectAdapter.setSelectItemPosition(savedInstanceState.getInt(BUNDLE_FOLDER_ICON_SELECT_POSITION, 0));

			} else {

				// On a fresh open, selects the icon matching the layer's image type; e.g. if that
				// type equals FOLDER_ICON_ID_MATRIX[0][2], position becomes 2; an unmatched type
				// leaves position 0.
				if (position == -1) {
					// デフォルトアイコンID
					int index = fragment.getLayerManager().getDragActionLayer().getImage_type();

					// 選択されたアイコンのインデックス
					position = 0;

					for (int i = 0; i < Constants.FOLDER_ICON_ID_MATRIX[0].length; i++) {
						if (Constants.FOLDER_ICON_ID_MATRIX[0][i] == index) {
							position = i;
							break;
						}

					}
				}

				mFolderIconSelectAdapter.setSelectItemPosition(position);
			}

			folderIconSelectGridView.setAdapter(mFolderIconSelectAdapter);

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The dismissal is executed at once, so the picker is gone before editLayer
					// runs.
					dismissAllowingStateLoss();
					getFragmentManager().executePendingTransactions();

					final int position = mFolderIconSelectAdapter.getSelectItemPosition();

					// The adapter item at the selected position is the icon ID, passed on as an
					// Integer.
					fragment.getLayerManager().editLayer(((Integer) mFolderIconSelectAdapter.getItem(position)));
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
			// The adapter is null if the dialog was never built; then no position is saved.
			if (mFolderIconSelectAdapter != null) {
				outState.putInt(BUNDLE_FOLDER_ICON_SELECT_POSITION, mFolderIconSelectAdapter.getSelectItemPosition());
			}
		}

		public void reloadBillingStats() {
			if (mFolderIconSelectAdapter != null) {
				mFolderIconSelectAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same replace-by-tag pattern as the picker, but without executePendingTransactions, so the
	 * wizard may not be attached yet when this returns.
	 */
	public static DialogFragment showDialog(BaseBoxFragment fragment) {
		FragmentManager fm = fragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		WizardDialogFragment dialog = (WizardDialogFragment) fm.findFragmentByTag(WizardDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		dialog = new WizardDialogFragment();
		dialog.setTargetFragment(fragment, 0);
		ft.add(dialog, WizardDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		return dialog;
	}

	/**
	 * Retained so the layer manager built in onCreate survives configuration changes.
	 */
	public WizardDialogFragment() {
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 基底クラス
		super.onCreate(savedInstanceState);
		// Built once per fragment instance in onCreate, not each time the dialog is rebuilt.
		mLayerManager = new WizardLayerManager(WizardDialogFragment.this, savedInstanceState);
	}

	@Override
	public void onDestroyView() {

		// Same dismiss-message clearing as the picker, for the same retained-dialog reason.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);

		// The manager is finished before the base class tears down the dialog.
		mLayerManager.finish();

		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		Dialog dialog = new Dialog(getActivity(), R.style.TranslucentTheme);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_wizard);

		final View okButton = dialog.findViewById(R.id.wizad_ok);
		final View cancelButton = dialog.findViewById(R.id.wizard_cancel);

		ViewGroup explorerLayout = (ViewGroup) dialog.findViewById(R.id.selectExplorer);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated without a parent and added to the dialog's selectExplorer container below;
		// setView must run after this because it looks up views inside mView.
		mView = inflater.inflate(R.layout.select_explorer, null);

		// Viewの設定
		setView();

		explorerLayout.addView(mView);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order matters: the dialog is dismissed and the manager writes the wizard result
				// before the activity finishes. The root screen then starts with its transition
				// animation turned off.
				dismiss();

				mLayerManager.writeWizardDB();

				ToastUtil.showToast(getActivity(), R.string.executed_wizard);

				getActivity().finish();

				Intent intent = new Intent(getActivity().getPackageName() + ".ACTION_ROOT");
				startActivity(intent);
				getActivity().overridePendingTransition(0, 0);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// initLayer waits for the first pre-draw pass, after the dialog's views have been laid
		// out, and runs only once; returning true lets drawing continue.
		mView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			private boolean mFirstDraw = true;

			public boolean onPreDraw() {
				if (mFirstDraw) {
					mLayerManager.initLayer(savedInstanceState);
					mFirstDraw = false;
				}
				return true;
			}
		});

		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * フレームレイアウトの設定をする
	 */
	private void setView() {

		// Set the Root Layer Layout.
		mRootLayerLayout = (LinearLayout)mView.findViewById(R.id.root_layer_layout);

		// ExplorerLayoutRoot
		mExplorerLayoutRoot = (SortableListViewLayout)mView.findViewById(R.id.main_root3);

		// ワークスペースのレイヤー
		mLayersView = (BothScrollView02)mView.findViewById(R.id.layer_layout_hv);
	}

	/**
	 * @return LayerRootLayoutを返します。
	 */
	public LinearLayout getRootLayerLayout() {
		// Null until onCreateDialog has run setView; the same holds for the other view getters
		// here.
		return mRootLayerLayout;
	}

	/**
	 * @return LayersViewを返します。
	 */
	public BothScrollView02 getLayersView() {
		return mLayersView;
	}

	/**
	 * @return ExplorerLayoutRootを返します。
	 */
	public SortableListViewLayout getExplorerLayoutRoot() {
		return mExplorerLayoutRoot;
	}

	/**
	 * @return LayerManagerを返します。
	 */
	public WizardLayerManager getLayerManager() {
		return mLayerManager;
	}

}
