/*
 * Layer manager for the folder picker. It builds the root layer at construction and restores the
 * open flags and current layer from any saved state. Later, initLayer attaches the fragment's
 * views and a root-only layer list. Selection lives in mCurLayer: click updates it, and
 * saveInstanceState writes it back under the keys defined in BoxSelectFragment. A successful
 * createLayer also sends a reload broadcast carrying the current and new layer ids.
 */
package zaldenix.android.app.appsboxcore.folderselect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.BaseLayerManager;

import java.util.ArrayList;

public class SelectLayerManager extends BaseLayerManager {
    /** 根本类 */
    private BoxSelectFragment mBoxSelectFragment;

    public SelectLayerManager(BoxSelectFragment boxSelectFragment, Bundle savedInstanceState) {
        super(boxSelectFragment);
        this.mBoxSelectFragment = boxSelectFragment;
        setRootLayer();
        if(savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public synchronized void initLayer(Bundle savedInstanceState) {
        mRootLayout = mBoxSelectFragment.getExplorerLayoutRoot();
        mLayerRootLayout = mBoxSelectFragment.getRootLayerLayout();
        mBothScrollView = mBoxSelectFragment.getLayersView();

        mRootLayer.setOpen(true);
        
        ArrayList<Layers> tmp_list = new ArrayList<Layers>();
        tmp_list.add(mRootLayer);
        // Only the root layer is handed to setLayersOnly. The spacer view goes in at index 0 of
        // the root layer's view group, ahead of its other children, so BoxSelectFragment can set
        // its width.
        setLayersOnly(tmp_list);
        ViewGroup viewGroup = (ViewGroup) mRootLayer.getView();
        mLayerWidthView = new View(mBoxSelectFragment.getActivity());
        viewGroup.addView(mLayerWidthView, 0);

        // Reselects mCurLayer, which highlights its view and posts a scroll to it.
        click(mCurLayer);
    }


    @Override
    protected void restoreInstanceState(Bundle savedInstanceState){
        int[] array = savedInstanceState.getIntArray(BoxSelectFragment.SAVE_BUNDLE_LAYER_OPEN_FLAG_ARRAY);
        if(array != null) {
            restoreLayerOpen(array);
        }

        // A missing id falls back to 0, which restoreCurLayer receives like any other id.
        int id = savedInstanceState.getInt(BoxSelectFragment.SAVE_BUNDLE_CUR_LAYER_ID, 0);
        mCurLayer = restoreCurLayer(id);
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        outState.putIntArray(BoxSelectFragment.SAVE_BUNDLE_LAYER_OPEN_FLAG_ARRAY, saveLayerOpen());
        outState.putInt(BoxSelectFragment.SAVE_BUNDLE_CUR_LAYER_ID, mCurLayer.getId());
    }

    @Override
    public int createLayer(String folderName, int iconType) {
        int id = super.createLayer(folderName, iconType);
        
        // A -1 from the base createLayer is returned unchanged and sends nothing. Any other id
        // sends an ACTION_RELOAD broadcast, prefixed with the app's package name, that carries the
        // current layer id and the new layer's id.
        if(id == -1) {
            id = -1;
        } else {
            Intent intent = new Intent(getActivity().getPackageName() + ".ACTION_RELOAD");
            intent.putExtra("layer_id", mCurLayer.getId());
            intent.putExtra("create_layer_id", id);
            getActivity().sendBroadcast(intent);
        }
        return id;
    }

    @Override
    protected void click(Layers clayer){
        if(mCurLayer != null && mCurLayer.getView() != null) {
            mCurLayer.getView().setSelected(false);
        }

        mCurLayer = clayer;
        mCurLayer.getView().setSelected(true);
        
        // The scroll is posted to the handler, so it runs after this call returns and the
        // selection has been set, rather than inside click.
        mHandler.post(new Runnable() {

            @Override
                    public void run() {
                setScroll(mCurLayer);
            }
        });
    }

    
}
