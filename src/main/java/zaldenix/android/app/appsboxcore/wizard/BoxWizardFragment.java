/*
 * Fragment that shows the folder-explorer layout and hands its layer work to a WizardLayerManager.
 * onCreateView inflates the layout and caches three of its views. onActivityCreated initializes
 * the manager's layers and, on the first pre-draw pass, sets the manager's layer-width view to the
 * explorer root's width; onWindowFocusChange repeats that sizing. onDestroyView cancels a pending
 * runnable and finishes the manager before the view is torn down.
 */
package zaldenix.android.app.appsboxcore.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.common.BaseBoxFragment;
import zaldenix.android.app.appsboxcore.view.BothScrollView02;
import zaldenix.android.app.appsboxcore.view.SortableListViewLayout;

public class BoxWizardFragment extends BaseBoxFragment  {

	/**
	 * Bundle keys under which saved state can be stored; this class itself does not read them.
	 */
	public static final String SAVE_BUNDLE_LAYER_OPEN_FLAG_ARRAY = "layer_open_flag_array";
	public static final String SAVE_BUNDLE_CUR_LAYER_ID = "cur_layer_id";

	/** ワークスペースのRoot **/
	private LinearLayout mRootLayerLayout;

	/** ワークスペースのレイヤー **/
	private BothScrollView02 mLayersView;

	/** フォルダ選択のRoot **/
	private SortableListViewLayout mExplorerLayoutRoot;

	/** レイヤーマネージャ **/
	private WizardLayerManager mLayerManager;

	/** Viewのルート **/
	private View mView;

	/** LayerManagerセットのためのRunnable **/
	private Runnable mSetLayerViewRunnable;

	private Bundle mSavedInstanceState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 基底クラス
		super.onCreate(savedInstanceState);
		mSavedInstanceState = savedInstanceState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.select_explorer, container, false);

		// Viewの設定
		setView();

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs the manager's layer setup with the state handed to this callback.
		mLayerManager.initLayer(savedInstanceState);

		mView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			private boolean mFirstDraw = true;

			public boolean onPreDraw() {

				// Widths are known only after layout, so the first pre-draw copies the explorer
				// root's width to the layer-width view; later passes do nothing and return true so
				// drawing goes on.
				if (mFirstDraw) {

					View layer_width_view = mLayerManager.getLayerWidthView();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)layer_width_view.getLayoutParams();
					lp.width = mExplorerLayoutRoot.getWidth();
					layer_width_view.setLayoutParams(lp);
					mFirstDraw = false;
				}
				return true;
			}
		});
	}

	/**
	 * Repeats the first-draw width sync, for callers to rerun when window focus changes and the
	 * root width may have changed.
	 */
	public void onWindowFocusChange() {

		// レイヤーのViewの幅とページの幅のViewの幅を画面のサイズとあわせる
		View layer_width_view = mLayerManager.getLayerWidthView();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)layer_width_view.getLayoutParams();
		lp.width = mExplorerLayoutRoot.getWidth();
		layer_width_view.setLayoutParams(lp);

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

	@Override
	public void onDestroyView() {

		// The inherited handler drops the runnable first, so it cannot run after the manager has
		// been finished.
		mHandler.removeCallbacks(mSetLayerViewRunnable);

		mLayerManager.finish();

		super.onDestroyView();
	}

	/**
	 * @return LayerRootLayoutを返します。
	 */
	public LinearLayout getRootLayerLayout() {
		// Null until onCreateView has run setView; the same holds for the other view getters here.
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
