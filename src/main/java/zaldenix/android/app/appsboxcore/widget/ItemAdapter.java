/*
 * Backs a grid of a layer's items: it copies the layer's app list into mItemList, works out icon
 * and cell sizes from the system icon size and the fragment's column setting, and binds each cell
 * in getView. Icons and app labels that an item lacks are filled in by LoadIconTask in the
 * background. The tasks map, keyed by item UID, lets a newer bind cancel an older load and lets
 * changeLayer cancel all of them. Edit mode, selection count and the drag and touch positions are
 * shared state that getView reads to show checkboxes, the shaking animation, dimming and the
 * drop-target border, so it only shows changes to them after a redraw.
 */
package zaldenix.android.app.appsboxcore.widget;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.IItem;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.Constants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemAdapter extends BaseAdapter{

	/**
	 * Rebuilt in place by setItemList on every notifyDataSetChanged; it holds only entries whose
	 * id is not -1.
	 */
	ArrayList<IItem> mItemList;

	LayoutInflater inflater;

	private boolean mEditMode;
	/**
	 * Grid positions, with -1 meaning none; they index mItemList, so changeLayer resets all three
	 * when the list is replaced.
	 */
	private int mDragFromPosition = -1;
	private int mDragPosition = -1;
	private int mTouchPosition = -1;

	/**
	 * Number of selected items, kept in step by selectItem, allItemSelect, restoreDragMode and
	 * changeDragMode; allItemSelect compares it with getCount to choose between selecting all and
	 * clearing all.
	 */
	private int mSelectCount;
	Context mContext;
	Layers mLayer;
	private LayerDB mDb;
	PackageManager packageManager;


	private Comparator<IItem> ItemComparator = new Comparator<IItem>(){
		@Override
		public int compare(IItem arg0, IItem arg1) {
			return arg1.getName().compareTo(arg0.getName());
		}
	};
	/**
	 * One load task per item UID; getView cancels an item's previous task before storing a new
	 * one, and entries stay here until replaced or removed by clearTask.
	 */
	private Map<String,AsyncTask<Object,Integer,Bitmap>> tasks= new HashMap<String,AsyncTask<Object,Integer,Bitmap>>();
	private BoxWidgetFragment mBoxWidgetFragment;



	/**
	 * Sizes come from the larger of the system app icon dimension and, from Honeycomb on, the
	 * launcher large icon size; for a 48 px base, mIconMaxSize is 72, and an mIconSize of 60 gives
	 * a 90 px column. Below Honeycomb mIconDpi stays 0.
	 */
	@SuppressLint("NewApi")
	public ItemAdapter(BoxWidgetFragment boxWidgetFragment,Layers layer){
		super();

		mBoxWidgetFragment = boxWidgetFragment;

		mContext = boxWidgetFragment.getActivity();
		mLayer = layer;

		mDb = LayerDB.getInstance(mContext.getApplicationContext());

		// Needs mLayer set just above, since setItemList reads its app list.
		setItemList();
		inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		packageManager = mContext.getPackageManager();

		float size1 = mContext.getResources().getDimension(android.R.dimen.app_icon_size);
		int size2=0;
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 size2 = CommonUtil.launcherLargeIconSize(mContext);
		 }
		 if(size2>size1){
			 size1 = size2;
		 }
		 mSmallIconSize = (int)size1;
		 mIconMaxSize = (int)(mSmallIconSize*1.5f);
		 // ICON_SIZE_SCALE is indexed by the folder column setting, so that setting must be a
		 // valid index into it.
		 mIconSize = (int)(mSmallIconSize*Constants.ICON_SIZE_SCALE[mBoxWidgetFragment.getFolderColumnSize()]);
		 mColumnSize = (int)(mIconSize*1.5f);
		ActivityManager activityManager =
            (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    mIconDpi = activityManager.getLauncherLargeIconDensity();
		 }
	}
	private int mSmallIconSize;
	private int mIconMaxSize;
	private int mIconSize;
	private int mColumnSize;
	private int mIconDpi;



	/**
	 * Cancels loads bound to the old layer's items and clears positions that indexed the old list;
	 * notifyDataSetChanged then rebuilds mItemList from the new layer.
	 */
	public void changeLayer(Layers layer){
		clearTask();
		mDragFromPosition = -1;
		mDragPosition = -1;
		mTouchPosition = -1;
		mLayer = layer;
		notifyDataSetChanged();
	}


	/**
	 * Reuses the same list object rather than replacing it; entries with id -1 are left out, while
	 * those with id -2 stay in as hidden placeholders (see getView).
	 */
	private void setItemList(){
		if(mItemList==null){
			mItemList = new ArrayList<IItem>();
		}else{
			mItemList.clear();
		}
		List<App> app_list = mLayer.getApp_list();

		for(App app:app_list){
			if(app.getId()!=-1){
				mItemList.add(app);
			}
		}
	}

	/**
	 * Recomputes the sizes because the folder column setting may have changed since the last call,
	 * then rebuilds mItemList before the base class redraws the grid. Selection survives the
	 * rebuild because it is stored on the items themselves.
	 */
	public void notifyDataSetChanged(){
		float size1 = mContext.getResources().getDimension(android.R.dimen.app_icon_size);
		int size2=0;
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 size2 = CommonUtil.launcherLargeIconSize(mContext);
		 }
		 if(size2>size1){
			 size1 = size2;
		 }
		 mSmallIconSize = (int)size1;
		 mIconMaxSize = (int)(mSmallIconSize*1.5f);
		 mIconSize = (int)(mSmallIconSize*Constants.ICON_SIZE_SCALE[mBoxWidgetFragment.getFolderColumnSize()]);
		 mColumnSize = (int)(mIconSize*1.5f);
		 setItemList();
		super.notifyDataSetChanged();
	}



	/**
	 * Toggles: if every item is selected all are cleared, otherwise all are selected; with 5 items
	 * and 3 selected, all 5 become selected and mSelectCount becomes 5. An empty list counts as
	 * fully selected, so the count stays 0.
	 */
	public void allItemSelect(){
		boolean flag;
		if(mSelectCount==getCount()){
			flag=false;
		}else{
			flag=true;
		}
		for(IItem item:mItemList){
			item.setSelect(flag);
		}
		if(flag){
			mSelectCount=getCount();
		}else{
			mSelectCount=0;
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns a new list of the selected items in grid order; adding to or removing from it does
	 * not change mItemList.
	 */
	public List<IItem> getSelectItemList(){
		List<IItem> item_list = new ArrayList<IItem>();
		for(IItem item:mItemList){
			if(item.isSelect()){
				item_list.add(item);
			}
		}
		return item_list;
	}



	/**
	 * Re-enters edit mode without clearing selections, recounting mSelectCount from the items' own
	 * flags so the two agree again.
	 */
	public void restoreDragMode(){
		mEditMode = true;
		mSelectCount = 0;
		for(IItem item:mItemList){
			if(item.isSelect()){
				mSelectCount++;
			}
		}
	}
	/**
	 * Leaving edit mode clears every selection; entering it keeps what is selected. Neither case
	 * redraws the grid by itself.
	 */
	public void changeDragMode(boolean flag){
		mEditMode = flag;
		if(!flag){
			for(IItem item:mItemList){
				item.setSelect(false);
			}
			mSelectCount = 0;
		}
	}
	public void setDragFromPosition(int position){
		mDragFromPosition = position;
	}
	public int getDragFromPosition(){
		return mDragFromPosition;
	}
	public void setDragPosition(int position){
		mDragPosition = position;
	}
	public int getDragPosition(){
		return mDragPosition;
	}
	public int getTouchPosition(){
		return mTouchPosition;
	}
	public void setTouchPosition(int position){
		mTouchPosition = position;
	}
	public boolean isDragMode(){
		return mEditMode;
	}
	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, such as the -1 used when no drag is active, give null, which
		// getView relies on when it tests getItem(mDragFromPosition).
		return mItemList!=null&&position>=0&&position<mItemList.size() ? mItemList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids change when items move.
		return position;
	}

	/**
	 * Flips one item's selection and updates only the given cell's checkbox instead of redrawing
	 * the grid; position must be in range, and view must be a cell made by getView, since its tag
	 * is read as a ViewFolder.
	 */
	public void selectItem(int position,View view){
		IItem item = (IItem)getItem(position);
		item.setSelect(!item.isSelect());


		ViewFolder viewFolder = (ViewFolder)view.getTag();
		viewFolder.itemCheckBox.setSelected(item.isSelect());
		if(item.isSelect()){
			mSelectCount++;
		}else{
			mSelectCount--;
		}

		return;

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// Recycled cells reuse the ViewFolder in their tag; each state set below is reset on every
		// call because a recycled cell still shows its previous item.
		View view = convertView;
		ViewFolder viewFolder;


		if(convertView == null){
			view = inflater.inflate(R.layout.layer_grid_item,null);
			viewFolder = new ViewFolder();
			viewFolder.rootLayout =  (FrameLayout)view.findViewById(R.id.layerGridItemRoot);
			viewFolder.icon = (ImageView)view.findViewById(R.id.itemDrawIcon);
			viewFolder.item_name = (TextView)view.findViewById(R.id.item_name);
			viewFolder.secret = (ImageView)view.findViewById(R.id.secret);
			viewFolder.iconRootLayout = view.findViewById(R.id.item_root);
			viewFolder.iconRootLayout2 = view.findViewById(R.id.item_root2);
			viewFolder.icon_layout = (FrameLayout)view.findViewById(R.id.imageicon);
			viewFolder.itemCheckBox = (ImageView)view.findViewById(R.id.itemCheckBox);
			view.setTag(viewFolder);
		}else{
			viewFolder = (ViewFolder)view.getTag();
		}
		IItem item = (IItem)getItem(position);
		// Undoes dimming that a previous bind of this cell may have applied.
		viewFolder.icon.setAlpha(255);
		viewFolder.item_name.setTextColor(mContext.getResources().getColor(R.color.main_ui_item_name_text));
		viewFolder.item_name.setVisibility(View.VISIBLE);

		// Cell width and icon box follow the sizes computed in notifyDataSetChanged.
		ViewGroup.LayoutParams lp = viewFolder.iconRootLayout.getLayoutParams();
		lp.width = mColumnSize;
		viewFolder.iconRootLayout.setLayoutParams(lp);

		lp = viewFolder.icon_layout.getLayoutParams();
		lp.width = mIconSize;
		lp.height = mIconSize;
		viewFolder.icon_layout.setLayoutParams(lp);

		// Undoes the hiding of a placeholder that may have used this cell before.
		viewFolder.rootLayout.setVisibility(View.VISIBLE);

		if(item==null){
			return view;
		}
		if(item instanceof App){
			App dummy = (App)item;
			// placeholder entries are kept in the grid but not shown
			if(dummy.getId()==-2){
				viewFolder.rootLayout.setVisibility(View.INVISIBLE);
				return view;
			}
		}

		// In edit mode the App being dragged loses its checkbox and label; every other cell gets
		// the shaking animation, reusing one already attached, and a visible checkbox.
		if(mEditMode){
			if(item instanceof App&&mDragPosition==position){
				viewFolder.itemCheckBox.setVisibility(View.GONE);
				viewFolder.item_name.setVisibility(View.INVISIBLE);
			}else{
				Animation vibeAnime = viewFolder.iconRootLayout2.getAnimation();
				if(vibeAnime==null){
					vibeAnime = AnimationUtils.loadAnimation(mContext,
							R.anim.item_vibe_anim);
				}
				viewFolder.iconRootLayout2.startAnimation(vibeAnime);
				viewFolder.itemCheckBox.setVisibility(View.VISIBLE);
			}
		}else{
			// Outside edit mode the animation is detached and the checkbox hidden.
			Animation vibeAnime = viewFolder.iconRootLayout2.getAnimation();
			if(vibeAnime!=null){
				viewFolder.iconRootLayout2.setAnimation(null);
			}
			viewFolder.itemCheckBox.setVisibility(View.GONE);
		}


		// Dims the touched cell or the drag source, but only while the source is a Layers item;
		// getItem(-1) is null, so nothing dims when no drag is active.
		if((mTouchPosition==position||mDragFromPosition==position)&&getItem(mDragFromPosition) instanceof Layers){
			viewFolder.icon.setAlpha(120);
			viewFolder.item_name.setTextColor(Color.parseColor("#99000000"));
		}
		// Draws the drop-target border on a Layers cell that a drag from another position is over.
		if(item instanceof Layers&&mDragPosition==position&&mDragPosition!=mDragFromPosition){
			viewFolder.rootLayout.setBackgroundResource(R.drawable.task_bord_shap);
		}else{
			viewFolder.rootLayout.setBackgroundDrawable(null);
		}

		viewFolder.itemCheckBox.setSelected(item.isSelect());

		AsyncTask<Object,Integer,Bitmap> task = tasks.get(item.getUID());

		// Set before LoadIconTask is built, since the task copies this field and later compares it
		// with the cell's current item to detect a rebind.
		viewFolder.item = item;

		// Cleared so a recycled cell does not show the previous item's icon or name while a load
		// is pending.
		viewFolder.icon.setImageDrawable(null);
		viewFolder.item_name.setText("");
		if(item instanceof Layers){
			Layers layer = (Layers)item;
			viewFolder.secret.setVisibility(layer.isSecret()?View.VISIBLE:View.INVISIBLE);

			// A background load of the same item holds no lock: if it ends between this check and
			// the new task, that task finds the icon made and only shows it.
			synchronized(item){
				Bitmap icon = layer.getIcon();
				if(icon==null){
					if(task!=null){
						task.cancel(false);
					}
					// A placeholder chosen by the layer's image type shows until the task's
					// onPostExecute sets the built icon.
					viewFolder.icon.setImageResource(Constants.IMAGETYPEARRAY[layer.getImage_type()]);

					task = new LoadIconTask(viewFolder);
					tasks.put(item.getUID(), task);
					task.execute();
				}else{
					viewFolder.icon.setImageBitmap(((Layers)item).getIcon());
				}
			}
			viewFolder.item_name.setText(((Layers)item).getLayer_name());
		}else{
			viewFolder.secret.setVisibility(View.INVISIBLE);
			App app = (App)item;
			// These two package names get fixed drawables and their stored name, with no
			// background load.
			if(app.getPackage_name().equals("zaldenix.android.app.appsboxplus.bookmark")){
				viewFolder.icon.setImageResource(R.drawable.bookmark);
				viewFolder.item_name.setText(app.getName());
			}else if(app.getPackage_name().equals("zaldenix.android.app.appsboxplus.address")){
				viewFolder.icon.setImageResource(R.drawable.address);
				viewFolder.item_name.setText(app.getName());
			}else{
				synchronized(item){
					Bitmap icon = app.getIcon();
					String name = app.getAppName();
					// A missing icon or a missing label each start a load; whichever one is
					// already present is shown at once.
					if(icon==null||name==null){
						if(task!=null){
							task.cancel(false);
						}
						viewFolder.icon.setImageResource(R.drawable.load_icon);
						task = new LoadIconTask(viewFolder);
						tasks.put(item.getUID(), task);
						task.execute();
					}
					if(icon!=null){
						viewFolder.icon.setImageBitmap(app.getIcon());
					}
					if(name!=null){
						viewFolder.item_name.setText(name);
					}
				}
			}
		}


		return view;
	}

	/**
	 * Copies the values first, then cancels each with cancel(false), which does not interrupt a
	 * running doInBackground; the map is emptied afterwards.
	 */
	public void clearTask(){
		List<AsyncTask<Object,Integer,Bitmap>> task_list = new ArrayList<AsyncTask<Object,Integer,Bitmap>>(tasks.values());
		for(AsyncTask<Object,Integer, Bitmap> task:task_list){
			task.cancel(false);
		}
		tasks.clear();
	}

	/**
	 * Keeps the ViewFolder and the item bound to it at creation; doInBackground stores the loaded
	 * icon and label on the item itself, so later binds find them cached.
	 */
	private class LoadIconTask extends AsyncTask<Object,Integer,Bitmap>{
		ViewFolder viewFolder;
		IItem item;

		public LoadIconTask(ViewFolder viewFolder){
			super();
			this.viewFolder = viewFolder;
			item = viewFolder.item;
		}
		@Override
		protected Bitmap doInBackground(Object... arg0) {
			// No item lock is held while loading, so getView never waits for it on the UI thread.
			Bitmap b = null;
			if(isCancelled())return null;
			if(item instanceof Layers){
				Layers layer = (Layers)item;
				// createIcon stores the built icon on the layer, which is then read back as the
				// result.
				Layers.createIcon(mContext, mDb,layer, mBoxWidgetFragment.getAppList(),new Canvas(),mIconMaxSize,mSmallIconSize,mIconDpi);
				b=layer.getIcon();
			}else{
				App app = (App)item;
				b=app.getIcon();
				if(b==null){
					b=app.getIconBitmap(mContext,mSmallIconSize,mIconDpi);
				}
				// The label is loaded from the resolve info only when none is set yet.
				if(app.getAppName() == null){
					app.setAppName(app.getResolveInfo().loadLabel(packageManager).toString());
				}
			}

			return b;
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			if(isCancelled())return;
			synchronized(item){
				// The cell may have been rebound to another item during the load; the result is
				// drawn only if it still shows this item.
				if(viewFolder.item==item){
					viewFolder.icon.setImageBitmap(b);
					if(item instanceof App){
						viewFolder.item_name.setText(item.getName());
					}
				}
			}
		}
	}

	/**
	 * View holder kept in each cell's tag; item is the item last bound to the cell, which
	 * LoadIconTask checks before drawing.
	 */
	public class ViewFolder{
		FrameLayout rootLayout;
		ImageView icon;
		ImageView secret;
		TextView item_name;
		View iconRootLayout;
		View iconRootLayout2;
		FrameLayout icon_layout;
		ImageView itemCheckBox;
		IItem item;
	}


}
