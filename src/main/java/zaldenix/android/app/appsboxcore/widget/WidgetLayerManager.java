/*
 * Shows one layer's apps in a widget folder grid and lets the user reorder them by dragging or
 * delete them by dropping on a trash area. setDragMode starts a drag: it renders the app icon into
 * a bitmap, swaps the app for a placeholder in the layer's app list and floats the bitmap in its
 * own window. Each move repositions that window, shifts the placeholder under the finger and
 * auto-scrolls near the grid edges. Up or cancel puts the app in the placeholder's slot, saves a
 * changed order and handles trash drops. initLayer must run before any drag or touch call.
 */
package zaldenix.android.app.appsboxcore.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.IItem;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.BaseLayerManager;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.folderselect.SelectWidgetFolderActivity;
import zaldenix.android.app.appsboxcore.view.SortableListViewLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives touch events through the root layout's intercept and touch listeners, which initLayer
 * registers on this object.
 */
public class WidgetLayerManager extends BaseLayerManager implements
		SortableListViewLayout.OnSortableInterceptTouchListener,
		SortableListViewLayout.OnSortableTouchListener {
	private BoxWidgetFragment mBoxWidgetFragment;
	/**
	 * When true, apps of an uninstalled package stay in the layer with their resolve info and icon
	 * cleared; when false they are removed from the layer's list.
	 */
	private boolean mUninstallFlag;
	private Point mFirstPoint;
	private View mTrashLayout;
	/**
	 * Screen rectangle of the trash area, captured at drag start; trashRectFlag records whether
	 * the highlight is shown, so the background only changes on entering or leaving that area.
	 */
	private Rect mTrashRect;
	private boolean trashRectFlag;
	private ImageView mTrashOverImage;
	private boolean mEditMode;
	private View mEditModeActionLayout;
	/**
	 * Holds the last down event, then each drag move; startDrag anchors the floating icon to it
	 * and the scroll runnables replay it.
	 */
	private MotionEvent mActionDownEvent;
	/**
	 * Single floating container for the drag icon, created once and reused across drags.
	 */
	private FrameLayout mDragView;
	private WindowManager mWm;
	/**
	 * Added to the raw pointer coordinates to get the floating window's top-left corner.
	 */
	private int mDragViewFirstPositionOffsetX;
	private int mDragViewFirstPositionOffsetY;
	private IItem mDragItem;
	/**
	 * Grid bounds plus the top and bottom bands, each mLayerHeight tall, where hovering starts
	 * auto-scrolling; all are recomputed at each drag start.
	 */
	private Rect mGridRect;
	private Rect mGridBottomScrollRect;
	private Rect mGridTopScrollRect;
	/**
	 * Set while the matching scroll runnable keeps reposting itself; cleared by stopScroll.
	 */
	private boolean isGridPrevScrollLoop;
	private boolean isGridNextScrollLoop;
	/**
	 * True from the floating view's first add until stopDrag removes it; duringDrag and stopDrag
	 * do nothing while it is false.
	 */
	private boolean mDragging;
	private WindowManager.LayoutParams mParams;
	/**
	 * Current index of the placeholder in the layer's app list during a drag;
	 * mGridAppDragFirstPosition is the app's starting index, used as a fallback target and to
	 * detect whether the order changed.
	 */
	private int mGridAppDragPosition = -1;
	private int mGridAppDragFirstPosition;

	public WidgetLayerManager(BoxWidgetFragment boxWidgetFragment,
			Bundle savedInstanceState, boolean uninstallFlag) {
		super(boxWidgetFragment);
		mBoxWidgetFragment = boxWidgetFragment;
		Intent intent = mBoxWidgetFragment.getActivity().getIntent();
		mUninstallFlag = uninstallFlag;
		// If the base constructor left no current layer, the id comes from the intent's layer_id
		// extra. When the database has no such layer, the activity is finished, the folder picker
		// is started for the same widget id, reloadWidget is called with -1, and construction
		// returns with mCurLayer still null.
		if (mCurLayer == null) {
			int id = intent.getIntExtra("layer_id", -1);
			mCurLayer = mDb.getLayers(id);
			if (mCurLayer == null) {
				getActivity().finish();
				int widget_id = intent.getIntExtra("widget_id", -1);
				Intent reSelectIntent = new Intent(getActivity(),
						SelectWidgetFolderActivity.class);
				reSelectIntent
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
				boxWidgetFragment.startActivity(reSelectIntent);
				CommonUtil.reloadWidget(getActivity(), -1);
				return;
			}
		}
		// Apps are loaded only once; a list already attached to the layer is kept.
		ArrayList<App> app_list = mCurLayer.getApp_list();
		if (app_list == null) {
			app_list = mDb.getApps(mCurLayer, mBoxWidgetFragment.getAppList(),
					mUninstallFlag);
			mCurLayer.setApp_list(app_list);
		}
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void saveInstanceState(Bundle outState) {
	}

	@Override
	public synchronized void initLayer(Bundle savedInstanceState) {
		// These views are read by every grid and drag method below, so this must run before any of
		// them.
		mRootLayout = mBoxWidgetFragment.getExplorerLayoutRoot();
		mLayerRootLayout = mBoxWidgetFragment.getRootLayerLayout();
		mBothScrollView = mBoxWidgetFragment.getLayersView();
		mLayerGrid = mBoxWidgetFragment.getLayerGridView();
		mEditModeActionLayout = mBoxWidgetFragment.getDragModeActionLayout();
		mTrashLayout = mBoxWidgetFragment.getTrashLayout();
		mTrashOverImage = (ImageView) mTrashLayout
				.findViewById(R.id.trash_over_image);
		// Registering for both callbacks lets a drag take events away from child views during
		// interception and also handle events the root receives itself.
		mRootLayout.setOnInterceptTouchListener(this);
		mRootLayout.setOnTouchListener(this);
		// Binds the adapter for the current layer.
		click(mCurLayer);
	}

	public boolean checkCurLayerExist() {
		// On false mCurLayer is null, and it must not be used until a layer is set again.
		mCurLayer = mDb.getLayers(mCurLayer.getId());
		return mCurLayer != null;
	}

	public void reloadGrid() {
		// Unlike click, this always re-queries the apps, so database changes show even when a list
		// is already attached.
		ArrayList<App> app_list = mDb.getApps(mCurLayer,
				mBoxWidgetFragment.getAppList(), mUninstallFlag);
		mCurLayer.setApp_list(app_list);
		ItemAdapter itemAdapter = (ItemAdapter) mLayerGrid.getAdapter();
		if (itemAdapter != null) {
			itemAdapter.changeLayer(mCurLayer);
		}
	}

	public void setUninstallFlag(boolean uninstallFlag) {
		mUninstallFlag = uninstallFlag;
	}

	@Override
	public synchronized void finish() {
		// The null checks allow finish before initLayer has run or before an adapter is set.
		if (mLayerGrid != null) {
			ItemAdapter itemAdapter = (ItemAdapter) mLayerGrid.getAdapter();
			if (itemAdapter != null) {
				itemAdapter.clearTask();
			}
		}
	}

	@Override
	protected void click(Layers clayer) {
		mCurLayer = clayer;
		ArrayList<App> app_list = mCurLayer.getApp_list();
		if (app_list == null) {
			app_list = mDb.getApps(mCurLayer, mBoxWidgetFragment.getAppList(),
					mUninstallFlag);
			mCurLayer.setApp_list(app_list);
		}
		ItemAdapter itemAdapter = (ItemAdapter) mLayerGrid.getAdapter();
		// A new adapter restores edit mode if it was on; an existing adapter instead leaves edit
		// mode before switching layers.
		if (itemAdapter == null) {
			itemAdapter = new ItemAdapter(mBoxWidgetFragment, mCurLayer);
			if (mEditMode) {
				mEditModeActionLayout.setVisibility(View.VISIBLE);
				itemAdapter.restoreDragMode();
			}
		} else {
			if (mEditMode) {
				mEditMode = false;
				mEditModeActionLayout.setVisibility(View.INVISIBLE);
				itemAdapter.changeDragMode(mEditMode);
			}
			itemAdapter.changeLayer(mCurLayer);
		}
		mLayerGrid.setAdapter(itemAdapter);
	}

	public void reloadApp(String packageName) {
		// Ends any drag first, since the list is about to change under it; stopDrag returns at
		// once when no drag is active.
		stopDrag(mActionDownEvent);
		List<App> app_list = mBoxWidgetFragment.getAppList();
		Iterator<App> iterator = app_list.iterator();
		// Iterator removal drops every entry of the package without a
		// ConcurrentModificationException.
		while (iterator.hasNext()) {
			App app = iterator.next();
			if (app.getPackage_name().equals(packageName)) {
				iterator.remove();
			}
		}
		CommonUtil.getLauncherAppList(getActivity(), packageName, app_list);
		ItemAdapter itemAdapter = (ItemAdapter) mLayerGrid.getAdapter();
		if (itemAdapter != null) {
			itemAdapter.notifyDataSetChanged();
		}
	}

	public void unInstallApp(String packageName) {
		List<App> all_app_list = mBoxWidgetFragment.getAppList();
		List<App> app_list = new ArrayList<App>();
		// Matches are gathered first and removed afterwards in one removeAll, so the list is not
		// changed while it is being iterated; each match gets id -1.
		for (App app : all_app_list) {
			if (app.getPackage_name().equals(packageName)) {
				app_list.add(app);
				app.setId(-1);
			}
		}
		all_app_list.removeAll(app_list);
		// Records whether the current layer lost an entry, so the grid is only refreshed in that
		// case.
		boolean flag = false;
		List<App> cur_app_list = mCurLayer.getApp_list();
		for (App app : app_list) {
			if (mUninstallFlag) {
				app.getCommonData().setResolveInfo(null);
				app.setIcon(null);
			} else {
				if (cur_app_list.remove(app)) {
					flag = true;
				}
			}
		}
		ItemAdapter itemAdapter = (ItemAdapter) mLayerGrid.getAdapter();
		if (itemAdapter != null) {
			if (flag) {
				itemAdapter.notifyDataSetChanged();
			}
		}
		// The widget for this layer is reloaded in either mode.
		CommonUtil.reloadWidget(getActivity(), mCurLayer.getId());
	}

	@Override
	public void updateGridAdapter() {
		mCurLayer.setIcon(null);
		ItemAdapter itemAdapter = (ItemAdapter) mLayerGrid.getAdapter();
		if (itemAdapter != null) {
			itemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Resets the pressed cell's icon to full opacity and its name to the normal colour, then
	 * starts the drag. startDrag uses the down event already stored by onInterceptTouchEvent as
	 * the starting point.
	 */
	public void setDragMode(IItem item, View view, int position) {
		ItemAdapter itemAdapter = (ItemAdapter) mLayerGrid.getAdapter();
		ItemAdapter.ViewFolder viewFolder = (ItemAdapter.ViewFolder) view
				.getTag();
		viewFolder.icon.setAlpha(255);
		viewFolder.item_name.setTextColor(getResources().getColor(
				R.color.main_ui_item_name_text));
		startDragFromGrid(item, view, position);
		itemAdapter.setDragFromPosition(position);
		itemAdapter.notifyDataSetChanged();
	}

	/**
	 * Cached so the same WindowManager adds, updates and removes the floating view.
	 */
	private WindowManager getWM() {
		if (mWm == null) {
			mWm = getActivity().getWindowManager();
		}
		return mWm;
	}

	/**
	 * Built once and reused. The flags keep the floating icon from taking focus or touches, so all
	 * events still reach the activity below. x and y are overwritten on each move, and width and
	 * height are set per drag in startDrag.
	 */
	private WindowManager.LayoutParams getDragViewWindowParams() {
		if (mParams == null) {
			mParams = new WindowManager.LayoutParams();
			mParams.gravity = Gravity.TOP | Gravity.LEFT;
			mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			mParams.format = PixelFormat.TRANSLUCENT;
			mParams.windowAnimations = 0;
			mParams.x = 0;
			mParams.y = 0;
		}
		return mParams;
	}

	/**
	 * Puts bitmap into the floating container's only ImageView, creating the container and image
	 * view on first use; otherwise the old drawable is cleared before the new bitmap is set.
	 */
	private void getDragItem(Bitmap bitmap) {
		ImageView imageView;
		if (mDragView == null) {
			mDragView = new FrameLayout(getActivity());
			FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			imageViewParams.gravity = Gravity.CENTER;
			imageView = new ImageView(getActivity());
			mDragView.addView(imageView, imageViewParams);
		} else {
			imageView = (ImageView) mDragView.getChildAt(0);
			imageView.setImageDrawable(null);
		}
		imageView.setImageBitmap(bitmap);
	}

	private void moveDragItem(int x, int y) {
		// The first call of a drag, made while mDragging is still false, adds the view to the
		// window and plays the start animation; later calls only move it.
		getDragViewWindowParams().x = mDragViewFirstPositionOffsetX + x;
		getDragViewWindowParams().y = mDragViewFirstPositionOffsetY + y;
		if (!mDragging) {
			getWM().addView(mDragView, getDragViewWindowParams());
			ImageView imageView = (ImageView) mDragView.getChildAt(0);
			Animation dragStartAnim = AnimationUtils.loadAnimation(
					getActivity(), R.anim.drag_start_anim);
			imageView.startAnimation(dragStartAnim);
		} else {
			getWM().updateViewLayout(mDragView, getDragViewWindowParams());
		}
	}

	private void storeMotionEvent(MotionEvent event) {
		// A copy, because the dispatched event is recycled after dispatch.
		mActionDownEvent = MotionEvent.obtain(event);
	}

	/**
	 * Hides the cell's checkbox, stops its icon animation, renders the app icon into a square
	 * bitmap, computes where the floating copy starts, and replaces the app with the placeholder
	 * before starting the drag.
	 */
	private void startDragFromGrid(IItem item, View view, int position) {
		ItemAdapter.ViewFolder viewFolder = (ItemAdapter.ViewFolder) view
				.getTag();
		viewFolder.itemCheckBox.setVisibility(View.GONE);
		viewFolder.iconRootLayout.setAnimation(null);
		// The bitmap side is the larger of the system app icon size and, from Honeycomb on, the
		// launcher's large icon size.
		float iconDimension = getResources().getDimension(
				android.R.dimen.app_icon_size);
		int launcherIconSize = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			launcherIconSize = CommonUtil.launcherLargeIconSize(getActivity());
		}
		if (launcherIconSize > iconDimension) {
			iconDimension = launcherIconSize;
		}
		int iconSize = (int) iconDimension;
		Canvas canvas = new Canvas();
		App app = (App) item;
		Bitmap icon;
		// Two package names use bundled drawables; any other app uses its icon, loaded at iconSize
		// first if it is not yet set.
		if (app.getPackage_name().equals(
				"zaldenix.android.app.appsboxplus.bookmark")) {
			icon = BitmapFactory.decodeResource(getResources(),
					R.drawable.bookmark);
		} else if (app.getPackage_name().equals(
				"zaldenix.android.app.appsboxplus.address")) {
			icon = BitmapFactory.decodeResource(getResources(),
					R.drawable.address);
		} else {
			icon = app.getIcon();
			if (icon == null) {
				app.getIconBitmap(getActivity(), iconSize, mIconDpi);
				icon = app.getIcon();
			}
		}
		// The icon is scaled to fill the whole iconSize square.
		Bitmap itemBitmap = Bitmap.createBitmap(iconSize, iconSize,
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(itemBitmap);
		Drawable iconDrawable = new BitmapDrawable(getResources(), icon);
		iconDrawable.setBounds(0, 0, iconSize, iconSize);
		iconDrawable.draw(canvas);

		Rect rect = new Rect();
		viewFolder.icon.getGlobalVisibleRect(rect);
		// Centres the bitmap over the on-screen icon: iconSize 72 over a 48-wide icon at left 100
		// gives 100 - 12 = 88.
		mDragViewFirstPositionOffsetX = rect.left
				- ((iconSize - viewFolder.icon.getWidth()) / 2);
		mDragViewFirstPositionOffsetY = rect.top
				- ((iconSize - viewFolder.icon.getHeight()) / 2);

		// The placeholder takes the app's slot, so the grid keeps a gap where the app will land;
		// dragging B in [A,B,C] leaves [A,placeholder,C], with both stored positions at 1.
		if (item instanceof App) {
			List<App> app_list = mCurLayer.getApp_list();
			int item_position = app_list.indexOf(item);
			mGridAppDragFirstPosition = item_position;
			mGridAppDragPosition = item_position;
			app_list.remove(item_position);
			app_list.add(item_position, mDragDummyApp);
		}
		startDrag(item, viewFolder.iconRootLayout, itemBitmap);
	}

	private boolean startDrag(IItem item, View view, Bitmap itemBitmap) {
		// Screen rectangles are captured once here, so later moves are tested against where the
		// grid and trash were at drag start.
		mGridRect = getViewRect(mLayerGrid);
		mGridBottomScrollRect = new Rect(mGridRect.left, mGridRect.bottom
				- mLayerHeight, mGridRect.right, mGridRect.bottom);
		mGridTopScrollRect = new Rect(mGridRect.left, mGridRect.top,
				mGridRect.right, mGridRect.top + mLayerHeight);
		mTrashRect = getViewRect(mTrashLayout);
		mDragItem = item;

		// The floating window is 20% larger than the bitmap; taking off half of the extra size
		// keeps the enlarged window centred.
		int offsetX = (int) ((itemBitmap.getWidth() * 0.2f) / 2);
		int offsetY = (int) ((itemBitmap.getHeight() * 0.2f) / 2);
		mFirstPoint = new Point((int) mActionDownEvent.getRawX(),
				(int) mActionDownEvent.getRawY());
		// Subtracting the down point makes the offset relative to the finger. With offset 88,
		// bitmap 72 (shift 7) and down rawX 130, the offset becomes -49, so the window starts at x
		// 81 and reaches 101 when rawX is 150.
		mDragViewFirstPositionOffsetX = mDragViewFirstPositionOffsetX
				+ (int) (-offsetX - mActionDownEvent.getRawX());
		mDragViewFirstPositionOffsetY = mDragViewFirstPositionOffsetY
				+ (int) (-offsetY - mActionDownEvent.getRawY());

		getDragViewWindowParams().width = (int) (itemBitmap.getWidth() * (1.0f + 0.2f));
		getDragViewWindowParams().height = (int) (itemBitmap.getHeight() * (1.0f + 0.2f));
		getDragItem(itemBitmap);
		moveDragItem((int) mActionDownEvent.getRawX(),
				(int) mActionDownEvent.getRawY());
		// Set only after the first moveDragItem, so that call adds the view instead of updating
		// it.
		mDragging = true;
		mTrashLayout.setVisibility(View.VISIBLE);
		Animation dragModeAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.drag_mode_actionbar_open_enter);
		mTrashLayout.startAnimation(dragModeAnim);
		// Runs one move step at once, so the placeholder and trash state match the start point.
		return duringDrag(mActionDownEvent);
	}

	/**
	 * Stores the event, moves the floating icon, then finds the target slot, starts or stops edge
	 * auto-scrolling, moves the placeholder and updates the trash highlight. It returns false only
	 * when no drag is active.
	 */
	private boolean duringDrag(MotionEvent event) {
		if (!mDragging) {
			return false;
		}
		storeMotionEvent(event);
		moveDragItem((int) mActionDownEvent.getRawX(),
				(int) mActionDownEvent.getRawY());
		int rx = (int) event.getRawX();
		int ry = (int) event.getRawY();
		// Target slot for an app: over an app cell, that cell. Over a cell holding another kind of
		// item, or outside the grid, the starting slot. Inside the grid but over no cell, the last
		// index of the list.
		int gridAppPositionFrom = -1;
		((ItemAdapter) mLayerGrid.getAdapter()).setDragPosition(-1);
		if (mGridRect.contains(rx, ry)) {
			// pointToPosition takes grid-relative coordinates, so the grid's screen origin is
			// subtracted.
			int itemPosition = mLayerGrid.pointToPosition(rx - mGridRect.left,
					ry - mGridRect.top);
			IItem item = null;
			if (itemPosition != AdapterView.INVALID_POSITION) {
				item = (IItem) mLayerGrid.getItemAtPosition(itemPosition);
			}
			if (mDragItem instanceof App) {
				if (itemPosition != AdapterView.INVALID_POSITION) {
					if (item instanceof App) {
						gridAppPositionFrom = itemPosition;
					}
				} else {
					gridAppPositionFrom = mCurLayer.getApp_list().size() - 1;
				}
			}
			// Hovering a band starts its loop once, after 500 ms. The loop flag prevents a repost
			// on every move, and leaving both bands stops any scroll.
			if (mGridBottomScrollRect.contains(rx, ry)) {
				if (!isGridNextScrollLoop) {
					stopScroll();
					isGridNextScrollLoop = true;
					mHandler.postDelayed(GridNextScroll, 500);
				}
			} else if (mGridTopScrollRect.contains(rx, ry)) {
				if (!isGridPrevScrollLoop) {
					stopScroll();
					isGridPrevScrollLoop = true;
					mHandler.postDelayed(GridPrevScroll, 500);
				}
			} else {
				stopScroll();
			}
		} else {
			stopScroll();
		}
		if (mDragItem instanceof App) {
			if (gridAppPositionFrom == -1) {
				gridAppPositionFrom = mGridAppDragFirstPosition;
			}
			synchronized (this) {
				// The placeholder moves only when the slot changes. In [A,P,C,D] with P at 1 and
				// target 3, removal gives [A,C,D] and insertion at 3 gives [A,C,D,P]. Removing
				// before inserting keeps the list size, so the last-index target stays valid.
				if (mGridAppDragPosition != gridAppPositionFrom) {
					List<App> app_list = mCurLayer.getApp_list();
					app_list.remove(mGridAppDragPosition);
					app_list.add(gridAppPositionFrom, mDragDummyApp);
					ItemAdapter adapter = (ItemAdapter) mLayerGrid.getAdapter();
					adapter.notifyDataSetChanged();
					mGridAppDragPosition = gridAppPositionFrom;
				}
			}
		}
		// The highlight is only toggled on entering or leaving the trash area.
		if (mTrashRect.contains((int) event.getRawX(), (int) event.getRawY())) {
			if (!trashRectFlag) {
				mTrashOverImage.setBackgroundColor(Color.parseColor("#66ee0000"));
				trashRectFlag = true;
			}
		} else if (trashRectFlag) {
			mTrashOverImage.setBackgroundColor(Color.parseColor("#00000000"));
			trashRectFlag = false;
		}
		return true;
	}

	/**
	 * Ends a drag: stops scrolling, removes the floating view, clears the adapter's drag markers,
	 * puts the app back in the placeholder's slot, and deletes it when dropped on the trash.
	 * Returns false if no drag is active.
	 */
	private boolean stopDrag(MotionEvent event) {
		if (!mDragging) {
			return false;
		}
		stopScroll();
		ImageView imageView = (ImageView) mDragView.getChildAt(0);
		imageView.setAnimation(null);
		ItemAdapter itemAdapter = (ItemAdapter) mLayerGrid.getAdapter();
		itemAdapter.setDragFromPosition(-1);
		itemAdapter.setTouchPosition(-1);
		itemAdapter.setDragPosition(-1);
		getWM().removeView(mDragView);
		mDragging = false;
		// The app replaces the placeholder wherever it now sits. The new order is saved, and the
		// reload broadcast and widget refresh are sent, only when that slot differs from the
		// starting one.
		if (mDragItem instanceof App) {
			synchronized (this) {
				List<App> app_list = mCurLayer.getApp_list();
				app_list.remove(mGridAppDragPosition);
				app_list.add(mGridAppDragPosition, (App) mDragItem);
				ItemAdapter adapter = (ItemAdapter) mLayerGrid.getAdapter();
				adapter.notifyDataSetChanged();
				if (mGridAppDragPosition != mGridAppDragFirstPosition) {
					mDb.sortAppList(app_list);
					Intent intent = new Intent(getActivity().getPackageName()
							+ ".ACTION_RELOAD");
					intent.putExtra("layer_id", mCurLayer.getId());
					getActivity().sendBroadcast(intent);
					CommonUtil.reloadWidget(getActivity(), mCurLayer.getId());
				}
			}
		}
		// Checked against the final event's position after the app is back in the list, so the
		// deletion runs on the list with the app restored.
		if (mTrashRect.contains((int) event.getRawX(), (int) event.getRawY())) {
			if (mDragItem instanceof App) {
				deleteApp((App) mDragItem);
				Intent intent = new Intent(getActivity().getPackageName()
						+ ".ACTION_RELOAD");
				intent.putExtra("layer_id", mCurLayer.getId());
				getActivity().sendBroadcast(intent);
				CommonUtil.reloadWidget(getActivity(), mCurLayer.getId());
			}
		} else {
			itemAdapter.notifyDataSetChanged();
		}
		// The trash is hidden right away; the close animation's end listener only clears the
		// animation from the view.
		mTrashLayout.setVisibility(View.INVISIBLE);
		Animation trashCloseAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.trash_close);
		trashCloseAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTrashLayout.setAnimation(null);
			}
		});
		mTrashLayout.startAnimation(trashCloseAnim);
		return true;
	}

	/**
	 * Scrolls the grid up by one row height, and repeats every 600 ms while its flag is set. At
	 * the top (first visible position 0) it scrolls only the hidden part of the first child: top
	 * -30 with mLayerHeight 100 gives 30, top -150 gives 100, and top 0 or more gives no scroll,
	 * though the loop keeps running.
	 */
	private Runnable GridPrevScroll = new Runnable() {
		@Override
		public void run() {
			int scrollDistance = mLayerHeight;
			int firstVisiblePosition = mLayerGrid.getFirstVisiblePosition();
			if (firstVisiblePosition == 0) {
				View firstVisibleChild = getChildByIndex(firstVisiblePosition);
				if (firstVisibleChild != null) {
					if (firstVisibleChild.getTop() < 0) {
						scrollDistance = (-firstVisibleChild.getTop()) >= mLayerHeight ? mLayerHeight
								: -firstVisibleChild.getTop();
					} else {
						scrollDistance = 0;
					}
				}
			}
			if (scrollDistance != 0) {
				mLayerGrid.smoothScrollBy(-scrollDistance, 200);
				// Replays the last move, so the placeholder follows the content that scrolled
				// under the finger.
				duringDrag(mActionDownEvent);
			}
			if (isGridPrevScrollLoop) {
				mHandler.postDelayed(GridPrevScroll, 600);
			}
		}
	};

	/**
	 * Mirrors GridPrevScroll downward. When the last item is visible, it scrolls only the part of
	 * that item below the grid: bottom 1050 in a 1000-tall grid gives 50, and nothing once the
	 * item fits.
	 */
	private Runnable GridNextScroll = new Runnable() {
		@Override
		public void run() {
			int scrollDistance = mLayerHeight;
			int lastVisiblePosition = mLayerGrid.getLastVisiblePosition();
			if (lastVisiblePosition == mLayerGrid.getAdapter().getCount() - 1) {
				View lastVisibleChild = getChildByIndex(lastVisiblePosition);
				if (lastVisibleChild != null) {
					if (lastVisibleChild.getBottom() > mLayerGrid.getHeight()) {
						scrollDistance = (lastVisibleChild.getBottom() - mLayerGrid
								.getHeight()) >= mLayerHeight ? mLayerHeight
								: lastVisibleChild.getBottom()
										- mLayerGrid.getHeight();
					} else {
						scrollDistance = 0;
					}
				}
			}
			if (scrollDistance != 0) {
				mLayerGrid.smoothScrollBy(scrollDistance, 200);
				duringDrag(mActionDownEvent);
			}
			if (isGridNextScrollLoop) {
				mHandler.postDelayed(GridNextScroll, 600);
			}
		}
	};

	/**
	 * Converts an adapter position to a child index, because the grid only holds views for visible
	 * positions; the result is null when that position is not shown.
	 */
	private View getChildByIndex(int index) {
		return mLayerGrid.getChildAt(index - mLayerGrid.getFirstVisiblePosition());
	}

    /**
     * Bounds of the visible part of view, as used for all drag hit tests.
     */
    private Rect getViewRect(View view) {
    	Rect rect = new Rect();
    	view.getGlobalVisibleRect(rect);
        return rect;
    }
    
	/**
	 * Every down event is copied for a possible drag start and never intercepted. Moves and ends
	 * are intercepted only while a drag runs, which keeps them from child views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			storeMotionEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (duringDrag(event)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			if (stopDrag(event)) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Handles moves and ends the same way for events the root receives itself; down events are not
	 * stored here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (duringDrag(event)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			if (stopDrag(event)) {
				return true;
			}
			break;
		}
		return false;
	}
	
	private synchronized void changeDragItemPosition() {
		if (mDragItem instanceof App) {
			int gridAppPositionFrom = -1;
			int itemPosition = mLayerGrid.pointToPosition(
					(int) mActionDownEvent.getX() - mGridRect.left,
					(int) mActionDownEvent.getX() - mGridRect.top);
			IItem item = null;
			if (itemPosition != AdapterView.INVALID_POSITION) {
				item = (IItem) mLayerGrid.getItemAtPosition(itemPosition);
				if (item instanceof App) {
					gridAppPositionFrom = itemPosition;
				}
			} else {
				gridAppPositionFrom = mCurLayer.getApp_list().size() - 1;
			}
			if (gridAppPositionFrom == -1) {
				gridAppPositionFrom = mGridAppDragFirstPosition;
			}
			if (mGridAppDragPosition != gridAppPositionFrom) {
				List<App> app_list = mCurLayer.getApp_list();
				app_list.remove(mGridAppDragPosition);
				app_list.add(gridAppPositionFrom, mDragDummyApp);
				ItemAdapter adapter = (ItemAdapter) mLayerGrid.getAdapter();
				adapter.notifyDataSetChanged();
				mGridAppDragPosition = gridAppPositionFrom;
			}
		}
	}
	

	/**
	 * Removes pending runs of both scroll loops and clears their flags, so a runnable that is
	 * already running does not repost itself.
	 */
	private void stopScroll() {
		mHandler.removeCallbacks(GridPrevScroll);
		mHandler.removeCallbacks(GridNextScroll);
		isGridNextScrollLoop = false;
		isGridPrevScrollLoop = false;
	}
}
