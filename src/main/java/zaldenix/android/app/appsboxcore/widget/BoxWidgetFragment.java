/*
 * Shows one stored layer of apps as a grid inside the widget activity and keeps it current while
 * it is on screen. onCreate loads the launcher app list and builds the WidgetLayerManager, which
 * holds the current layer and does the grid work. onCreateView registers a package receiver and
 * wires the views, and onDestroyView unregisters it and finishes the manager. The receiver
 * refreshes the item-add dialog and forwards removals and updates to the manager. Each onResume
 * after the first refreshes the header and column width, or finishes the activity if the layer is
 * gone.
 */
package zaldenix.android.app.appsboxcore.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.IItem;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.BaseBoxFragment;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.Constants;
import zaldenix.android.app.appsboxcore.main.itemselect.ItemAddFragment;
import zaldenix.android.app.appsboxcore.view.BothScrollView02;
import zaldenix.android.app.appsboxcore.view.SortableListViewLayout;

import java.util.List;

public class BoxWidgetFragment extends BaseBoxFragment {
	/**
	 * Read from "run_finish" on each resume and passed to app_execute when a grid item is tapped.
	 */
	private boolean mblRunFinish;
	
	private LinearLayout mRootLayerLayout;
	private SortableListViewLayout mExplorerLayoutRoot;
	private GridView mLayerGridView;
	private View mDragModeActionLayout;
	private View mPasteLayout;
	private View mTrashLayout;
    private View mSortButton;
	
	private BothScrollView02 mLayersView;
	
	private View mView;
	
	private int mFolderColumnSize;
	
	/**
	 * True only between onCreate and the first onResume, so that first resume skips a refresh that
	 * onCreateView's setup already covers.
	 */
	private boolean mOnCreate;
	
	private WidgetLayerManager mLayerManager;
	
    /**
     * Handles package broadcasts only while the view exists, updating the on-screen grid rather
     * than the stored database.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        final String packageName = intent.getDataString().replaceFirst("package:", "");
	        
			// アップデート中の処理
			final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (!replacing) {
		        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
		        	itemAddDialogClose();

		        	// The removal is handed to unInstallApp through mHandler instead of running
		        	// inside onReceive.
		        	mHandler.post(new Runnable() {
		        		public void run() {
		    				mLayerManager.unInstallApp(packageName);
		        		}
		        	});
					
	            } else {
		        	itemAddDialogClose();
	
		        	// Passes mAppList to the helper together with the added package; the grid
		        	// itself is not reloaded here.
		        	CommonUtil.getLauncherAppList(getActivity(), packageName, mAppList);
					
	            }
	        
	        } else {
				if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
					// Updates of this app itself are ignored.
					if (!packageName.equals(getActivity().getPackageName())) {
						itemAddDialogClose();

						// 1s後に実行
						mHandler.postDelayed(new Runnable() { 
						    public void run() { 
						    	// After the 1000 ms delay the fragment may already be detached, in
						    	// which case the reload is skipped.
						    	if (!isDetached()) {
									mLayerManager.reloadApp(packageName);
								}
						    }
						}, 1000);
					}		    	
				}
	        }
	    }
	};

    @Override
    public void onCreate(Bundle savedInstanceState){
       super.onCreate(savedInstanceState);
        
       mAppList = CommonUtil.getLauncherAppList(getActivity());

       // mAppList and mBaseLayerManager come from BaseBoxFragment; assigning the manager to both
       // fields keeps the base class and this class working on one instance.
       mBaseLayerManager = mLayerManager = new WidgetLayerManager(this
    		   , savedInstanceState
    		   , mPreferenceUtil.getBoolean("leave_app_when_uninstall", false)
    		   );
       
       // The stored string is parsed into an index into Constants.ICON_SIZE_SCALE; the default "0"
       // selects the first entry.
       mFolderColumnSize = Integer.parseInt(mPreferenceUtil.getString("folder_icon_size", "0"));
       
       mOnCreate = true;
    }
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.widget_main, container, false);
    	
		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		
		// Registered on every view creation and unregistered in onDestroyView, so the pair stays
		// balanced when the view is recreated.
		getActivity().registerReceiver(mReceiver, filter);

        // With no current layer the bare layout is returned without wiring any views or listeners.
        if (getCurLayer() == null) {
			return mView;
		}
		
		setView();
		
		// Called only after setView has looked up the views that the getters below expose.
		mLayerManager.initLayer(savedInstanceState);
		
		return mView;
	}
	
	/**
	 * The dialog stays on screen: if it is showing and not being removed, the popup layer stops
	 * taking clicks and the dialog is told to schedule a reload.
	 */
	public void itemAddDialogClose() {
		FragmentManager fm = getFragmentManager();
		ItemAddFragment dialog = (ItemAddFragment) fm.findFragmentByTag(ItemAddFragment.class.getName());

    	if (dialog != null && !dialog.isRemoving()) {
    		((WidgetActivity)getActivity()).getPopUpLayout().setClickable(false); //ダイアログオープンしている時のみクリックを変えるようにする
		
    		dialog.scheduleReload();
    	}
	}
	
	private void setView() {
		mRootLayerLayout = (LinearLayout)mView.findViewById(R.id.root_layer_layout);
    	mExplorerLayoutRoot = (SortableListViewLayout)mView.findViewById(R.id.main_root3);
    	mLayerGridView = (GridView)mView.findViewById(R.id.gridView1);
    	mLayersView = (BothScrollView02)mView.findViewById(R.id.layer_layout_hv);
    	mDragModeActionLayout = mView.findViewById(R.id.editLayout);
    	mPasteLayout = mView.findViewById(R.id.pasteLayout);
    	mTrashLayout = mView.findViewById(R.id.trashLayout);
        mSortButton = mView.findViewById(R.id.sort);
    	
        //Lock処理 追加
        View billingLayout = mView.findViewById(R.id.billingLockLayout);
        // Without the widget purchase the lock overlay is shown and made clickable, so it takes
        // taps meant for the grid.
        if (BaseApplication.getInstance().IsWidgetPurchased() == true) {
        	billingLayout.setVisibility(View.GONE);
        	billingLayout.setClickable(false);
        } else {
        	billingLayout.setVisibility(View.VISIBLE);
        	billingLayout.setClickable(true);
        }
        
    	ImageView icon = (ImageView)mView.findViewById(R.id.dialogIcon);
		// The layer's image_type is used directly as an index into IMAGETYPEARRAY.
		icon.setImageResource(Constants.IMAGETYPEARRAY[getCurLayer().getImage_type()]);
    	TextView title = (TextView)mView.findViewById(R.id.dialogTitle);
		title.setText(getCurLayer().getLayer_name());
		
    	// アプリ追加
    	setItemAppButton();
    	
        // AppsBox
    	setAppsBoxButton();

        // クローズ ボタン
    	setClose();
    	
    	setLayerGridView();
	}

	public FrameLayout getBillingLockLayout(){
		FrameLayout billingLayout = (FrameLayout)mView.findViewById(R.id.billingLockLayout);
		return billingLayout;
	}
	
    @Override
    public void onResume() {
		super.onResume();
		
        mblRunFinish = mPreferenceUtil.getBoolean("run_finish", false);
		
        if (!mOnCreate) {
        	// The preference is read again because it may have changed while the activity was in
        	// the background.
        	mLayerManager.setUninstallFlag(mPreferenceUtil.getBoolean("leave_app_when_uninstall", false));
        	
			// If the current layer was deleted meanwhile, the activity is closed.
			if (!mLayerManager.checkCurLayerExist()) {
				getActivity().finish();
				
			} else {
				// ダイアログアイコンとタイトルどうぞうかっつるためにセット
		    	ImageView icon = (ImageView)mView.findViewById(R.id.dialogIcon);
				icon.setImageResource(Constants.IMAGETYPEARRAY[getCurLayer().getImage_type()]);
		    	TextView title = (TextView)mView.findViewById(R.id.dialogTitle);
				title.setText(getCurLayer().getLayer_name());
				
		    	float size1 = getResources().getDimension(android.R.dimen.app_icon_size);
		    	int size2 = 0;
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) size2 = CommonUtil.launcherLargeIconSize(getActivity());
				// Column width is the larger of the platform icon size and, from Honeycomb on, the
				// launcher's large icon size, scaled by ICON_SIZE_SCALE and then by 1.5; a 48 px
				// icon at scale 1.0 gives a 72 px column.
				float iconSize = (size2 > size1 ? size2 : size1) * Constants.ICON_SIZE_SCALE[getFolderColumnSize()];
				int columnSize = (int)(iconSize * 1.5f);
				mLayerGridView.setColumnWidth(columnSize);
			
				mLayerManager.reloadGrid();
			}
			
        } else {
        	mOnCreate = false;
        }
        
    }
	
	private void setLayerGridView() {
    	float size1 = getResources().getDimension(android.R.dimen.app_icon_size);
    	int size2 = 0;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) size2 = CommonUtil.launcherLargeIconSize(getActivity());
		float iconSize = (size2 > size1 ? size2 : size1) * Constants.ICON_SIZE_SCALE[getFolderColumnSize()];
		int columnSize = (int)(iconSize * 1.5f);
		mLayerGridView.setColumnWidth(columnSize);
		
        mLayerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	    	IItem item = (IItem) adapterView.getItemAtPosition(position);
                App app = (App) item;
                
                app.app_execute(getActivity(), mblRunFinish);
            }
        });
        
        mLayerGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	IItem item = (IItem) parent.getItemAtPosition(position);
				// A long press starts drag mode, and returning true consumes it so no click
				// follows.
				mLayerManager.setDragMode(item, view, position);
				
            	return true;
			}
        });
        
        mLayerGridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
	    		case MotionEvent.ACTION_DOWN:{
	    			// On press the touched cell is dimmed (icon alpha 120 of 255, translucent
	    			// black text) and its position is recorded in the adapter.
	    			int position = mLayerGridView.pointToPosition((int)event.getX(), (int)event.getY());
	    			if(position != GridView.INVALID_POSITION){
	    				// getChildAt counts only visible children, so adapter position 10 with
	    				// first visible position 8 is child 2.
	    				View view = mLayerGridView.getChildAt(position - mLayerGridView.getFirstVisiblePosition());
	    				if(view != null){
	    					ItemAdapter.ViewFolder viewFolder = (ItemAdapter.ViewFolder)view.getTag();
	    					
							viewFolder.icon.setAlpha(120); 
							viewFolder.item_name.setTextColor(Color.parseColor("#99000000"));
							
	    				}
	    				ItemAdapter ia = (ItemAdapter) mLayerGridView.getAdapter();
	    				ia.setTouchPosition(position);
	    			}
	    			break;
	    		}
	    		case MotionEvent.ACTION_CANCEL:
	    		case MotionEvent.ACTION_OUTSIDE:
	    		case MotionEvent.ACTION_UP:{
		    		ItemAdapter ia = (ItemAdapter) mLayerGridView.getAdapter();
	    			int position = ia.getTouchPosition();
	    			final int dragPosition = ia.getDragFromPosition();
	    			// The cell is restored only if a press was recorded and no drag started;
	    			// during a drag it stays dimmed and the recorded position is kept.
	    			if(position != GridView.INVALID_POSITION &&
	    					dragPosition == GridView.INVALID_POSITION){
	    				final View view = mLayerGridView.getChildAt(position - mLayerGridView.getFirstVisiblePosition());
	    				if(view != null){
	    					ItemAdapter.ViewFolder viewFolder = (ItemAdapter.ViewFolder)view.getTag();
							viewFolder.icon.setAlpha(255); 
	                        viewFolder.item_name.setTextColor(getResources().getColor(R.color.main_ui_item_name_text));
	    				}
	    				ia.setTouchPosition(GridView.INVALID_POSITION);
	    			}
	    			break;
	    		}
		    	}
				// Returning false lets the GridView handle the touch itself, so the click and
				// long-click listeners still fire.
				return false;
			}
        });
	}

	private void setAppsBoxButton() {
    	View appsboxButton = mView.findViewById(R.id.appsBoxButtonLayout);
		appsboxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(CommonUtil.getLaunchIntent(getActivity()));
			}
		});
	}

	private void setClose() {
    	View closeButton = mView.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
	}
	
	private void setItemAppButton() {
    	View itemAddButton = mView.findViewById(R.id.itemAddButtonLayout);
		itemAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		((WidgetActivity)getActivity()).getPopUpLayout().setClickable(true); //ダイアログオープンしている時のみクリックを変えるようにする
		
				// The popup layer is made clickable just before the dialog opens;
				// itemAddDialogClose and onBackPressed turn that off again.
				ItemAddFragment.showItemAddDialog(BoxWidgetFragment.this);
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(mReceiver);
		
		// Runs after the receiver is unregistered, so no broadcast reaches the manager once it is
		// finished.
		mLayerManager.finish();

		super.onDestroyView();
	}
	
	public int getFolderColumnSize() {
		return mFolderColumnSize;
	}

	@Override
	public Layers getCurLayer() {
		return mLayerManager.getCurLayer();
	}
	
	@Override
	public List<App> getAppList() {
		return mAppList;
	}

	public LinearLayout getRootLayerLayout() {
		return mRootLayerLayout;
	}
	
	public GridView getLayerGridView() {
		return mLayerGridView;
	}
	
	public BothScrollView02 getLayersView() {
		return mLayersView;
	}
	
	public SortableListViewLayout getExplorerLayoutRoot() {
		return mExplorerLayoutRoot;
	}
	
	public View getDragModeActionLayout() {
		return mDragModeActionLayout;
	}
	
	public View getPasteLayout() {
		return mPasteLayout;
	}
	
	public View getTrashLayout() {
		return mTrashLayout;
	}
	
	public View getSortButton() {
		return mSortButton;
	}
	
	public WidgetLayerManager getLayerManager() {
		return mLayerManager;
	}
	
    /**
     * Returns false when the back press was used to close the item-add dialog and true when no
     * such dialog is open.
     */
    public boolean onBackPressed() {
		FragmentManager fm = getFragmentManager();
		ItemAddFragment dialog = (ItemAddFragment) fm.findFragmentByTag(ItemAddFragment.class.getName());
		if (dialog != null && !dialog.isRemoving()) {
    		View popUpLayout = ((WidgetActivity)getActivity()).getPopUpLayout();
    		popUpLayout.setClickable(false); //ダイアログオープンしている時のみクリックを変えるようにする

    		// When the dialog's own back handling returns true, a "<package>.ACTION_RELOAD"
    		// broadcast carrying the current layer id is sent.
    		if (dialog.onBackPress()) {
    			// リロード
    			Intent intent = new Intent(getActivity().getPackageName()+".ACTION_RELOAD");
    			intent.putExtra("layer_id", getCurLayer().getId());
    			getActivity().sendBroadcast(intent);
    		}
    		
    		FragmentTransaction ft = fm.beginTransaction();
    		ft.setCustomAnimations(R.anim.item_add_dialog_open_enter,
					R.anim.item_add_dialog_close_exit,
					R.anim.item_add_dialog_open_enter,
					R.anim.item_add_dialog_close_exit
    				);
    		ft.remove(dialog);
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // was saved, at the cost of it not being recorded in that saved state.
            ft.commitAllowingStateLoss();
            
            return false;
		}
		
		return true;
	}
}
