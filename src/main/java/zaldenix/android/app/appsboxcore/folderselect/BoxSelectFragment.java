/*
 * Hosts the folder-layer picker used by the select activities. It inflates the explorer layout,
 * caches three of its views and hands them to a SelectLayerManager. The order of steps matters:
 * the manager is built with the saved state in onCreate, the views exist only after onCreateView,
 * and the manager reads them through the getters in initLayer from onActivityCreated. The
 * manager's width spacer view is sized to the explorer root's width on the first pre-draw and
 * again when the host activity reports a focus change. The manager is finished when the view is
 * destroyed.
 */
package zaldenix.android.app.appsboxcore.folderselect;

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

public class BoxSelectFragment extends BaseBoxFragment {
    //--------------------------- widget ------------------------------
    /** root layer layout */
    private LinearLayout mRootLayerLayout;
    /** both scroll */
    private BothScrollView02 mLayersView;
    /** 根本Layout */
    private SortableListViewLayout mExplorerLayoutRoot;

    //--------------------------- common ------------------------------
    /** 实例 */
    private SelectLayerManager mLayerManager;
    /** UI基本布局 */
    private View mView;
    private Runnable mSetLayerViewRunnable;

    //--------------------------- layer ------------------------------
    /** 画面回転保存 */
    public static final String SAVE_BUNDLE_LAYER_OPEN_FLAG_ARRAY = "layer_open_flag_array";
    public static final String SAVE_BUNDLE_CUR_LAYER_ID = "cur_layer_id";

    private Bundle mSavedInstanceState;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayerManager = new SelectLayerManager(this, savedInstanceState);
        // The same manager is also kept in the inherited mBaseLayerManager field, alongside the
        // typed field here.
        mBaseLayerManager = mLayerManager;


        mSavedInstanceState = savedInstanceState;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.select_explorer, container, false);
        setView();

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so initLayer can read the views that setView has already
        // cached.
        super.onActivityCreated(savedInstanceState);

        // set layer
        mLayerManager.initLayer(savedInstanceState);


        // Widths are known only after layout, so the spacer is sized in a pre-draw callback.
        // mFirstDraw limits this to the first frame, and returning true lets that frame draw.
        mView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            private boolean mFirstDraw = true;

            @Override
            public boolean onPreDraw() {
                if (mFirstDraw) {
                    View layer_width_view = mLayerManager.getLayerWidthView();

                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layer_width_view.getLayoutParams();
                    lp.width = mExplorerLayoutRoot.getWidth();
                    layer_width_view.setLayoutParams(lp);


                    mFirstDraw = false;
                }
                return true;
            }
        });
    }

    /**
     * Repeats the first-draw sizing on demand, setting the spacer's width to the explorer root's
     * current width. Each select activity calls this on its first window focus change.
     */
    public void onWindowFocusChange() {
        View layer_width_view = mLayerManager.getLayerWidthView();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layer_width_view.getLayoutParams();
        lp.width = mExplorerLayoutRoot.getWidth();
        layer_width_view.setLayoutParams(lp);
    }






    private void setView() {
        mRootLayerLayout = (LinearLayout) mView.findViewById(R.id.root_layer_layout);
        mExplorerLayoutRoot = (SortableListViewLayout) mView.findViewById(R.id.main_root3);
        mLayersView = (BothScrollView02) mView.findViewById(R.id.layer_layout_hv);
    }


    @Override
    public void onDestroyView() {
        // Pending posts are removed and the manager is finished before the base teardown, so
        // queued work is cleared before the views go away.
        mHandler.removeCallbacks(mSetLayerViewRunnable);
        // layer manager
        mLayerManager.finish();
        super.onDestroyView();
    }


    public LinearLayout getRootLayerLayout() {
        return mRootLayerLayout;
    }

    public BothScrollView02 getLayersView() {
        return mLayersView;
    }

    public SortableListViewLayout getExplorerLayoutRoot() {
        return mExplorerLayoutRoot;
    }

    public SelectLayerManager getLayerManager() {
        return mLayerManager;
    }



}
