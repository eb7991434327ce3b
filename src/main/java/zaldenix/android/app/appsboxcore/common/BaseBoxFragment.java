/*
 * Gives subclasses a preferences helper and a Handler on the thread that runs onCreate, and
 * forwards state saving to the layer manager.
 */
package zaldenix.android.app.appsboxcore.common;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.Layers;

import java.util.List;

/**
 * Base of the fragments that show a folder tree. The subclass builds its layer manager in onCreate
 * and hands it to mBaseLayerManager; the manager's state is saved with the fragment's.
 */
public class BaseBoxFragment extends Fragment {

	protected PreferenceUtil mPreferenceUtil;
	protected Handler mHandler;
	protected List<App> mAppList;
	protected BaseLayerManager mBaseLayerManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both are set before super.onCreate, so they already exist during any work the base
		// Fragment does there.
		mPreferenceUtil = new PreferenceUtil(getActivity());
		mHandler = new Handler();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The manager can still be null if state is saved before the subclass has created it.
		if (mBaseLayerManager != null) {
			mBaseLayerManager.saveInstanceState(outState);
		}
	}

	public Layers getCurLayer() {
		// Requires mBaseLayerManager to be set; there is no null check here.
		return mBaseLayerManager.getCurLayer();
	}

	public List<App> getAppList() {
		return mAppList;
	}

	public BaseLayerManager getBaseLayerManager() {
		return mBaseLayerManager;
	}
}
