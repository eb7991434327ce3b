/*
 * Runs the main folder browser: a tree of Layers drawn as rows in a scrolling explorer column,
 * next to a grid of the current folder's subfolders and apps. Navigation goes through click and
 * clickLayer, which switch the grid adapter's folder, rebuild the path bar and extend a doubly
 * linked history that the prev/next buttons walk and that saveInstanceState flattens to layer ids.
 * Edit mode selects grid items for bulk delete or cut. Cut items and drag drops are moved by
 * restarting loader 0: its PasteLoader runs pasteItem on a worker thread, which waits on this
 * object for confirmation dialogs, and onLoadFinished then rewires the tree and explorer rows on
 * the UI thread. Touch events from the root layout drive a floating drag bitmap, edge auto-scroll
 * runnables and a delayed folder-open runnable.
 */
package zaldenix.android.app.appsboxcore.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.IItem;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.bean.LinkedClass;
import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.BaseLayerManager;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.Constants;
import zaldenix.android.app.appsboxcore.common.ToastUtil;
import zaldenix.android.app.appsboxcore.main.dialog.CreateFolderDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.ErrorDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.PasteConfirmDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.PasteProgressDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.SecretConfirmDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.StealthProgressDialogFragment;
import zaldenix.android.app.appsboxcore.view.SortableListViewLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class MainLayerManager extends BaseLayerManager implements
		SortableListViewLayout.OnSortableInterceptTouchListener,
		SortableListViewLayout.OnSortableTouchListener,
		LoaderManager.LoaderCallbacks<List<IItem>> {

	/**
	 * Bundle keys for the history chain, the drag-action folder, the explorer scroll offsets and
	 * the grid position. The scroll keys are written only when the scroll view exists, and the
	 * grid offset only when the grid has a first child.
	 */
	public static final String SAVE_BUNDLE_CUR_HISTORY = "cur_history";
	public static final String SAVE_BUNDLE_HISTORY_ARRAY = "history_array";
	public static final String SAVE_BUNDLE_DRAG_ACTION_LAYER_ID = "drag_action_layer_id";
	public static final String SAVE_BUNDLE_SCROLLVIEW_POSITION_X = "scrollviwe_position_x";
	public static final String SAVE_BUNDLE_SCROLLVIEW_POSITION_Y = "scrollviwe_position_y";
	public static final String SAVE_BUNDLE_GRID_INDEX = "grid_index";
	public static final String SAVE_BUNDLE_GRID_POSITION_Y = "grid_position_y";

	/**
	 * Popup of actions for the item being dragged or long-pressed. getDragActionPopUp rebuilds it,
	 * and it is dismissed once a drag moves far enough, scrolls, opens a folder or drops somewhere
	 * that starts a move.
	 */
	private PopupWindow mDragActionPopUpWindow;
	/**
	 * Head and current node of the navigation history. clickLayer replaces the current node's next
	 * link, so any forward nodes are dropped when a new folder is opened.
	 */
	private LinkedClass<Layers> mRootHistory;
	private LinkedClass<Layers> mCurHistory;
	private View mNextButton;
	private View mPrevButton;
	/**
	 * True while the grid shows selection checkboxes and the edit action bar. click clears it when
	 * switching to another folder with an existing adapter.
	 */
	private boolean mEditMode;
	/**
	 * True while the paste bar is shown after a cut. The paste button then moves mCutItemList into
	 * whatever folder is current.
	 */
	private boolean mPasteMode;
	private BoxMainFragment mBoxMainFragment;
	private boolean isShortcut;
	/**
	 * Answer written by pasteConfirmDialogResult and read by the waiting pasteItem thread. 1
	 * removes the offending item from the list handed to onLoadFinished, -1 makes pasteItem return
	 * null, and any other value leaves the list as it is.
	 */
	private int mPasteConfirmResult;
	/**
	 * Pixel width and side margin of the arrow images between path bar buttons, read once from
	 * dimension resources.
	 */
	private int mPathArrowWidth;
	private int mPathArrowMargin;
	private View mPasteLayout;
	/**
	 * Items taken by the cut action, or the single item of a drag drop. pasteItem works on a copy
	 * and treats the first item's parent as the source folder.
	 */
	private List<IItem> mCutItemList;
	private boolean mUninstallFlag;
	private View mMultiDeleteButton;
	/**
	 * Target folder of the running move. The paste button, the drop targets in stopDrag and
	 * onLoadFinished all read it.
	 */
	private Layers mPasteLayer;
	private View mEditModeActionLayout;
	/**
	 * Set from the confirm dialog's "apply to all" check. While true, pasteItem drops later
	 * failing items without asking again.
	 */
	private boolean mPasteAllApplyCheck;
	/**
	 * Set true when pasteItem starts and cleared by pasteCancel. The paste loop checks it before
	 * each item and before the database move.
	 */
	private boolean mPasteFlag;
	private ViewGroup mPathLayout;

	private View mMultiCutButton;
	private View mTrashLayout;
	private ImageView mTrashOverImage;
	/**
	 * Grid adapter position of the folder cell highlighted as a drop target, or -1 when none is
	 * highlighted. Grid positions list subfolders first, so a folder's position equals its index
	 * in the current folder's layer list.
	 */
	private int mGridDragPosition = -1;
	/**
	 * Grid position where the drag began. Dropping back on it starts no move.
	 */
	private int mGridDragFirstPosition;
	/**
	 * Index in the current app list where the drag placeholder app sits, or -1 before any app
	 * drag.
	 */
	private int mGridAppDragPosition = -1;
	private int mGridAppDragFirstPosition;
	/**
	 * Offsets added to the raw touch coordinates to place the floating drag window. startDrag
	 * turns them from absolute icon positions into deltas relative to the touch point.
	 */
	private int mDragViewFirstPositionOffsetX;
	private int mDragViewFirstPositionOffsetY;
	private boolean mDragging;

	/**
	 * Chooses the starting folder. After recreation it uses saved state, first dismissing paste
	 * dialogs left from before. Otherwise it uses the launching intent's path extra. It falls back
	 * to the root, seeds a one-node history when restore built none, and loads the current
	 * folder's apps from the database if they are not cached yet.
	 */
	public MainLayerManager(BoxMainFragment boxMainFragment,
			Bundle savedInstanceState, boolean secretFlag,boolean uninstallFlag) {
		super(boxMainFragment);
		mBoxMainFragment = boxMainFragment;
		mPathArrowWidth = boxMainFragment.getResources().getDimensionPixelSize(
				R.dimen.path_arrow_width);
		mPathArrowMargin = boxMainFragment.getResources()
				.getDimensionPixelSize(R.dimen.path_arrow_margin);
		mSecretFlag = secretFlag;
		mUninstallFlag = uninstallFlag;
		// Must run before the restore and shortcut lookups, which resolve saved ids and walk
		// mRootLayer's children.
		setRootLayer();
		if (savedInstanceState != null) {
			PasteConfirmDialogFragment.dismissDialog(getActivity());
			PasteProgressDialogFragment.dismissDialog(getActivity());
			restoreInstanceState(savedInstanceState);
		} else {
			Intent intent = boxMainFragment.getActivity().getIntent();
			selectShortcutLayer(intent, false);
		}

		if (mCurLayer == null) {
			mCurLayer = mRootLayer;
		}
		if (mRootHistory == null) {
			mRootHistory = mCurHistory = new LinkedClass<Layers>();
			mCurHistory.setObj(mCurLayer);
		}
		ArrayList<App> app_list = mCurLayer.getApp_list();
		if (app_list == null) {
			app_list = mDb
					.getApps(mCurLayer, mBoxMainFragment.getAppList(),mUninstallFlag);
			mCurLayer.setApp_list(app_list);
		}
	}

	/**
	 * Rebuilds the open flags, then the current layer, then the history chain node by node from
	 * the saved id array, then the drag-action folder. A "new_path" intent extra that resolves
	 * overrides the restored current folder and sets isShortcut, so initLayer skips restoring
	 * scroll positions.
	 */
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {

		int id;
		int[] array;
		array = savedInstanceState.getIntArray("layer_open_flag_array");
		if (array != null) {
			restoreLayerOpen(array);
		}

		id = savedInstanceState.getInt("cur_layer_id", 0);
		mCurLayer = restoreCurLayer(id);

		array = savedInstanceState.getIntArray(SAVE_BUNDLE_HISTORY_ARRAY);
		id = savedInstanceState.getInt(SAVE_BUNDLE_CUR_HISTORY, 0);
		LinkedClass<Layers> tmp_cur_history = new LinkedClass<Layers>();
		// Makes the first id the head of the chain. Each later id is linked after the previous
		// node in both directions, so prev and next walk the same order as saveHistory wrote it.
		for (int i = 0, length = array.length; i < length; i++) {

			int layerId = array[i];
			Layers layer = restoreCurLayer(layerId);
			// An id that no longer resolves becomes a placeholder layer with id -1, so the chain
			// keeps its length and the current-node index still lines up.
			if (layer == null) {
				layer = new Layers();
				layer.setId(-1);
			}
			if (mRootHistory == null) {
				tmp_cur_history = new LinkedClass<Layers>();
				mRootHistory = tmp_cur_history;
				tmp_cur_history.setObj(layer);
			} else {
				LinkedClass<Layers> tmp_history = new LinkedClass<Layers>();
				tmp_history.setObj(layer);
				tmp_cur_history.setNext(tmp_history);
				tmp_history.setPrev(tmp_cur_history);
				tmp_cur_history = tmp_history;
			}
			// If the saved current id occurs several times in the history, the last matching node
			// becomes current.
			if (id == layerId) {
				mCurHistory = tmp_cur_history;
			}
		}

		id = savedInstanceState.getInt(SAVE_BUNDLE_DRAG_ACTION_LAYER_ID, -1);
		if (id != -1) {
			mDragActionItem = restoreCurLayer(id);
		}
		String shortcutPath = mBoxMainFragment.getActivity().getIntent()
				.getStringExtra("new_path");
		if (shortcutPath != null) {
			StringTokenizer pathToken = new StringTokenizer(shortcutPath, "/");
			if (pathToken.hasMoreTokens()) {
				// select=false makes getShortcutLayer mark every ancestor on the matched path as
				// open, so the target row is visible once the explorer is built.
				Layers shortcut_layer = getShortcutLayer(
						mRootLayer.getLayer_list(), pathToken, false);
				if (shortcut_layer == null) {
					ToastUtil.showToast(getActivity(),
							R.string.shortcut_err);
				} else {
					mCurLayer = shortcut_layer;
					isShortcut = true;
				}
			}
		}
	}

	/**
	 * Stores open flags, current layer, history and scroll state as plain ints. The current
	 * history node is stored by its layer id, not by its position, and restoreInstanceState
	 * matches it back by id.
	 */
	@Override
	public void saveInstanceState(Bundle outState) {
		outState.putIntArray("layer_open_flag_array", saveLayerOpen());
		outState.putInt("cur_layer_id", mCurLayer.getId());
		Layers dragActionLayer = getDragActionLayer();
		if (dragActionLayer != null) {
			outState.putInt(SAVE_BUNDLE_DRAG_ACTION_LAYER_ID,
					dragActionLayer.getId());
		}
		outState.putIntArray(SAVE_BUNDLE_HISTORY_ARRAY, saveHistory());
		outState.putInt(SAVE_BUNDLE_CUR_HISTORY, mCurHistory.getObj().getId());

		if (mBothScrollView != null) {
			outState.putInt(SAVE_BUNDLE_SCROLLVIEW_POSITION_X,
					mBothScrollView.getScrollX());
			outState.putInt(SAVE_BUNDLE_SCROLLVIEW_POSITION_Y,
					mBothScrollView.getScrollY());
		}

		if (mLayerGrid != null) {
			outState.putInt(SAVE_BUNDLE_GRID_INDEX,
					mLayerGrid.getFirstVisiblePosition());
			if (mLayerGrid.getChildAt(0) != null) {
				outState.putInt(SAVE_BUNDLE_GRID_POSITION_Y, mLayerGrid
						.getChildAt(0).getTop());
			}
		}
	}

	/**
	 * Walks next links from the head and copies each node's layer id into an int array,
	 * root-first. An unresolved placeholder saves as -1.
	 */
	private int[] saveHistory() {

		LinkedClass<Layers> rootHistory = mRootHistory;
		List<Integer> history_list = new ArrayList<Integer>();
		for (LinkedClass<Layers> tmpHistory = rootHistory; tmpHistory != null; tmpHistory = tmpHistory
				.getNext()) {
			history_list.add(Integer.valueOf(tmpHistory.getObj().getId()));
		}

		int[] history_array = new int[history_list.size()];
		for (int i = 0; i < history_list.size(); i++) {
			history_array[i] = history_list.get(i).intValue();
		}
		return history_array;
	}

	/**
	 * Binds the fragment's views, wires every button, builds the explorer rows from the root, and
	 * selects the current folder through click. It then restores scroll offsets unless the folder
	 * came from a shortcut, and calls initLoader(0) so a paste loader still alive across
	 * recreation reconnects to this manager's callbacks.
	 */
	@Override
	public synchronized void initLayer(Bundle savedInstanceState) {
		mRootLayout = mBoxMainFragment.getExplorerLayoutRoot();

		mLayerRootLayout = mBoxMainFragment.getRootLayerLayout();
		mBothScrollView = mBoxMainFragment.getLayersView();
		mLayerGrid = mBoxMainFragment.getLayerGridView();
		mEditModeActionLayout = mBoxMainFragment.getDragModeActionLayout();
		mPathLayout = mBoxMainFragment.getPathLayout();

		mNextButton = mBoxMainFragment.getNextButton();
		mPrevButton = mBoxMainFragment.getPrevButton();
		final View sortButton = mBoxMainFragment.getSortButton();

		final View allSelectButton = mEditModeActionLayout
				.findViewById(R.id.itemAllSelectButtonLayout);
		mMultiDeleteButton = mEditModeActionLayout
				.findViewById(R.id.itemDeleteButtonLayout);
		mMultiCutButton = mEditModeActionLayout.findViewById(R.id.itemCutButtonLayout);
		final View editModeCompButton = mEditModeActionLayout
				.findViewById(R.id.itemEditCompButtonLayout);
		mPasteLayout = mBoxMainFragment.getPasteLayout();

		final View pasteButton = mPasteLayout.findViewById(R.id.pasteButtonLayout);
		final View pasteCancelButton = mPasteLayout.findViewById(R.id.pasteCancelButtonLayout);

		mTrashLayout = mBoxMainFragment.getTrashLayout();
		mTrashOverImage = (ImageView) mTrashLayout.findViewById(R.id.trash_over_image);

		// Asks the grid adapter to mark every item in the current folder as selected.
		allSelectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
				ia.allItemSelect();
			}
		});

		mMultiDeleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteItem();
			}
		});
		mMultiCutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setPasteMode();
			}
		});
		editModeCompButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				endEditMode();
			}
		});
		// Pasting into the folder the items were cut from is refused at once, judged from the
		// first cut item's parent. Otherwise restartLoader(0) replaces any earlier paste loader,
		// setData hands it this manager, and forceLoad runs pasteItem on a background thread.
		pasteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPasteLayer = mCurLayer;
				Layers cut_layer = mCutItemList.get(0).getParent_layer();
				if(cut_layer == mPasteLayer){
					ErrorDialogFragment.showDialog(getActivity(), mBoxMainFragment.getString(R.string.error_title),mBoxMainFragment.getString(R.string.move_err2));
				}else{
				PasteProgressDialogFragment.showDialog(mBoxMainFragment,
						mBoxMainFragment.getString(R.string.move_to_folder,
								mCurLayer.getLayer_name()),
						mCutItemList.size());
				LoaderManager loaderManager = mBoxMainFragment
						.getLoaderManager();
				Loader<List<IItem>> loader = loaderManager.restartLoader(0,
						null, MainLayerManager.this);
				PasteLoader pasteLoader = (PasteLoader) loader;
				pasteLoader.setData(MainLayerManager.this);
				pasteLoader.forceLoad();
				}

			}
		});
		pasteCancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				endPasteMode();
			}
		});
		// Builds a fresh drop-down list of sort orders under the sort button every time it is
		// tapped.
		sortButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				final PopupWindow sortPopup = new PopupWindow(getActivity());
				sortPopup.setWidth(LayoutParams.WRAP_CONTENT);
				sortPopup.setHeight(LayoutParams.WRAP_CONTENT);

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View view = inflater.inflate(R.layout.sort_list, null);
				ListView sortList = (ListView) view.findViewById(R.id.sort_list);
				sortList.setDivider(getResources().getDrawable(
						R.drawable.menu_mizo));
				sortList.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View itemView, int position, long id) {
						sortPopup.dismiss();
						// The list position is used directly as the order type. The cached list is
						// then brought to the database order in place by swapping each app into
						// slot i; an app that only the database has is inserted there.
						mCurLayer.setOrder_type(position);
						ArrayList<App> app_list = mDb.getApps(mCurLayer,
								mBoxMainFragment.getAppList(),mUninstallFlag);
						ArrayList<App> cur_app_list = mCurLayer.getApp_list();

						// Example: cached [B, A, C] and database order [A, C, B]. At i=0, A is
						// swapped from 1 into 0, giving [A, B, C]. At i=1, C is swapped from 2,
						// giving [A, C, B]. At i=2, B stays. Cached apps the database no longer
						// returns end up after the last database index.
						for (int i = 0; i < app_list.size(); i++) {
							App new_app = app_list.get(i);
							int index = cur_app_list.indexOf(new_app);
							if (index == -1) {// 追加
								cur_app_list.add(i, new_app);
							} else {
								Collections.swap(cur_app_list, i, index);
							}
						}
						// The adapter is pointed at the same folder again so it redraws in the new
						// order. The cleared icon makes the folder thumbnail regenerate, and the
						// widget for this folder is reloaded.
						ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
						ia.changeLayer(mCurLayer);
						mCurLayer.setIcon(null);
						CommonUtil.reloadWidget(getActivity(), mCurLayer.getId());

					}
				});
				
				String[] order_string_array = getResources().getStringArray(R.array.order_array);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
						R.layout.simple_spinner_dropdown_item, order_string_array);
				
				sortList.setAdapter(adapter);
				sortPopup.setContentView(view);
				sortPopup.setFocusable(true);
				sortPopup.setTouchable(true);
				sortPopup.setOutsideTouchable(true);
				sortPopup.setBackgroundDrawable(new ColorDrawable(
						getResources().getColor(R.color.menu_background)));
				sortPopup.showAsDropDown(v, 0, 1);
			}
		});
		mNextButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				nextClickLayer();
			}
		});
		mPrevButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				prevClickLayer();
			}
		});

		// The root layout hands both intercepted and direct touch events to this manager. The drag
		// is driven from there even while the finger is over the grid or the explorer.
		mRootLayout.setOnInterceptTouchListener(this);
		mRootLayout.setOnTouchListener(this);

		// Prev and next start enabled only when the restored history node has a neighbour on that
		// side.
		if (mCurHistory.getPrev() == null) {
			mPrevButton.setEnabled(false);
		}
		if (mCurHistory.getNext() == null) {
			mNextButton.setEnabled(false);
		}
		// The root is forced open and its row subtree is created before click runs, because click
		// selects mCurLayer's row view.
		mRootLayer.setOpen(true);
		ArrayList<Layers> tmp_list = new ArrayList<Layers>();
		tmp_list.add(mRootLayer);
		setLayersOnly(tmp_list);

		ViewGroup viewGroup = (ViewGroup) mRootLayer.getView();

		mLayerWidthView = new View(getActivity());
		viewGroup.addView(mLayerWidthView, 0);
		
		click(mCurLayer);
		// Scroll offsets come from saved state after recreation, otherwise from values kept by the
		// fragment. They are posted so scrollTo runs after the rebuilt rows have been laid out.
		if (!isShortcut) {
			final int scrollX;
			if (savedInstanceState != null) {
				scrollX = savedInstanceState.getInt(SAVE_BUNDLE_SCROLLVIEW_POSITION_X, 0);
			} else {
				scrollX = mBoxMainFragment.getScrollX();
			}
			final int scrollY;
			if (savedInstanceState != null) {
				scrollY = savedInstanceState
						.getInt(SAVE_BUNDLE_SCROLLVIEW_POSITION_Y, 0);
			} else {
				scrollY = mBoxMainFragment.getScrollY();
			}
			mBothScrollView.post(new Runnable() {
				@Override
				public void run() {
					mBothScrollView.scrollTo(scrollX, scrollY);
				}
			});
		}
		if (!isShortcut) {
			final int index;
			if (savedInstanceState != null) {
				index = savedInstanceState.getInt(SAVE_BUNDLE_GRID_INDEX, 0);
			} else {
				index = mBoxMainFragment.getGridIndex();
			}
			final int gridPositionY;
			if (savedInstanceState != null) {
				gridPositionY = savedInstanceState.getInt(
						SAVE_BUNDLE_GRID_POSITION_Y, 0);
			} else {
				gridPositionY =  mBoxMainFragment.getGridPositionY();
			}
			// setSelection puts the saved first visible item at the top. Scrolling by the negated
			// saved top offset then re-hides the part that was scrolled off. Example: a saved top
			// of -40 scrolls the grid by 40 pixels.
			mLayerGrid.setSelection(index);
			mLayerGrid.smoothScrollBy(-gridPositionY, 0);
		}
		// One-shot flag: it only suppresses restoring scroll positions for this pass.
		isShortcut = false;
		// The stealth progress dialog is otherwise dismissed only at the end of a delete
		// animation, so one left over from before recreation is cleared here.
		StealthProgressDialogFragment.dismissDialog(getActivity());
		mBoxMainFragment.getLoaderManager().initLoader(0, null, this);
	}

	public void setUninstallFlag(boolean uninstallFlag) {
		mUninstallFlag = uninstallFlag;
	}

	/**
	 * Stops the grid adapter's pending tasks before base teardown. Nothing is torn down when
	 * initLayer never bound the grid.
	 */
	@Override
	public synchronized void finish() {
		if (mLayerGrid != null) {
			final ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
			if(ia != null){
				ia.clearTask();
			}
			super.finish();
		}
	}

	/**
	 * The "path" extra is a slash-separated list of folder names starting below the root. Example:
	 * "Games/Puzzle" looks for Games among the root's children, then Puzzle inside it. With select
	 * true and views built, collapsed ancestors are opened and clickLayer navigates, adding
	 * history. Otherwise the match is only recorded for initLayer. A path of only slashes yields
	 * no tokens and selects the root.
	 */
	public void selectShortcutLayer(Intent intent, boolean select) {
		String shortcutPath = intent.getStringExtra("path");
		if (shortcutPath != null) {
			StringTokenizer pathToken = new StringTokenizer(shortcutPath, "/");
			if (pathToken.hasMoreTokens()) {
				Layers shortcut_layer = getShortcutLayer(
						mRootLayer.getLayer_list(), pathToken, select);
				if (shortcut_layer == null) {
					ToastUtil.showToast(getActivity(),
							R.string.shortcut_err);
				} else {
					if (select && shortcut_layer.getView() != null) {
						Layers p_l = shortcut_layer.getParent_layer();
						// Climbs parents until it reaches a layer whose id is -1, opening any that
						// are collapsed so the target row becomes visible.
						while (p_l.getId() != -1) {
							if (!p_l.isOpen()) {
								layerOpen(p_l);
							}
							p_l = p_l.getParent_layer();
						}
						clickLayer(shortcut_layer);
						return;
					}
					mCurLayer = shortcut_layer;
					isShortcut = true;
				}
			}else{
				if(select && mRootLayer.getView() != null){
					clickLayer(mRootLayer);
				}else{
					mCurLayer=mRootLayer;
				}
			}
		}
	}

	/**
	 * Consumes one name token per level and matches names exactly. The first sibling with that
	 * name is committed: if the rest of the path fails under it, null is returned without trying
	 * other siblings of the same name. With select false, each ancestor on a successful path is
	 * set open but the returned target is not. Example: for A/B/C it returns C and opens A and B.
	 */
	protected Layers getShortcutLayer(List<Layers> list,
			StringTokenizer pathToken, boolean select) {
		if (pathToken.hasMoreTokens()) {
			String path = pathToken.nextToken();
			Iterator<Layers> iterator = list.iterator();
			while (iterator.hasNext()) {
				Layers matchedLayer = iterator.next();
				if (matchedLayer.getLayer_name().equals(path)) {
					if (pathToken.hasMoreTokens()) {
						List<Layers> child_list = matchedLayer.getLayer_list();
						Layers layers = getShortcutLayer(child_list, pathToken,
								select);
						if (layers != null && !select) {
							matchedLayer.setOpen(true);
							return layers;
						} else {
							return layers;
						}
					} else {
						return matchedLayer;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Every explorer row built through the base class gets a long-click listener that starts a
	 * drag of that folder.
	 */
	@Override
	protected View setLayer(Layers layers) {
		View view = super.setLayer(layers);
		view.setOnLongClickListener(onLayerLongClickListener);
		return view;
	}

	/**
	 * Applies the folder edit dialog's result to mDragActionItem. An icon change updates the row
	 * image and the database. An unchanged name only refreshes the grid and widget. A rename
	 * re-sorts the siblings with ItemComparator. If the folder's index changes, its row subtree is
	 * removed and inserted again before the row that now follows it.
	 */
	public void editLayer(final String folder_name, final int iconType) {

		final Layers layer = (Layers) mDragActionItem;
		View view = layer.getView();
		Layers parent_layer = layer.getParent_layer();
		if (iconType != layer.getImage_type()) {
			layer.setImage_type(iconType);
			layer.setIcon(null);
			ImageView iv = (ImageView) view.findViewById(R.id.folder_image);
			iv.setImageResource(Constants.IMAGETYPEARRAY[iconType]);
			mDb.updateLayerImageType(layer, iconType);
		}
		if (folder_name.equals(layer.getLayer_name())) {
			if (mCurLayer == parent_layer) {
				ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
				ia.notifyDataSetChanged();
			}
			CommonUtil.reloadWidget(getActivity(), layer.getId());
		} else {

			layer.setLayer_name(folder_name);

			TextView name = (TextView) view.findViewById(R.id.textView1);
			name.setText(folder_name);
			mDb.updateLayerName(folder_name, layer);
			ArrayList<Layers> list = parent_layer.getLayer_list();
			int prev_index = list.indexOf(layer);
			Collections.sort(list, ItemComparator);
			int new_index = list.indexOf(layer);
			if (prev_index != new_index) {
				mLayerRootLayout.removeView(view);
				// Removes the descendants' rows from the flat container but leaves each layer's
				// view reference set, so setLayersView can place the subtree again.
				deleteView(layer.getLayer_list(), false, false);

				ArrayList<Layers> top_list = new ArrayList<Layers>();
				top_list.add(layer);

				// When the folder is now the last sibling, its subtree must go before the first
				// row after its parent's whole subtree. The loop climbs until an ancestor that is
				// not last among its siblings and takes that ancestor's next sibling's row.
				// Example: X last under P, P last under Q, Q followed by R gives R's row.
				if (new_index == list.size() - 1) {
					View prev_view = null;
					for (Layers p_layer = layer; p_layer != mRootLayer;) {
						Layers pp_layer = p_layer.getParent_layer();
						ArrayList<Layers> tmp_list = pp_layer.getLayer_list();
						if (tmp_list.indexOf(p_layer) != tmp_list.size() - 1) {
							prev_view = tmp_list.get(
									tmp_list.indexOf(p_layer) + 1).getView();
							break;
						}
						p_layer = pp_layer;
					}
					if (prev_view == null) {// 一番下
						setLayersView(top_list, -1, -1);
					} else {
						new_index = mLayerRootLayout.indexOfChild(prev_view);
						setLayersView(top_list, new_index, -1);
					}
				} else {
					// Otherwise the subtree goes directly before the row of the sibling that now
					// follows it.
					new_index = mLayerRootLayout.indexOfChild(list.get(
							new_index + 1).getView());
					setLayersView(top_list, new_index, -1);
				}

			}
			if (mCurLayer == parent_layer) {
				ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
				ia.notifyDataSetChanged();
			}
			// The path bar is rebuilt because its buttons show folder names. setScroll is posted
			// so it runs after the re-inserted rows have been laid out.
			setFolderPathLayout(mCurLayer);
			if (mCurLayer == layer) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						setScroll(layer);
					}
				});
			}
			CommonUtil.reloadWidget(getActivity(), layer.getId());
		}
	}

	/**
	 * Runs on the loader's worker thread while holding this object's monitor. Each folder is
	 * rejected if it is the root, the target itself, an ancestor of the target, already in the
	 * target, or clashes by name. Each app is rejected if it is already in the target or already
	 * present there. Accepted items are moved in one database call and both folders' widgets are
	 * reloaded. The returned list goes to onLoadFinished. A cancel or an abort answer returns
	 * null.
	 */
	public List<IItem> pasteItem() {
		synchronized (this) {
			mPasteFlag = true;
			// A copy, so removals by the iterator below never change mCutItemList.
			List<IItem> item_list = new ArrayList<IItem>(mCutItemList);
			FragmentManager fm = mBoxMainFragment.getFragmentManager();
			PasteProgressDialogFragment dialog = (PasteProgressDialogFragment) fm
					.findFragmentByTag(PasteProgressDialogFragment.class
							.getName());
			mPasteAllApplyCheck = false;
			List<Layers> layer_list = new ArrayList<Layers>();
			List<App> app_list = new ArrayList<App>();
			if (item_list.size() != 0) {
				// All cut items share one source folder: edit mode selects within the current
				// folder, and drag drops carry a single item.
				Layers cut_layer = item_list.get(0).getParent_layer();
				int count = 0;
				for (Iterator<IItem> iterator = item_list.iterator(); iterator
						.hasNext();) {
					// pasteCancel may clear mPasteFlag between items from another thread, which
					// stops the loop before the next item is taken.
					if (mPasteFlag) {
						String err_msg = null;
						IItem item = iterator.next();
						dialog.progressUpdate(item.getName(), count);
						if (item instanceof Layers) {
							Layers layer = (Layers) item;
							if (layer == mRootLayer) {
								err_msg = mBoxMainFragment.getString(R.string.root_folder_err);
							} else if (mPasteLayer == layer) {
								err_msg = mBoxMainFragment.getString(R.string.move_err1);
							} else if (mPasteLayer.getLayer_on() > layer
									.getLayer_on()
									&& checkSubLayer(layer.getLayer_list(),
											mPasteLayer)) {
								err_msg = mBoxMainFragment.getString(R.string.move_err1);
							} else if (mPasteLayer == layer
									.getParent_layer()) {
								err_msg = mBoxMainFragment.getString(R.string.move_err2);
							} else if (checkSameLayerName(layer, mPasteLayer)) {
								err_msg = mBoxMainFragment.getString(R.string.move_err3);
							} else {
								layer_list.add(layer);
							}
						} else {
							App app = (App) item;
							if (mPasteLayer == app.getParent_layer()) {
								err_msg = mBoxMainFragment.getString(R.string.move_err2);
							} else if (checkSameApp(app, mPasteLayer)) {
								err_msg = mBoxMainFragment.getString(R.string.move_err4);
							} else {
								app_list.add(app);
							}
						}
						if (err_msg != null) {
							if (mPasteAllApplyCheck) {
								iterator.remove();
							} else {
								Bitmap icon = null;
								// Two built-in package names get bundled drawables for the dialog.
								// Other apps pass no icon, and folders pass their cached
								// thumbnail.
								if (item instanceof App) {
									App app = (App) item;
									if (app.getPackage_name().equals(
											"zaldenix.android.app.appsboxplus.bookmark")) {
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inPreferredConfig = Bitmap.Config.ARGB_8888;
										options.inPurgeable = true;
										icon = BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.bookmark,
														options);
									} else if (app.getPackage_name().equals(
											"zaldenix.android.app.appsboxplus.address")) {
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inPreferredConfig = Bitmap.Config.ARGB_8888;
										options.inPurgeable = true;
										icon = BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.address,
														options);
									}
								} else {
									icon = item.getIcon();
								}
								PasteConfirmDialogFragment
										.showDialog(
												mBoxMainFragment,
												mBoxMainFragment.getString(R.string.move_to_folder,
														mPasteLayer.getLayer_name()),
												err_msg, icon, item.getName());

								// Blocks until pasteConfirmDialogResult or pasteCancel notifies.
								try {
									wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// A cancel wakes the wait without setting a result. The mPasteFlag
								// checks at the next item, or before the database move, then
								// return null.
								if (mPasteConfirmResult == 1) {
									iterator.remove();
								} else if (mPasteConfirmResult == -1) {
									return null;
								}
							}
						}
						count++;
					} else {
						return null;
					}
				}
				if (mPasteFlag) {
					dialog.progressUpdate("", count);
					// The progress dialog is shown at the final count with an empty name, then
					// every accepted folder and app is reparented to the target id in a single
					// database call.
					mDb.move_item(layer_list, app_list, mPasteLayer.getId());
				} else {
					return null;
				}
				if (item_list.size() != 0) {
					// Loads the source folder's app list if it is not cached, because
					// onLoadFinished removes the moved apps from that list.
					if (app_list.size() != 0) {
						ArrayList<App> tmp_list = cut_layer.getApp_list();
						if (tmp_list == null) {
							tmp_list = mDb
									.getApps(cut_layer,
											mBoxMainFragment.getAppList(),mUninstallFlag);
							cut_layer.setApp_list(tmp_list);
						}
					}
					CommonUtil.reloadWidget(getActivity(), mPasteLayer.getId());
					CommonUtil.reloadWidget(getActivity(), cut_layer.getId());
				}
				return item_list;
			}
			return null;
		}
	}

	/**
	 * The flag is cleared before taking the monitor, so a paste loop that is running and not
	 * waiting still sees it. notify wakes a pasteItem thread blocked on a confirm dialog.
	 * reloadLayer and reloadApp call this as well.
	 */
	public void pasteCancel() {
		mPasteFlag = false;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Called with the confirm dialog's answer. It stores the answer and the apply-to-all choice
	 * under the monitor, then wakes the pasteItem thread blocked in wait().
	 */
	public void pasteConfirmDialogResult(boolean allApplyCheck, int result) {
		synchronized (this) {
			mPasteAllApplyCheck = allApplyCheck;
			mPasteConfirmResult = result;
			notify();
		}

	}

	/**
	 * Steps back one history node through click, not clickLayer, so no new node is added. It then
	 * opens every collapsed ancestor so the row is visible. A node whose layer has no view is
	 * refused with an error dialog and the history position is unchanged.
	 */
	private void prevClickLayer() {
		Layers prev_layer;
		if (mCurHistory.getPrev() != null) {
			if (mCurHistory.getPrev().getObj().getView() == null) {
				ErrorDialogFragment.showDialog(getActivity(), mBoxMainFragment.getString(R.string.error_title),mBoxMainFragment.getString(R.string.history_not_found));
				return;
			}
			mCurHistory = mCurHistory.getPrev();
			prev_layer = mCurHistory.getObj();
			click(prev_layer);
			while (prev_layer != mRootLayer) {
				prev_layer = prev_layer.getParent_layer();
				if (!prev_layer.isOpen()) {
					layerOpen(prev_layer);
				}
			}
			mNextButton.setEnabled(true);

		}
		if (mCurHistory.getPrev() == null) {
			mPrevButton.setEnabled(false);

		}
	}

	/**
	 * Mirrors prevClickLayer one node forward, and enables prev after a successful step.
	 */
	private void nextClickLayer() {
		Layers next_layer;
		if (mCurHistory.getNext() != null) {
			if (mCurHistory.getNext().getObj().getView() == null) {
				ErrorDialogFragment.showDialog(getActivity(), mBoxMainFragment.getString(R.string.error_title),mBoxMainFragment.getString(R.string.history_not_found));
				return;
			}
			mCurHistory = mCurHistory.getNext();
			next_layer = mCurHistory.getObj();
			click(next_layer);
			while (next_layer != mRootLayer) {
				next_layer = next_layer.getParent_layer();
				if (!next_layer.isOpen()) {
					layerOpen(next_layer);
				}
			}
			mPrevButton.setEnabled(true);
		}
		if (mCurHistory.getNext() == null) {
			mNextButton.setEnabled(false);
		}
	}

	/**
	 * Toggles the open state rather than only opening, and shows or hides the child rows to match.
	 * A folder with no subfolders is forced closed and its arrow hidden. Layers with id -1 are
	 * skipped.
	 */
	protected void layerOpen(Layers open_layer) {
		if (open_layer.getId() != -1) {
			ArrayList<Layers> list = open_layer.getLayer_list();
			View view = open_layer.getView();

			ImageButton ib = (ImageButton) view
					.findViewById(R.id.imageButton1);
			if (list == null || list.size() == 0) {
				open_layer.setOpen(false);
				ib.setVisibility(View.INVISIBLE);
			} else {
				open_layer.setOpen(!open_layer.isOpen());
				visibleView(list, (open_layer.isOpen()) ? View.VISIBLE
						: View.GONE);// 階層の表示するかどうか
				ib.setVisibility(View.VISIBLE);
				ib.setImageResource((open_layer.isOpen()) ? R.drawable.layer_allow_open
						: R.drawable.layer_allow_close);
			}
		}
	}

	/**
	 * When the base class accepts the click, a new history node is linked after the current one.
	 * Any forward history is dropped, prev becomes enabled and next disabled.
	 */
	@Override
	public boolean clickLayer(Layers clayer) {
		boolean result = false;
		if (super.clickLayer(clayer)) {
			LinkedClass<Layers> tmp_history = new LinkedClass<Layers>();
			tmp_history.setObj(clayer);
			mCurHistory.setNext(tmp_history);
			tmp_history.setPrev(mCurHistory);
			mCurHistory = tmp_history;
			mPrevButton.setEnabled(true);
			mNextButton.setEnabled(false);
			result = true;
		}
		return result;
	}

	/**
	 * Moves the row selection, loads the folder's apps on first visit, and shows them in the grid.
	 * On the first call after creation there is no adapter yet, so a new one is built and restores
	 * the edit or paste bar from the flags. Later calls reuse the adapter, leave edit mode and
	 * switch its folder. setScroll is posted to run after layout.
	 */
	@Override
	protected void click(Layers clayer) {
		if (mCurLayer != null && mCurLayer.getView() != null) {
			mCurLayer.getView().setSelected(false);
		}
		mCurLayer = clayer;
		mCurLayer.getView().setSelected(true);

		ArrayList<App> app_list = mCurLayer.getApp_list();
		if (app_list == null) {
			app_list = mDb
					.getApps(mCurLayer, mBoxMainFragment.getAppList(),mUninstallFlag);
			mCurLayer.setApp_list(app_list);

		}
		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		if (ia == null) {
			ia = new ItemAdapter(mBoxMainFragment, mCurLayer);
			if (mEditMode) {
				mEditModeActionLayout.setVisibility(View.VISIBLE);
				ia.restoreEditMode();
			} else if (mPasteMode) {
				mPasteLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (ia != null) {
				if (mEditMode) {
					mEditMode = false;
					mEditModeActionLayout.setVisibility(View.INVISIBLE);
					ia.changeEditMode(mEditMode);
				}
				ia.changeLayer(mCurLayer);
			}
		}
		if (mDragActionPopUpWindow != null
				&& mDragActionPopUpWindow.isShowing()) {
			mDragActionPopUpWindow.dismiss();
		}
		mLayerGrid.setAdapter(ia);
		setFolderPathLayout(clayer);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				setScroll(mCurLayer);
			}
		});
	}

	/**
	 * Invalidates the folder with layer_id and, if create_layer_id loads from the database,
	 * inserts that layer as a new child row. The name comparison uses String.compareTo, so
	 * ordering is case-sensitive. Example: with siblings Apps and Tools, Games goes before Tools'
	 * row. A name sorting after all siblings goes after the last row of the last sibling's deepest
	 * last descendant. A first child goes right after the parent's row.
	 */
	public void reloadLayer(int layer_id, int create_layer_id) {
		Layers layer = restoreCurLayer(layer_id);
		if (layer != null) {
			pasteCancel();
			Layers createLayer = mDb.getLayers(create_layer_id);
			if (createLayer != null) {
				createLayer.setParent_layer(layer);
				createLayer.setLayer_on(layer.getLayer_on() + 1);
				View newView = setLayer(createLayer);
				if (layer.isOpen()) {
					newView.setVisibility(View.VISIBLE);
				}
				ArrayList<Layers> old_list = layer.getLayer_list();
				int new_index;

				if (old_list.size() != 0) {
					int i;
					for (i = 0; i < old_list.size(); i++) {
						Layers l = old_list.get(i);
						if (createLayer.getLayer_name().compareTo(
								l.getLayer_name()) < 0) {
							new_index = mLayerRootLayout.indexOfChild(l
									.getView());
							mLayerRootLayout.addView(newView, new_index);
							old_list.add(i, createLayer);
							break;
						}
					}
					if (i == old_list.size()) {
						Layers prevLayer = old_list.get(old_list.size() - 1);
						ArrayList<Layers> tmpList = prevLayer.getLayer_list();
						while (tmpList != null && tmpList.size() != 0) {
							prevLayer = tmpList.get(tmpList.size() - 1);
							tmpList = prevLayer.getLayer_list();
						}
						new_index = mLayerRootLayout.indexOfChild(prevLayer
								.getView());
						mLayerRootLayout.addView(newView, new_index + 1);
						old_list.add(i, createLayer);
					}
				} else {
					new_index = mLayerRootLayout.indexOfChild(layer.getView());
					mLayerRootLayout.addView(newView, new_index + 1);
					old_list.add(0, createLayer);
				}
				visibleView(old_list, (layer.isOpen()) ? View.VISIBLE
						: View.GONE);// 階層の表示するかどうか
				View view = layer.getView();
				ImageButton ib = (ImageButton) view
						.findViewById(R.id.imageButton1);
				ib.setVisibility(View.VISIBLE);
				ib.setImageResource((layer.isOpen()) ? R.drawable.layer_allow_open
						: R.drawable.layer_allow_close);
			}
			// Clears the cached app list and thumbnail so the folder reloads from the database.
			// click re-runs if this folder is on screen.
			layer.setApp_list(null);
			layer.setIcon(null);
			if (layer == mCurLayer) {
				click(layer);
			}
			if (mDragActionPopUpWindow != null
					&& mDragActionPopUpWindow.isShowing()) {
				mDragActionPopUpWindow.dismiss();
			}
			if (mPasteMode) {
				endPasteMode();
			}
			ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
			if (ia != null) {
				ia.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ends any paste or drag, then replaces every entry for the package in the shared app list
	 * with fresh launcher entries. Every folder the database lists as holding the package drops
	 * its cached apps and thumbnail, and the current folder is clicked again so the grid reloads.
	 */
	public void reloadApp(String packageName) {
		pasteCancel();
		stopDrag(mActionDownEvent);
		List<App> app_list = mBoxMainFragment.getAppList();

		for (Iterator<App> iterator = app_list.iterator(); iterator.hasNext();) {
			App app = iterator.next();
			if (app.getPackage_name().equals(packageName)) {
				iterator.remove();
			}
		}
		CommonUtil.getLauncherAppList(getActivity(), packageName, app_list);

		List<Integer> id_list = mDb.getAppInLayerID(packageName, null);
		for (Integer id : id_list) {
			Layers layer = restoreCurLayer(id);
			if (layer != null) {
				layer.setApp_list(null);
				layer.setIcon(null);
				if (layer == mCurLayer) {
					click(layer);
				}
			}
		}
		if (mDragActionPopUpWindow != null
				&& mDragActionPopUpWindow.isShowing()) {
			mDragActionPopUpWindow.dismiss();
		}
		if (mPasteMode) {
			endPasteMode();
		}
		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		if (ia != null) {
			ia.notifyDataSetChanged();
		}

	}

	@Override
	public void updateGridAdapter() {
		mCurLayer.setIcon(null);
		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		if (ia != null) {
			ia.notifyDataSetChanged();
		}
	}

	/**
	 * Bulk-deletes the items selected in edit mode from the current folder: rows and lists in
	 * memory, then the database. The grid cells of the selection are animated out, and only the
	 * last cell's animation carries the listener. Its end leaves edit mode and refreshes the grid
	 * once. With no selected cells on screen, edit mode ends at once.
	 */
	private void deleteItem() {

		List<Layers> layer_list = new ArrayList<Layers>();
		List<App> app_list = new ArrayList<App>();

		List<Layers> cur_layer_list = mCurLayer.getLayer_list();
		List<App> cur_app_list = mCurLayer.getApp_list();

		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		// Collected before the lists change, so the views match the cells still on screen.
		final List<View> deleteAnimationViewList = ia.getSelectView(mLayerGrid);

		for (Iterator<Layers> iterator = cur_layer_list.iterator(); iterator
				.hasNext();) {
			Layers layer = iterator.next();
			if (layer.isSelect()) {
				layer_list.add(layer);
				View view = layer.getView();
				mLayerRootLayout.removeView(view);
				layer.setView(null);
				// Deleted folders lose their own row and every descendant row, and each view
				// reference is cleared.
				deleteView(layer.getLayer_list());
				iterator.remove();
			}
		}

		if (layer_list.size() != 0) {
			if (cur_layer_list.size() == 0) {
				// Called with null when the current folder loses its last subfolder, as
				// deleteLayer and setLayerSecret also do.
				clickLayerOpen(mCurLayer, null);
			}
		}
		for (Iterator<App> iterator = cur_app_list.iterator(); iterator
				.hasNext();) {
			App app = iterator.next();
			if (app.isSelect()) {
				app_list.add(app);
				iterator.remove();
			}
		}
		if (layer_list.size() != 0) {
			mDb.delete_layer(layer_list);
		}
		if (app_list.size() != 0) {
			mDb.delete_app(app_list);
		}
		mCurLayer.setIcon(null);
		// -1 is passed instead of one folder id because several folders may have changed.
		CommonUtil.reloadWidget(getActivity(), -1);
		if (deleteAnimationViewList != null
				&& deleteAnimationViewList.size() > 0) {
			StealthProgressDialogFragment.showDialog(mBoxMainFragment);
			mEditMode = false;
			mEditModeActionLayout
					.setVisibility(View.INVISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.drag_mode_actionbar_close_exit);
			mEditModeActionLayout.startAnimation(anim);
			// One animation object is shared by every cell but the last. The last gets its own
			// instance so only its end runs the cleanup.
			anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.drag_mode_actionbar_close_exit);
			Animation anim_end = AnimationUtils.loadAnimation(getActivity(),
					R.anim.drag_mode_actionbar_close_exit);
			anim_end.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(final Animation animation) {

				}

				public void onAnimationRepeat(final Animation animation) {

				}

				public void onAnimationEnd(final Animation animation) {
					for (View view : deleteAnimationViewList) {
						view.setAnimation(null);
					}
					ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
					ia.changeEditMode(false);
					ia.notifyDataSetChanged();
					StealthProgressDialogFragment
							.dismissDialog(getActivity());
				}
			});
			int i = 0;

			for (View view : deleteAnimationViewList) {
				if (i != deleteAnimationViewList.size() - 1) {
					view.startAnimation(anim);
				} else {
					view.startAnimation(anim_end);
				}
				i++;
			}
		} else {
			endEditMode();
		}
	}

	/**
	 * The root is refused. Deleting the current folder, or a folder that holds it, navigates to the
	 * deleted folder's parent. When the parent is on screen, the grid cell is animated out before
	 * the adapter refreshes.
	 */
	private void deleteLayer(Layers layer) {
		if (layer == mRootLayer) {

			ErrorDialogFragment.showDialog(getActivity(), getActivity().getString(R.string.error_title),getActivity().getString(R.string.root_folder_delete_err));
			return;
		}
		mDb.delete_layer(layer.getId());
		Layers parent_layer = layer.getParent_layer();

		View view = layer.getView();
		final ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		// The grid cell is looked up before the folder leaves its parent's list. It is null when
		// the cell is not on screen, and then the grid is refreshed without animating.
		final View v = ia.getSelectView(layer,mLayerGrid);
		mLayerRootLayout.removeView(view);
		layer.setView(null);
		deleteView(layer.getLayer_list());

		ArrayList<Layers> parent_list = parent_layer.getLayer_list();
		parent_list.remove(layer);
		parent_layer.setIcon(null);
		if (parent_list.size() == 0) {
			clickLayerOpen(parent_layer, null);
		}
		// Climbs from the current folder toward the root. If it meets the deleted folder, the
		// current folder is inside it and the view navigates to the deleted folder's parent.
		Layers cur_layer = mCurLayer;
		while (cur_layer != mRootLayer && cur_layer != layer) {
			cur_layer = cur_layer.getParent_layer();
		}
		if (cur_layer == layer) {
			clickLayer(parent_layer);
		} else if (mCurLayer == parent_layer) {
			Animation anim_end = AnimationUtils.loadAnimation(getActivity(),
					R.anim.drag_mode_actionbar_close_exit);
			anim_end.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(final Animation animation) {

				}

				public void onAnimationRepeat(final Animation animation) {

				}

				public void onAnimationEnd(final Animation animation) {
					v.setAnimation(null);
					ia.notifyDataSetChanged();
					StealthProgressDialogFragment.dismissDialog(getActivity());
				}
			});
			
			if(v!=null){
				StealthProgressDialogFragment.showDialog(mBoxMainFragment);
				v.startAnimation(anim_end);
			}else{
				ia.notifyDataSetChanged();
			}
		}
		CommonUtil.reloadWidget(getActivity(), layer.getId());

	}

	/**
	 * Removes the app from the database and from the current folder's list, assuming it belongs
	 * there. The cell is animated out when visible, otherwise the grid is refreshed at once.
	 */
	protected void deleteAppForAction(App app) {

		mDb.delete_app(app);
		final ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		final View v = ia.getSelectView(app,mLayerGrid);
		ArrayList<App> list = mCurLayer.getApp_list();
		list.remove(app);
		mCurLayer.setIcon(null);

		Animation anim_end = AnimationUtils.loadAnimation(getActivity(),
				R.anim.drag_mode_actionbar_close_exit);
		anim_end.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(final Animation animation) {

			}

			public void onAnimationRepeat(final Animation animation) {

			}

			public void onAnimationEnd(final Animation animation) {
				v.setAnimation(null);
				ia.notifyDataSetChanged();
				StealthProgressDialogFragment.dismissDialog(getActivity());
			}
		});
		if(v != null){
			StealthProgressDialogFragment.showDialog(mBoxMainFragment);
			v.startAnimation(anim_end);
		}else{
			ia.notifyDataSetChanged();
		}
		CommonUtil.reloadWidget(getActivity(), mCurLayer.getId());
	}

	/**
	 * Marks each shared app entry for the uninstalled package with id -1, drops them from the
	 * shared list, then cleans the package out of every folder's cached list.
	 */
	public void unInstallApp(String packageName) {
		List<App> all_app_list = mBoxMainFragment.getAppList();
		List<App> app_list = new ArrayList<App>();
		for (App app : all_app_list) {
			if (app.getPackage_name().equals(packageName)) {
				app_list.add(app);
				app.setId(-1);
			}
		}
		all_app_list.removeAll(app_list);
		deletePackage(mRootLayer, packageName);
		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		if (ia != null) {
			ia.notifyDataSetChanged();
		}
	}

	/**
	 * Recurses over the whole tree but touches only app lists already loaded. Folders not yet
	 * loaded read the database later. With mUninstallFlag set, matching entries stay in the folder
	 * with their resolve info and icon cleared. Otherwise they are removed. A folder that had a
	 * match loses its cached thumbnail.
	 */
	private void deletePackage(Layers layer, String packageName) {
		List<App> app_list = layer.getApp_list();
		ArrayList<Layers> child_list = layer.getLayer_list();
		boolean flag = false;
		if (app_list != null) {

			for (Iterator<App> appIterator = app_list.iterator(); appIterator
					.hasNext();) {
				App app = appIterator.next();
				if (app.getPackage_name().equals(packageName)) {
					if (mUninstallFlag) {
						app.getCommonData().setResolveInfo(null);
						app.setIcon(null);
					} else {
						appIterator.remove();
					}
					flag = true;
				}
			}
		}
		if (flag) {
			layer.setIcon(null);
		}
		if (child_list != null) {
			for (Layers layers : child_list) {
				deletePackage(layers, packageName);
			}
		}
	}

	/**
	 * Explorer rows of every depth are siblings in one flat container, so a subtree's rows must be
	 * removed one by one. With view_remove_flag true, each layer also forgets its view. With it
	 * false, references are kept for re-insertion, and open additionally passes each layer to
	 * clickLayerOpen with false first.
	 */
	private void deleteView(List<Layers> layer_list) {
		deleteView(layer_list, true, false);
	}

	private void deleteView(List<Layers> layer_list, boolean view_remove_flag,
			boolean open) {
		for (Layers layers : layer_list) {
			View v = layers.getView();
			if (view_remove_flag) {
				layers.setView(null);
			} else if (open) {
				clickLayerOpen(layers, false);
			}
			mLayerRootLayout.removeView(v);
			ArrayList<Layers> child_list = layers.getLayer_list();
			if (child_list.size() != 0) {
				deleteView(child_list, view_remove_flag, open);
			}
		}
	}

	/**
	 * Depth-first search that descends only into layers shallower than the target, since deeper
	 * branches cannot contain it. Example: for a target at depth 3, layers at depths 1 and 2 are
	 * expanded and depth-3 layers are only compared.
	 */
	private boolean checkSubLayer(ArrayList<Layers> layer_list,
			Layers targetLayer) {
		for (Layers layers : layer_list) {
			if (layers == targetLayer) {
				return true;
			} else if (layers.getLayer_on() < targetLayer.getLayer_on()) {
				ArrayList<Layers> child_list = layers.getLayer_list();
				if (child_list.size() != 0) {
					boolean result = checkSubLayer(child_list, targetLayer);
					if (result) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Exact, case-sensitive comparison against the target's direct subfolders only.
	 */
	private static boolean checkSameLayerName(Layers layer, Layers moveToLayer) {
		List<Layers> layer_list = moveToLayer.getLayer_list();
		for (Layers l : layer_list) {
			if (l.getLayer_name().equals(layer.getLayer_name())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads and caches the target's apps if needed, then relies on App.equals to find the same app
	 * already there.
	 */
	private boolean checkSameApp(App app, Layers moveToLayer) {
		ArrayList<App> app_list = moveToLayer.getApp_list();
		if (app_list == null) {
			app_list = mDb.getApps(moveToLayer,
					mBoxMainFragment.getAppList(),mUninstallFlag);
			moveToLayer.setApp_list(app_list);
		}
		return app_list.contains(app);
	}

	/**
	 * Sends the launcher install-shortcut broadcast with the intent built by the base class for
	 * this folder.
	 */
	private void createShortcut(Layers layer) {
		Intent intent = createShortcutIntent(layer);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Builds the path bar right to left by inserting each view at index 0, so it shows at most the
	 * current folder and its parent. Example: for Root > Games > Puzzle it shows "Games > Puzzle".
	 * For a child of the root it shows "Root > Child". For the root it shows the root alone. The
	 * rightmost button opens the folder menu, and the other opens its folder.
	 */
	public void setFolderPathLayout(Layers layer) {
		mPathLayout.removeAllViews();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(
				mPathArrowWidth, LayoutParams.MATCH_PARENT);
		arrowLp.leftMargin = arrowLp.rightMargin = mPathArrowMargin;
		int i = 0;
		Layers tmp_layer = layer;
		while (tmp_layer != mRootLayer) {
			Button button = new Button(getActivity());
			button.setText(tmp_layer.getLayer_name());
			button.setBackgroundResource(R.drawable.selector_header_button);
			button.setTextColor(Color.WHITE);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimensionPixelSize(R.dimen.layer_text_size));
			button.setMaxLines(1);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setTag(tmp_layer);
			button.setPadding(0, 0, 0, 0);
			mPathLayout.addView(button, 0, lp);
			button.setOnClickListener((i == 0) ? onCurPathClickListener
					: onParentPathClickListener);

			if (i == 1) {
				return;
			}

			ImageView pathArrow = new ImageView(getActivity());
			pathArrow.setImageResource(R.drawable.path_arrow);
			mPathLayout.addView(pathArrow, 0, arrowLp);
			tmp_layer = tmp_layer.getParent_layer();
			i++;
		}
		Button button = new Button(getActivity());
		button.setText(tmp_layer.getLayer_name());
		button.setBackgroundResource(R.drawable.selector_header_button);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.layer_text_size));
		button.setTag(tmp_layer);
		button.setOnClickListener((i == 0) ? onCurPathClickListener
				: onParentPathClickListener);
		mPathLayout.addView(button, 0, lp);
	}

	/**
	 * Toggles the secret flag of mDragActionItem and saves it. When the folder becomes secret
	 * while secrets are hidden (mSecretFlag false), its row subtree is removed and it leaves its
	 * parent's list as if deleted from the screen. The view moves to the parent if it was current.
	 * Otherwise only the lock badge on its row is shown or hidden.
	 */
	public void setLayerSecret() {
		Layers layer = (Layers) mDragActionItem;
		layer.setSecret(!layer.isSecret());
		mDb.updateLayerSecret(layer, layer.isSecret());
		View v = layer.getView();
		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		Layers parent_layer = layer.getParent_layer();

		if (layer.isSecret() && !mSecretFlag) {
			// ビューの削除
			mLayerRootLayout.removeView(v);
			layer.setView(null);
			ArrayList<Layers> list = layer.getLayer_list();
			deleteView(list, true, true);

			ArrayList<Layers> parent_list = parent_layer.getLayer_list();
			parent_list.remove(layer);

			if (parent_list.size() == 0) {
				clickLayerOpen(parent_layer, null);
			}
			if (mCurLayer == layer) {
				clickLayer(parent_layer);
			}
			parent_layer.setIcon(null);
			ia.notifyDataSetChanged();
		} else {
			ImageView secretImage = (ImageView) v.findViewById(R.id.secret);
			secretImage.setVisibility((layer.isSecret()) ? View.VISIBLE
					: View.INVISIBLE);
			if (mCurLayer == parent_layer) {
				ia.notifyDataSetChanged();
			}

		}
		CommonUtil.reloadWidget(getActivity(), layer.getId());
	}

	/**
	 * Checks strict ancestors only, stopping before the root. The folder's own secret flag does
	 * not count.
	 */
	private boolean isParentLayerSecret(Layers layer) {
		Layers parent_layer = layer.getParent_layer();
		while (parent_layer != mRootLayer) {
			if (parent_layer.isSecret()) {
				return true;
			}
			parent_layer = parent_layer.getParent_layer();
		}
		return false;
	}

	/**
	 * Restores the pressed cell's full opacity and text colour before the drag bitmap is taken.
	 * The adapter is then told which position the drag came from.
	 */
	public void setDragMode(IItem item, View view, int position) {
		if (mPasteMode) {
			endPasteMode();
		}
		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		ItemAdapter.ViewFolder viewFolder = (ItemAdapter.ViewFolder) view
				.getTag();
		viewFolder.icon.setAlpha(255);
		viewFolder.item_name.setTextColor(getResources().getColor(R.color.main_ui_item_name_text));
		startDragFromGrid(item, view, position);
		ia.setDragFromPosition(position);
		ia.notifyDataSetChanged();
	}

	/**
	 * Delete and cut start disabled. The action bar slides in and any paste bar is closed, because
	 * the two modes are exclusive.
	 */
	public void setEditMode() {
		mEditMode = true;
		mMultiDeleteButton.setEnabled(false);
		mMultiCutButton.setEnabled(false);
		mEditModeActionLayout.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.drag_mode_actionbar_open_enter);
		mEditModeActionLayout.startAnimation(anim);
		if (mPasteMode) {
			endPasteMode();
		}
		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		ia.changeEditMode(true);
		ia.notifyDataSetChanged();
	}

	private void endPasteMode() {
		mPasteMode = false;
		mPasteLayout.setVisibility(View.INVISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.drag_mode_actionbar_close_exit);
		mPasteLayout.startAnimation(anim);
	}

	/**
	 * The selection is read before endEditMode switches the adapter out of edit mode.
	 */
	public void setPasteMode() {
		mPasteMode = true;
		mPasteLayout.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.drag_mode_actionbar_open_enter);
		mPasteLayout.startAnimation(anim);
		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		mCutItemList = ia.getSelectItemList();
		endEditMode();
	}

	public boolean isDragMode() {
		return mEditMode;
	}

	private void endEditMode() {
		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		mEditMode = false;
		mEditModeActionLayout.setVisibility(View.INVISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.drag_mode_actionbar_close_exit);
		mEditModeActionLayout.startAnimation(anim);

		ia.changeEditMode(false);
		ia.notifyDataSetChanged();
	}

	/**
	 * Returns true only at the root outside edit mode, letting the caller handle back. Otherwise
	 * back leaves edit mode or opens the parent folder, which adds history.
	 */
	public boolean onBackPress() {
		boolean result = false;

		ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
		if (ia != null && mEditMode) {
			endEditMode();
		} else {
			if (mCurLayer == mRootLayer) {
				result = true;
			} else {
				clickLayer(mCurLayer.getParent_layer());
			}
		}
		return result;
	}

	/**
	 * Builds the action popup for a dragged item. Actions: delete; edit folder or open the system
	 * app-details screen; secret toggle or uninstall; and a shortcut action for folders. The root
	 * never offers delete. A null view means the drag came from the explorer, and the folder's row
	 * becomes the anchor.
	 */
	private void getDragActionPopUp(final IItem item, View view) {
		mDragActionItem = item;
		mDragActionPopUpWindow = new PopupWindow(getActivity());
		mDragActionPopUpWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mDragActionPopUpWindow.setHeight(LayoutParams.WRAP_CONTENT);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		FrameLayout popupRoot = (FrameLayout) inflater.inflate(
				(item instanceof Layers) ? R.layout.drag_layer_action_layout
						: R.layout.drag_action_layout, null);
		ImageButton button = (ImageButton) popupRoot
				.findViewById(R.id.imageButton1);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDragActionPopUpWindow.dismiss();
				if (item instanceof Layers) {
					deleteLayer((Layers) item);
				} else {
					deleteAppForAction((App) item);
				}
			}
		});
		if (item == mRootLayer) {
			((View) button.getParent()).setVisibility(View.GONE);
		}
		ImageButton button2 = (ImageButton) popupRoot
				.findViewById(R.id.imageButton2);
		button2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (item instanceof Layers) {
					CreateFolderDialogFragment.showDialog(mBoxMainFragment,
							false);
				} else {
					Uri uri = Uri.fromParts("package",
							((App) item).getPackage_name(), null);
					Intent intent = new Intent();
					intent.setData(uri);
					ComponentName cn = ComponentName
							.unflattenFromString("com.android.settings/.applications.InstalledAppDetails");
					intent.setComponent(cn);
					mBoxMainFragment.startActivity(intent);
				}
				mDragActionPopUpWindow.dismiss();
			}
		});

		ImageButton button3 = (ImageButton) popupRoot
				.findViewById(R.id.imageButton3);
		button3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (item instanceof Layers) {
					// The secret action is gated on the app-wide purchase check. Without the
					// purchase, billing info is shown instead.
					if(!BaseApplication.getInstance().IsOtherFunctionReleasePurchased()){
						BaseApplication.getInstance().billingInfo(getActivity(),mBoxMainFragment.getString(R.string.secret_function));
					}else{
						SecretConfirmDialogFragment.showDialog(mBoxMainFragment,
								((Layers) item).isSecret());
					}
				} else {
					Uri uri = Uri.fromParts("package",
							((App) item).getPackage_name(), null);
					Intent intent = new Intent(Intent.ACTION_DELETE, uri);
					mBoxMainFragment.startActivityForResult(intent, 1);
				}
				mDragActionPopUpWindow.dismiss();
			}
		});

		// The two built-in package names, and apps without resolve info, keep only the delete
		// action. System apps lose the uninstall action.
		if (item instanceof App) {
			App app = (App) item;
			if (app.getPackage_name().equals("zaldenix.android.app.appsboxplus.bookmark")
					|| app.getPackage_name()
							.equals("zaldenix.android.app.appsboxplus.address")
					|| app.getResolveInfo() == null) {
				((View) button2.getParent()).setVisibility(View.GONE);
				((View) button3.getParent()).setVisibility(View.GONE);
			} else if ((app.getResolveInfo().activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
				((View) button3.getParent()).setVisibility(View.GONE);
			}
		}

		if (item instanceof Layers) {
			ImageButton button4 = (ImageButton) popupRoot
					.findViewById(R.id.imageButton4);
			((View) button4.getParent()).setVisibility(View.GONE);
			button4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (item instanceof Layers) {
						createShortcut((Layers) item);
					}
					mDragActionPopUpWindow.dismiss();
				}
			});
			// The root, and folders under a secret ancestor, cannot change their secret state or
			// get a shortcut.
			if (item == mRootLayer || isParentLayerSecret((Layers) item)) {
				((View) button3.getParent()).setVisibility(View.GONE);
				((View) button4.getParent()).setVisibility(View.GONE);
			}
		}

		mDragActionPopUpWindow.setContentView(popupRoot);
		mDragActionPopUpWindow.setFocusable(true);
		mDragActionPopUpWindow.setTouchable(true);
		mDragActionPopUpWindow.setOutsideTouchable(true);
		mDragActionPopUpWindow.setBackgroundDrawable(new BitmapDrawable(
				getResources()));
		mDragActionPopUpWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						// The dismiss listener drops the content view and background from the
						// popup.
						mDragActionPopUpWindow.setContentView(null);
						mDragActionPopUpWindow.setBackgroundDrawable(null);
					}
				});

		// Measured up front so the placement math below has the popup's size before it is shown.
		popupRoot.measure(mDragActionPopUpWindow.getWidth(),
				mDragActionPopUpWindow.getHeight());

		int offX;
		final View v = view;
		if (v == null) {
			view = ((Layers) item).getView();
		}

		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		// For a grid cell, the popup is centred over the cell, and offX shifts it back inside the
		// root layout's width. Example: popup 300 wide over a 100-wide cell at x=10 gives
		// rowX=-90, offX=90 and an x offset of -10, so the popup starts at 0. For an explorer row,
		// the popup is centred on the touch x, clamped to the layout edges.
		if (v != null) {
			final int rowX = rect.left
					- ((popupRoot.getMeasuredWidth() - view.getWidth()) / 2);
			if (rowX < 0) {
				offX = -rowX;
			} else if (popupRoot.getMeasuredWidth() + rowX > mRootLayout
					.getWidth()) {
				offX = mRootLayout.getWidth()
						- (popupRoot.getMeasuredWidth() + rowX);
			} else {
				offX = 0;
			}
		} else {
			final int rowX = (int) mActionDownEvent.getRawX()
					- (popupRoot.getMeasuredWidth() / 2);
			if (rowX < 0) {
				offX = 0;
			} else if (popupRoot.getMeasuredWidth() + rowX > mRootLayout
					.getWidth()) {
				offX = mRootLayout.getWidth() - popupRoot.getMeasuredWidth();
			} else {
				offX = rowX;
			}
		}

		// rowY is measured from the anchor's bottom edge. When the popup would end above the top
		// of the screen, rowY switches to distance minus the popup height.
		final int distance = getResources().getDimensionPixelSize(
				R.dimen.dragActionViewPointDistance);
		int rowY = -(view.getHeight() + distance);
		if (rect.bottom + rowY - popupRoot.getMeasuredHeight() < 0) {
			rowY = distance - popupRoot.getMeasuredHeight();
		}

		if (v != null) {
			mDragActionPopUpWindow.showAsDropDown(view, -((popupRoot.getMeasuredWidth() - view.getWidth()) / 2) + offX,
					rowY);
		} else {
			mDragActionPopUpWindow.showAsDropDown(view, offX, rowY);
		}

	}

	/**
	 * The floating drag window and its layout params, created lazily and reused across drags.
	 */
	private WindowManager mWm;
	private WindowManager.LayoutParams mParams;
	private FrameLayout mDragView;

	private WindowManager getWM() {
		if (mWm == null) {
			mWm = getActivity().getWindowManager();
		}
		return mWm;
	}

	/**
	 * The window passes touches through and takes no focus, so events keep reaching the root
	 * layout that drives the drag. Layout-in-screen, with top-left gravity, lets x and y be raw
	 * screen coordinates.
	 */
	private WindowManager.LayoutParams getDragViewWindowParams() {
		if (mParams == null) {
			mParams = new WindowManager.LayoutParams();
			mParams.gravity = Gravity.TOP | Gravity.LEFT;
			mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			mParams.format = PixelFormat.TRANSLUCENT;
			mParams.windowAnimations = 0;
			mParams.x = 0;
			mParams.y = 0;
		}
		return mParams;
	}

	/**
	 * Reuses one FrameLayout with a centred ImageView, clearing the previous drawable before the
	 * new bitmap is set.
	 */
	private void getDragItem(Bitmap bitmap) {
		ImageView imageView;
		if (mDragView == null) {
			mDragView = new FrameLayout(getActivity());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			imageView = new ImageView(getActivity());
			mDragView.addView(imageView, lp);
		} else {
			imageView = (ImageView) mDragView.getChildAt(0);
			imageView.setImageDrawable(null);
		}
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * The window is added to the WindowManager on the first call of a drag, while mDragging is
	 * still false, and only updated afterwards. startDrag sets mDragging right after that first
	 * call.
	 */
	private void moveDragItem(int x, int y) {
		getDragViewWindowParams().x = mDragViewFirstPositionOffsetX + x;
		getDragViewWindowParams().y = mDragViewFirstPositionOffsetY + y;
		if (!mDragging) {
			getWM().addView(mDragView, getDragViewWindowParams());
			ImageView imageView = (ImageView) mDragView.getChildAt(0);
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.drag_start_anim);
			imageView.startAnimation(anim);
		} else {
			getWM().updateViewLayout(mDragView, getDragViewWindowParams());
		}
	}

	private void storeMotionEvent(MotionEvent event) {
		// A copy, because the dispatched event is recycled after dispatch.
		mActionDownEvent = MotionEvent.obtain(event);
	}

	/**
	 * Copy of the most recent touch event. Despite the name, duringDrag overwrites it on every
	 * move, and the delayed runnables replay it.
	 */
	private MotionEvent mActionDownEvent;
	private Point mFirstPoint;
	private IItem mDragItem;
	/**
	 * Screen rectangles captured at drag start, plus bands one row high (mLayerHeight) at the top
	 * and bottom of the explorer and grid, where auto-scroll starts.
	 */
	private Rect mExplorerRect;
	private Rect mGridRect;
	private Rect mExplorerBottomScrollRect;
	private Rect mExplorerTopScrollRect;
	private Rect mGridBottomScrollRect;
	private Rect mGridTopScrollRect;
	/**
	 * Explorer row under the finger on the last move, and the row the delayed open runnable will
	 * expand.
	 */
	private Layers mExplorerDragPointLayer;
	private Layers mOverLayer;

	/**
	 * The icon size is the larger of the system app icon size and the launcher's large icon size,
	 * which is queried only from Honeycomb on. A missing folder thumbnail is generated at up to
	 * 1.5 times that size. The grid drag positions become the folder's index among the current
	 * folder's subfolders, or -1 when it is not a direct child. The window is centred on the touch
	 * x and on the row's top edge.
	 */
	private void startDragFromExplorer(Layers layer) {
		if (mPasteMode) {
			endPasteMode();
		}

		final float appIconSize = getResources().getDimension(
				android.R.dimen.app_icon_size);
		final int launcherIconSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			launcherIconSize = CommonUtil.launcherLargeIconSize(getActivity());
		} else {
			launcherIconSize = 0;
		}
		final float iconSize;
		if (launcherIconSize > appIconSize) {
			iconSize = launcherIconSize;
		} else {
			iconSize = appIconSize;
		}
		final int smallIconSize = (int) iconSize;
		Canvas canvas = new Canvas();

		Bitmap icon = layer.getIcon();
		if (icon == null) {
			int iconMaxSize = (int) (smallIconSize * 1.5f);
			Layers.createIcon(getActivity(), mDb, layer,
					mBoxMainFragment.getAppList(), canvas, iconMaxSize,
					smallIconSize, mIconDpi);
			icon = layer.getIcon();

		}
		Bitmap itemBitmap = Bitmap.createBitmap(smallIconSize, smallIconSize,
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(itemBitmap);

		Drawable drawable = new BitmapDrawable(getResources(), icon);
		drawable.setBounds(0, 0, smallIconSize, smallIconSize);
		drawable.draw(canvas);

		int index = mCurLayer.getLayer_list().indexOf(layer);
		if (index == -1) {
			mGridDragPosition = index;
			mGridDragFirstPosition = index;
		} else {
			mGridDragPosition = index;
			mGridDragFirstPosition = index;
		}

		Rect rect = new Rect();
		layer.getView().getGlobalVisibleRect(rect);

		mDragViewFirstPositionOffsetX = (int) mActionDownEvent.getRawX()
				- (itemBitmap.getWidth() / 2);
		mDragViewFirstPositionOffsetY = rect.top - (itemBitmap.getHeight() / 2);
		startDrag(layer, null, itemBitmap);

	}

	/**
	 * Copies the cell's icon into a square bitmap and positions the drag window over the icon. An
	 * app is swapped for mDragDummyApp in the current list, so the grid shows a gap that
	 * duringDrag moves and stopDrag fills again.
	 */
	private void startDragFromGrid(IItem item, View view, int position) {
		ItemAdapter.ViewFolder viewFolder = (ItemAdapter.ViewFolder) view
				.getTag();
		viewFolder.itemCheckBox.setVisibility(View.GONE);
		viewFolder.iconRootLayout.setAnimation(null);

		final float appIconSize = getResources().getDimension(
				android.R.dimen.app_icon_size);
		final int launcherIconSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			launcherIconSize = CommonUtil.launcherLargeIconSize(getActivity());
		} else {
			launcherIconSize = 0;
		}
		final float iconSize;
		if (launcherIconSize > appIconSize) {
			iconSize = launcherIconSize;
		} else {
			iconSize = appIconSize;
		}
		final int smallIconSize = (int) iconSize;
		Bitmap icon;
		Canvas canvas = new Canvas();
		if (item instanceof Layers) {
			Layers layer = (Layers) item;
			icon = layer.getIcon();
			if (icon == null) {
				int iconMaxSize = (int) (smallIconSize * 1.5f);
				Layers.createIcon(getActivity(), mDb, layer,
						mBoxMainFragment.getAppList(), canvas, iconMaxSize,
						smallIconSize, mIconDpi);
				icon = layer.getIcon();
			}
		} else {
			App app = (App) item;
			if (app.getPackage_name().equals("zaldenix.android.app.appsboxplus.bookmark")) {
				icon = BitmapFactory.decodeResource(getResources(),
						R.drawable.bookmark);
			} else if (app.getPackage_name().equals(
					"zaldenix.android.app.appsboxplus.address")) {
				icon = BitmapFactory.decodeResource(getResources(),
						R.drawable.address);
			} else {
				icon = app.getIcon();
				if (icon == null) {
					app.getIconBitmap(getActivity(), smallIconSize, mIconDpi);
					icon = app.getIcon();
				}
			}

		}

		Bitmap itemBitmap = Bitmap.createBitmap(smallIconSize, smallIconSize,
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(itemBitmap);
		Drawable drawable = new BitmapDrawable(this.getResources(), icon);
		drawable.setBounds(0, 0, smallIconSize, smallIconSize);
		drawable.draw(canvas);

		Rect rect = new Rect();
		viewFolder.icon.getGlobalVisibleRect(rect);

		// Centres the larger bitmap on the on-screen icon. Example: a 48-pixel bitmap over a
		// 40-wide icon at x=100 starts at 96.
		mDragViewFirstPositionOffsetX = rect.left
				- ((smallIconSize - viewFolder.icon.getWidth()) / 2);
		mDragViewFirstPositionOffsetY = rect.top
				- ((smallIconSize - viewFolder.icon.getHeight()) / 2);
		mGridDragPosition = position;
		mGridDragFirstPosition = position;
		if (item instanceof App) {
			List<App> app_list = mCurLayer.getApp_list();
			int item_position = app_list.indexOf(item);
			mGridAppDragFirstPosition = item_position;
			mGridAppDragPosition = item_position;
			app_list.remove(item_position);
			app_list.add(item_position, mDragDummyApp);
		}
		startDrag(item, view, itemBitmap);
	}

	/**
	 * Ends edit mode, captures the hit rectangles and scroll bands, then rebases the window
	 * offsets on the touch point. The window is 1.2 times the bitmap and is shifted by 10 percent
	 * of its size. Example: a 60-pixel bitmap, icon at 96 and touch at 120 give an offset of
	 * 96-6-120=-30, so the window sits at 90 with the icon at 96 inside it. The first duringDrag
	 * pass runs with the stored down event.
	 */
	private boolean startDrag(IItem item, View view, Bitmap itemBitmap) {
		if (mEditMode) {
			endEditMode();
		}
		mExplorerRect = getViewRect(mBothScrollView);
		mExplorerBottomScrollRect = new Rect(mExplorerRect.left,
				mExplorerRect.bottom - mLayerHeight, mExplorerRect.right,
				mExplorerRect.bottom);
		mExplorerTopScrollRect = new Rect(mExplorerRect.left,
				mExplorerRect.top, mExplorerRect.right, mExplorerRect.top
						+ mLayerHeight);

		mGridRect = getViewRect(mLayerGrid);

		mGridBottomScrollRect = new Rect(mGridRect.left, mGridRect.bottom
				- mLayerHeight, mGridRect.right, mGridRect.bottom);
		mGridTopScrollRect = new Rect(mGridRect.left, mGridRect.top,
				mGridRect.right, mGridRect.top + mLayerHeight);

		mDragItem = item;
		final int offsetX = (int) (itemBitmap.getWidth() * 0.2f / 2);
		final int offsetY = (int) (itemBitmap.getHeight() * 0.2f / 2);
		mFirstPoint = new Point((int) mActionDownEvent.getRawX(),
				(int) mActionDownEvent.getRawY());
		mDragViewFirstPositionOffsetX += ((int) (-offsetX - mActionDownEvent
				.getRawX()));
		mDragViewFirstPositionOffsetY += ((int) (-offsetY - mActionDownEvent
				.getRawY()));

		getDragViewWindowParams().width = (int) (itemBitmap.getWidth() * 1.2f);
		getDragViewWindowParams().height = (int) (itemBitmap.getHeight() * 1.2f);
		getDragItem(itemBitmap);
		getDragActionPopUp(item, view);
		moveDragItem((int) mActionDownEvent.getRawX(),
				(int) mActionDownEvent.getRawY());
		mDragging = true;

		mTrashLayout.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.drag_mode_actionbar_open_enter);
		mTrashLayout.startAnimation(anim);
		mTrashRect = getViewRect(mTrashLayout);
		return duringDrag(mActionDownEvent);
	}

	/**
	 * Handles each move while dragging. It moves the window, dismisses the action popup once the
	 * finger has moved the dismiss distance on either axis, then hit-tests the explorer, the grid
	 * and the trash. Targets are highlighted, edge auto-scroll starts, the hover-open timer
	 * restarts and the app placeholder follows the finger. It returns false when no drag is
	 * active, so the touch is not consumed.
	 */
	private boolean duringDrag(MotionEvent event) {
		synchronized (this) {
			if (mDragging) {
				boolean result = true;
				storeMotionEvent(event);
				moveDragItem((int) mActionDownEvent.getRawX(),
						(int) mActionDownEvent.getRawY());
				if (mDragActionPopUpWindow.isShowing()) {
					int moveX = (int) Math.abs(mFirstPoint.x - event.getRawX());
					int moveY = (int) Math.abs(mFirstPoint.y - event.getRawY());
					if (moveX >= mDragActionViewDismissDistance
							|| moveY >= mDragActionViewDismissDistance) {
						mDragActionPopUpWindow.dismiss();
					}
				}

				int rx = (int) event.getRawX();
				int ry = (int) event.getRawY();					
				
				// Any folder cell highlighted on the previous move is cleared first and re-marked
				// below only if still hovered.
				int gridAppPositionFrom = -1;
				if (mGridDragPosition != -1) {
					View view = getChildByIndex(mGridDragPosition);
					if (view != null) {
						view.findViewById(R.id.layerGridItemRoot)
								.setBackgroundDrawable(null);
					}
					mGridDragPosition = -1;
				}
				ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
				ia.setDragPosition(-1);
				Layers explorerDragPointLayer = null;
				if (mExplorerRect.contains(rx, ry)) {
					int yy = mExplorerRect.top;

					// Converts the touch into a visible-row index. Example: scrollY 200, touch 130
					// pixels below the top and rows 60 high give 330/60=5, the sixth visible row.
					int distfromtop = mBothScrollView.getScrollY() + ry - yy;
					explorerDragPointLayer = getDragPositionLayer(distfromtop
							/ mLayerHeight);
					// Entering an edge band cancels other scrolling and starts the matching scroll
					// runnable after 600 ms. The loop flag keeps later moves in the band from
					// restarting it.
					if (mExplorerBottomScrollRect.contains(rx, ry)) {
						if (!isExplorerNextScrollLoop) {
							stopScroll();
							isExplorerNextScrollLoop = true;
							mHandler.postDelayed(ExplorerNextScroll, 600);
						}
					} else if (mExplorerTopScrollRect.contains(rx, ry)) {
						if (!isExplorerPrevScrollLoop) {
							stopScroll();
							isExplorerPrevScrollLoop = true;
							mHandler.postDelayed(ExplorerPrevScroll, 600);
						}
					} else {
						stopScroll();
					}
				} else if (mGridRect.contains(rx, ry)) {
					int itemPosition = mLayerGrid.pointToPosition(rx
							- mGridRect.left, ry - mGridRect.top);
					IItem item = null;
					if (itemPosition != AdapterView.INVALID_POSITION) {
						item = (IItem) mLayerGrid.getItemAtPosition(itemPosition);
					}
					// Grid positions list subfolders first, so an app's list index is the position
					// minus the subfolder count. Empty grid space targets the last app slot.
					// Hovering a folder leaves -1, which falls back below to the drag's starting
					// slot.
					if (mDragItem instanceof App) {
						if (itemPosition != AdapterView.INVALID_POSITION) {
							if (item instanceof App) {
								gridAppPositionFrom = itemPosition
										- mCurLayer.getLayer_list().size();
							}
						} else {
							gridAppPositionFrom = mCurLayer.getApp_list()
									.size() - 1;
						}
					}
					// A folder cell other than the one the drag started on becomes the drop target
					// and is highlighted.
					if (item != null && item instanceof Layers
							&& mGridDragFirstPosition != itemPosition) {
						View view = getChildByIndex(itemPosition);
						if (view != null) {
							view.findViewById(R.id.layerGridItemRoot)
									.setBackgroundResource(
											R.drawable.shape_layer_item_select_active);
						}
						mGridDragPosition = itemPosition;
						ia.setDragPosition(itemPosition);
					}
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

				// Moves the placeholder to the hovered slot. Example: [A, _, C, D] with the
				// placeholder at 1, hovering index 3, becomes [A, C, D, _].
				if (mDragItem instanceof App) {
					if (gridAppPositionFrom == -1) {
						gridAppPositionFrom = mGridAppDragFirstPosition;
					}
					synchronized (this) {
						if (mGridAppDragPosition != gridAppPositionFrom) {
							List<App> app_list = mCurLayer.getApp_list();
							app_list.remove(mGridAppDragPosition);
							app_list.add(gridAppPositionFrom, mDragDummyApp);
							ItemAdapter adapter = (ItemAdapter) mLayerGrid
									.getAdapter();
							adapter.notifyDataSetChanged();
							mGridAppDragPosition = gridAppPositionFrom;
						}
					}
				}

				if (mExplorerDragPointLayer != null && mExplorerDragPointLayer != explorerDragPointLayer) {
					mExplorerDragPointLayer.getView().setBackgroundResource(
							R.drawable.selector_layer_item);
				}
				// Hovering a new explorer row highlights it, using a stronger background for the
				// current folder, and restarts the 1200 ms timer that opens it. Leaving the
				// explorer cancels the timer.
				if (explorerDragPointLayer != null) {
					if (mExplorerDragPointLayer != explorerDragPointLayer) {

						View layer_view = explorerDragPointLayer.getView();
						if (explorerDragPointLayer != mCurLayer) {
							layer_view
									.setBackgroundResource(R.drawable.shape_layer_item_active);
						} else {
							layer_view
									.setBackgroundResource(R.drawable.shape_layer_item_select_active);
						}
						synchronized (this) {
							mHandler.removeCallbacks(openr);
							mOverLayer = explorerDragPointLayer;
							mHandler.postDelayed(openr, 1200);
						}

					}
				} else {
					mHandler.removeCallbacks(openr);
				}

				// trashRectFlag makes the trash overlay change its background only when the finger
				// enters or leaves the trash area, not on every move.
				if (mTrashRect.contains((int) event.getRawX(),
						(int) event.getRawY())) {
					if (!trashRectFlag) {
						mTrashOverImage.setBackgroundColor(Color
								.parseColor("#66ee0000"));
						trashRectFlag = true;
					}
				} else {
					if (trashRectFlag) {
						mTrashOverImage.setBackgroundColor(Color
								.parseColor("#00000000"));
						trashRectFlag = false;
					}
				}

				mExplorerDragPointLayer = explorerDragPointLayer;
				return result;
			} else {
				return false;
			}
		}
	}

	private boolean trashRectFlag;

	/**
	 * Ends a drag on up, cancel or outside. It removes the window, resets the adapter's drag state
	 * and puts a dragged app back in the placeholder's slot, saving the new order if it moved. A
	 * drop on the trash deletes the item. A drop on a highlighted folder cell, on the grid for a
	 * folder from elsewhere, or on an explorer row other than the dragged folder starts a move
	 * through the paste loader.
	 */
	private boolean stopDrag(MotionEvent event) {
		synchronized (this) {
			if (mDragging) {
				boolean result = true;
				stopScroll();
				mDragView.getChildAt(0).setAnimation(null);
				ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
				ia.setDragFromPosition(-1);
				ia.setTouchPosition(-1);
				ia.setDragPosition(-1);
				getWM().removeView(mDragView);
				mDragging = false;

				if (mDragItem instanceof App) {
					synchronized (this) {

						List<App> app_list = mCurLayer.getApp_list();
						app_list.remove(mGridAppDragPosition);
						app_list.add(mGridAppDragPosition, (App) mDragItem);
						ItemAdapter adapter = (ItemAdapter) mLayerGrid
								.getAdapter();
						adapter.notifyDataSetChanged();
						// The order is saved, the thumbnail dropped and the widget reloaded only
						// when the app's final slot differs from where the drag began.
						if (mGridAppDragPosition != mGridAppDragFirstPosition) {
							mDragActionPopUpWindow.dismiss();
							mDb.sortAppList(app_list);
							mCurLayer.setIcon(null);
							CommonUtil.reloadWidget(getActivity(),
									mCurLayer.getId());
						}
					}
				}

				if (mTrashRect.contains((int) event.getRawX(),
						(int) event.getRawY())) {
					if (mDragItem instanceof App) {
						deleteApp((App) mDragItem);
					} else {
						deleteLayer((Layers) mDragItem);
					}
				} else {
					ia.notifyDataSetChanged();
				}
				mTrashLayout.setVisibility(View.INVISIBLE);
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.drag_mode_actionbar_close_exit);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(final Animation animation) {

					}

					public void onAnimationRepeat(final Animation animation) {

					}

					public void onAnimationEnd(final Animation animation) {
						mTrashLayout.setAnimation(null);
					}
				});
				mTrashLayout.startAnimation(anim);

				if (mGridDragPosition != -1) {
					View view = getChildByIndex(mGridDragPosition);
					if (view != null) {
						view.findViewById(R.id.layerGridItemRoot)
								.setBackgroundDrawable(null);
					}
					if (mGridDragPosition != mGridDragFirstPosition) {
						
						// mGridDragPosition is set only over folder cells, so the item at that
						// position is a Layers.
						IItem dragToItem = (IItem) mLayerGrid.getItemAtPosition(mGridDragPosition);
						mCutItemList = new ArrayList<IItem>();
						mCutItemList.add(mDragItem);
						mPasteLayer = (Layers)dragToItem;
						PasteProgressDialogFragment.showDialog(
								mBoxMainFragment,
								mBoxMainFragment.getString(R.string.move_to_folder,
										mPasteLayer.getLayer_name()),
								mCutItemList.size());
						LoaderManager loaderManager = mBoxMainFragment
								.getLoaderManager();
						Loader<List<IItem>> loader = loaderManager.restartLoader(
								0, null, MainLayerManager.this);
						PasteLoader pasteLoader = (PasteLoader) loader;
						pasteLoader.setData(MainLayerManager.this);
						pasteLoader.forceLoad();
						mDragActionPopUpWindow.dismiss();
						
					}
					mGridDragPosition = -1;
				} else if (mGridRect.contains((int) event.getRawX(),
						(int) event.getRawY())) {
					// Dropping a folder on the grid moves it into the current folder, unless it is
					// already there.
					if (mDragItem instanceof Layers) {
						Layers layer = (Layers) mDragItem;
						if (mCurLayer != layer.getParent_layer()) {
							mCutItemList = new ArrayList<IItem>();
							mCutItemList.add(mDragItem);
							mPasteLayer = mCurLayer;
							PasteProgressDialogFragment.showDialog(
									mBoxMainFragment,
									mBoxMainFragment.getString(R.string.move_to_folder,
											mPasteLayer.getLayer_name()),
									mCutItemList.size());
							LoaderManager loaderManager = mBoxMainFragment
									.getLoaderManager();
							Loader<List<IItem>> loader = loaderManager
									.restartLoader(0, null,
											MainLayerManager.this);
							PasteLoader pasteLoader = (PasteLoader) loader;
							pasteLoader.setData(MainLayerManager.this);
							pasteLoader.forceLoad();
							mDragActionPopUpWindow.dismiss();
						}
					}
				} else {
					if (mExplorerDragPointLayer != null) {
						mExplorerDragPointLayer.getView()
								.setBackgroundResource(
										R.drawable.selector_layer_item);
						mHandler.removeCallbacks(openr);
						if (mExplorerDragPointLayer != mDragItem) {
							mCutItemList = new ArrayList<IItem>();
							mCutItemList.add(mDragItem);
							mPasteLayer = mExplorerDragPointLayer;
							PasteProgressDialogFragment.showDialog(
									mBoxMainFragment,
									mBoxMainFragment.getString(R.string.move_to_folder,
											mPasteLayer.getLayer_name()),
									mCutItemList.size());
							LoaderManager loaderManager = mBoxMainFragment
									.getLoaderManager();
							Loader<List<IItem>> loader = loaderManager
									.restartLoader(0, null,
											MainLayerManager.this);
							PasteLoader pasteLoader = (PasteLoader) loader;
							pasteLoader.setData(MainLayerManager.this);

							pasteLoader.forceLoad();
							mDragActionPopUpWindow.dismiss();
						}
						mExplorerDragPointLayer = null;
					}
				}
				return result;
			} else {
				return false;
			}
		}
	}

	/**
	 * Counts only VISIBLE rows in container order, so rows hidden under collapsed folders are
	 * skipped. It returns null when the index is past the last row. Example: for index 2 with
	 * children [visible, gone, visible, visible], the fourth child's tag is returned.
	 */
	private Layers getDragPositionLayer(int index) {

		int i = 0;
		int view_count = 0;

		while (true) {
			View view = mLayerRootLayout.getChildAt(i);
			if (view == null) {
				return null;
			} else if (view.getVisibility() == View.VISIBLE) {
				if (view_count == index) {
					return (Layers) view.getTag();
				}
				view_count++;
			}
			i++;
		}
	}

	/**
	 * Converts an adapter position to a child index by subtracting the first visible position. The
	 * result is null when that cell is not on screen.
	 */
	private View getChildByIndex(int index) {
		return mLayerGrid.getChildAt(index
				- mLayerGrid.getFirstVisiblePosition());
	}

	private Rect getViewRect(View view) {
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		return rect;
	}

	/**
	 * Screen rectangle of the trash area, captured after it is shown in startDrag.
	 */
	private Rect mTrashRect;

	/**
	 * The down event is only stored, so a later long press can start a drag from that point. Moves
	 * and releases are consumed only while a drag is active, and then the root layout takes the
	 * touch.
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
	 * Same handling as onInterceptTouchEvent for events the root layout receives directly. Down
	 * events are not stored here.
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

	/**
	 * Repeats duringDrag's placeholder placement from the stored event, under the same monitor.
	 */
	private synchronized void changeDragItemPosition() {

		int gridAppPositionFrom = -1;
		if (mDragItem instanceof App) {
			int itemPosition = mLayerGrid.pointToPosition(
					(int) mActionDownEvent.getX() - mGridRect.left,
					(int) mActionDownEvent.getX() - mGridRect.top);
			if (itemPosition != AdapterView.INVALID_POSITION) {
				IItem item = (IItem) mLayerGrid.getItemAtPosition(itemPosition);
				if (item instanceof App) {
					gridAppPositionFrom = itemPosition
							- mCurLayer.getLayer_list().size();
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
	 * Cancels every pending scroll runnable and the drag replay, and resets the loop flags so an
	 * edge band can start scrolling again.
	 */
	private void stopScroll() {
		mHandler.removeCallbacks(ExplorerPrevScroll);
		mHandler.removeCallbacks(ExplorerNextScroll);
		mHandler.removeCallbacks(GridPrevScroll);
		mHandler.removeCallbacks(GridNextScroll);
		mHandler.removeCallbacks(reloadDrag);
		isExplorerNextScrollLoop = false;
		isExplorerPrevScrollLoop = false;
		isGridNextScrollLoop = false;
		isGridPrevScrollLoop = false;
	}

	/**
	 * Fires after the finger has hovered one explorer row for 1200 ms. It expands that folder if
	 * it is closed, dismisses the action popup and replays the last event 100 ms later, because
	 * the rows below have shifted.
	 */
	private Runnable openr = new Runnable() {
		public void run() {
			synchronized (MainLayerManager.this) {
				if (!mOverLayer.isOpen()) {
					arrowLayerOpen(mOverLayer);
					mDragActionPopUpWindow.dismiss();
					mHandler.postDelayed(reloadDrag, 100);
				}
			}
		}
	};

	/**
	 * Re-runs the hit tests with the last stored event after content moved under a still finger.
	 */
	private Runnable reloadDrag = new Runnable() {
		public void run() {
			duringDrag(mActionDownEvent);
		}
	};

	private boolean isExplorerPrevScrollLoop;
	/**
	 * Scrolls the explorer to the row boundary one row above. Example: with rows 60 high, scrollY
	 * 130 goes to 120 and scrollY 120 goes to 60. At 0, cnt is -1 and nothing scrolls. It repeats
	 * every 400 ms while the loop flag stays set.
	 */
	private Runnable ExplorerPrevScroll = new Runnable() {
		public void run() {
			int i = mBothScrollView.getScrollY() / mLayerHeight;
			int cnt = i
					+ (((mBothScrollView.getScrollY() % mLayerHeight) != 0) ? 1
							: 0) - 1;
			if (cnt >= 0) {
				mHandler.removeCallbacks(openr);
				mBothScrollView.smoothScrollTo(mBothScrollView.getScrollX(),
						mLayerHeight * cnt);
				mHandler.postDelayed(reloadDrag, 100);
				mDragActionPopUpWindow.dismiss();
			}
			if (isExplorerPrevScrollLoop) {
				mHandler.postDelayed(ExplorerPrevScroll, 400);
			}
		}
	};

	private boolean isExplorerNextScrollLoop;
	/**
	 * Scrolls so one more row is revealed at the bottom, aligned to a row boundary. Example:
	 * scrollY 0, height 300 and rows 60 high give cnt 6 and a target of 60, but only when the
	 * content is at least 360 tall.
	 */
	private Runnable ExplorerNextScroll = new Runnable() {
		public void run() {
			int cnt = (mBothScrollView.getScrollY() + mBothScrollView.getHeight())
					/ mLayerHeight + 1;
			if (mLayerRootLayout.getHeight() >= mLayerHeight * cnt) {
				mHandler.removeCallbacks(openr);
				mBothScrollView.smoothScrollTo(mBothScrollView.getScrollX(),
						mLayerHeight * cnt - mBothScrollView.getHeight());
				mHandler.postDelayed(reloadDrag, 100);
				mDragActionPopUpWindow.dismiss();
			}
			if (isExplorerNextScrollLoop) {
				mHandler.postDelayed(ExplorerNextScroll, 400);
			}
		}
	};
	private boolean isGridPrevScrollLoop;
	/**
	 * Scrolls the grid up one row height. At the first item it scrolls only the hidden part of the
	 * top cell, and stops when that cell is fully shown. It repeats every 600 ms while the loop
	 * flag stays set.
	 */
	private Runnable GridPrevScroll = new Runnable() {
		public void run() {
			int scrollDistance = mLayerHeight;
			int firstPosition = mLayerGrid.getFirstVisiblePosition();
			View prevView;
			if (firstPosition == 0) {
				prevView = getChildByIndex(firstPosition);
				if (prevView != null) {
					if (prevView.getTop() < 0) {
						if (-prevView.getTop() >= mLayerHeight) {
							scrollDistance = mLayerHeight;
						} else {
							scrollDistance = -prevView.getTop();
						}
					}else{
						scrollDistance = 0;
					}
				}
			}
			if (scrollDistance != 0) {
				mLayerGrid.smoothScrollBy(-scrollDistance, 200);
				mHandler.postDelayed(reloadDrag, 100);
				mDragActionPopUpWindow.dismiss();
			}
			if (isGridPrevScrollLoop) {
				mHandler.postDelayed(GridPrevScroll, 600);
			}
		}
	};
	private boolean isGridNextScrollLoop;
	/**
	 * Mirror of GridPrevScroll at the bottom. When the last item is visible, it scrolls only the
	 * part of the last cell below the grid, and zero when none is hidden.
	 */
	private Runnable GridNextScroll = new Runnable() {
		public void run() {
			int scrollDistance = mLayerHeight;
			int lastPosition = mLayerGrid.getLastVisiblePosition();
			View prevView;
			if (lastPosition == mLayerGrid.getAdapter().getCount() - 1) {
				prevView = getChildByIndex(lastPosition);
				if (prevView != null) {
					if (prevView.getBottom() > mLayerGrid.getHeight()) {
						if (prevView.getBottom() - mLayerGrid.getHeight() >= mLayerHeight) {
							scrollDistance = mLayerHeight;
						} else {
							scrollDistance = prevView.getBottom()
									- mLayerGrid.getHeight();
						}
					}else{
						scrollDistance = 0;
					}
				}
			}
			if (scrollDistance != 0) {
				mLayerGrid.smoothScrollBy(scrollDistance, 200);
				mHandler.postDelayed(reloadDrag, 100);
				mDragActionPopUpWindow.dismiss();
			}
			if (isGridNextScrollLoop) {
				mHandler.postDelayed(GridNextScroll, 600);
			}
		}
	};

	/**
	 * Always builds a new PasteLoader. Callers set its manager afterwards with setData, before
	 * forceLoad.
	 */
	@Override
	public Loader<List<IItem>> onCreateLoader(int id, Bundle args) {
		return new PasteLoader(getActivity());
	}

	/**
	 * Applies a finished move in memory on the UI thread. Moved folders are reparented, their row
	 * subtrees removed, and they are added to the target's list, re-sorted and re-inserted. Moved
	 * apps go to the front of the target's list. Arrows of folders that gained first or lost last
	 * children are updated. If the current folder itself moved, the view opens its former parent.
	 * A null or empty result still clears paste mode, the dialogs and the loader.
	 */
	@Override
	public void onLoadFinished(Loader<List<IItem>> loader, List<IItem> items) {
		if (items != null && items.size() != 0) {


			List<Layers> layer_list = new ArrayList<Layers>();
			List<App> app_list = new ArrayList<App>();

			for (IItem item : items) {
				if (item instanceof Layers) {
					layer_list.add((Layers) item);
				} else {
					app_list.add((App) item);
				}
			}

			Layers parent_layer = items.get(0).getParent_layer();
			ArrayList<Layers> parent_layer_list = parent_layer
					.getLayer_list();
			ArrayList<Layers> old_list = mPasteLayer.getLayer_list();
			int old_list_size = old_list.size();
			boolean cur_layer_same = false;

			for (Layers layer : layer_list) {
				View layer_view = layer.getView();
				layer.setParent_layer(mPasteLayer);
				parent_layer_list.remove(layer);
				mLayerRootLayout.removeView(layer_view);
				clickLayerOpen(layer, false);
				// Descendant rows leave the container but keep their view references, and each one
				// is passed to clickLayerOpen with false.
				deleteView(layer.getLayer_list(), false, true);
				old_list.add(layer);
				if (!cur_layer_same && layer == mCurLayer) {
					cur_layer_same = true;
				}
			}

			Collections.sort(old_list, ItemComparator);

			// Walks the sorted list backwards, so the next sibling's row is already in place when
			// a moved folder is inserted before it. Only folders without a row in the container,
			// the ones just moved, are inserted. They are inserted at the target's depth plus one.
			for (int i = old_list.size() - 1; i >= 0; i--) {
				Layers layer = old_list.get(i);
				int new_index = mLayerRootLayout.indexOfChild(layer.getView());
				if (new_index == -1) {
					ArrayList<Layers> top_list = new ArrayList<Layers>();
					top_list.add(layer);

					if (i == old_list.size() - 1) {
						View prev_view = null;
						// For the last sibling, this is the same search editLayer uses: climb from
						// the target until an ancestor that is not last among its siblings, and
						// insert before that ancestor's next sibling's row. If none is found, the
						// rows are appended at the end.
						for (Layers p_layer = mPasteLayer; p_layer != mRootLayer;) {
							Layers pp_layer = p_layer.getParent_layer();
							ArrayList<Layers> tmp_list = pp_layer.getLayer_list();
							if (tmp_list.indexOf(p_layer) != tmp_list.size() - 1) {
								prev_view = tmp_list.get(tmp_list.indexOf(p_layer) + 1).getView();
								break;
							}
							p_layer = pp_layer;
						}
						if (prev_view == null) {
							setLayersView(top_list, -1, mPasteLayer.getLayer_on()+1);
						} else {
							new_index = mLayerRootLayout.indexOfChild(prev_view);
							setLayersView(top_list, new_index, mPasteLayer.getLayer_on()+1);
						}
					} else {
						new_index = mLayerRootLayout
								.indexOfChild(old_list.get(i + 1).getView());
						setLayersView(top_list, new_index, mPasteLayer.getLayer_on()+1);
					}
					if (mPasteLayer.isOpen()) {
						layer.getView().setVisibility(View.VISIBLE);
					}
				}
			}

			if (old_list_size == 0 && mPasteLayer.getLayer_list().size() > 0) {
				clickLayerOpen(mPasteLayer, false);
			}
			if (parent_layer.getLayer_list().size() == 0) {
				clickLayerOpen(parent_layer, null);
			}
			if (app_list.size() != 0) {
				parent_layer.getApp_list().removeAll(app_list);
				mPasteLayer.getApp_list().addAll(0, app_list);
				for (App app : app_list) {
					app.setParent_layer(mPasteLayer);
				}
			}
			parent_layer.setIcon(null);
			mPasteLayer.setIcon(null);
			if (cur_layer_same) {
				clickLayer(parent_layer);
			} else {
				ItemAdapter ia = (ItemAdapter) mLayerGrid.getAdapter();
				ia.notifyDataSetChanged();
			}
		}
		if (mPasteMode) {
			endPasteMode();
		}
		PasteConfirmDialogFragment.dismissDialog(getActivity());
		PasteProgressDialogFragment.dismissDialog(getActivity());
		// Destroying loader 0 drops its cached result, so a later initLoader does not deliver the
		// same move a second time.
		mBoxMainFragment.getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onLoaderReset(Loader<List<IItem>> loader) {
	}

	/**
	 * AsyncTaskLoader whose background work is the manager's pasteItem. The last result is cached
	 * and delivered again when loading restarts. onStopLoading does nothing, so a running paste is
	 * not stopped. setData must be called before forceLoad, because loadInBackground dereferences
	 * the manager.
	 */
	public static class PasteLoader extends AsyncTaskLoader<List<IItem>> {

		MainLayerManager mLayerManager;

		public PasteLoader(Context context) {
			super(context);
		}

		private List<IItem> mResult;

		@Override
		protected void onStartLoading() {
			if (mResult != null) {
				deliverResult(mResult);
			}

		}

		@Override
		protected void onStopLoading() {

		}

		@Override
		public void deliverResult(List<IItem> data) {
			mResult = data;
			if (isStarted()) {
				super.deliverResult(data);
			}
		}

		public void setData(MainLayerManager layerManager) {
			mLayerManager = layerManager;
		}

		@Override
		public List<IItem> loadInBackground() {

			return mLayerManager.pasteItem();

		}

	}

	/**
	 * Long-pressing an explorer row starts a drag of the folder stored in the row's tag, and
	 * consumes the event.
	 */
	private View.OnLongClickListener onLayerLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Layers layer = (Layers) v.getTag();
			startDragFromExplorer(layer);
			return true;
		}
	};

	/**
	 * Opens the folder menu under the path bar for the rightmost path button's folder. The list
	 * position maps to an action according to the same three cases PathLayerMenuAdapter draws. The
	 * root offers only edit. A folder under a secret ancestor offers delete and edit. Any other
	 * folder adds the purchase-gated secret toggle.
	 */
	private View.OnClickListener onCurPathClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			mDragActionItem = (Layers) v.getTag();

			final PopupWindow menuPopup = new PopupWindow(getActivity());
			menuPopup.setWidth(mPathLayout.getWidth());
			menuPopup.setHeight(LayoutParams.WRAP_CONTENT);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.sort_list, null);
			ListView menuList = (ListView) view.findViewById(R.id.sort_list);
			menuList.setDivider(getResources().getDrawable(R.drawable.menu_mizo));
			LayoutParams lp = menuList.getLayoutParams();
			lp.width = LayoutParams.MATCH_PARENT;
			menuList.setLayoutParams(lp);
			menuList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View itemView,int position, long id) {
					menuPopup.dismiss();

					if (mRootLayer == mDragActionItem) {
						switch (position) {
						case 0:
							CreateFolderDialogFragment.showDialog(mBoxMainFragment, false);
							break;
						}
					} else {
						if (isParentLayerSecret((Layers) mDragActionItem)) {
							switch (position) {
							case 0:
								deleteLayer((Layers) mDragActionItem);
								break;
							case 1:
								CreateFolderDialogFragment.showDialog(mBoxMainFragment, false);
								break;
							}
						} else {
							switch (position) {
							case 0:
								deleteLayer((Layers) mDragActionItem);
								break;
							case 1:
								CreateFolderDialogFragment.showDialog(mBoxMainFragment, false);
								break;
							case 2:
								if(!BaseApplication.getInstance().IsOtherFunctionReleasePurchased()){
									BaseApplication.getInstance().billingInfo(getActivity(),mBoxMainFragment.getString(R.string.secret_function));
								}else{
									SecretConfirmDialogFragment.showDialog(mBoxMainFragment,((Layers) mDragActionItem).isSecret());
								}
								break;
							case 3:
								createShortcut((Layers) mDragActionItem);
								break;
							}

						}
					}
				}
			});
			PathLayerMenuAdapter adapter = new PathLayerMenuAdapter(
					getActivity(), (Layers) mDragActionItem);
			menuList.setAdapter(adapter);
			menuPopup.setContentView(view);
			menuPopup.setFocusable(true);
			menuPopup.setTouchable(true);
			menuPopup.setOutsideTouchable(true);
			menuPopup.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.menu_background)));
			menuPopup.showAsDropDown(mPathLayout, 0, 0);

		}
	};

	/**
	 * Tapping the parent's path button navigates to it through clickLayer, adding a history node.
	 */
	private View.OnClickListener onParentPathClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Layers layer = (Layers) v.getTag();
			clickLayer(layer);
		}
	};

	/**
	 * Fixed menu rows whose count mirrors the click handler's cases: 1 for the root, 2 under a
	 * secret ancestor, 3 otherwise. getItem returns null and every id is 0, so the click handler
	 * acts on the list position alone.
	 */
	class PathLayerMenuAdapter extends BaseAdapter {
		private LayoutInflater mInfInflater;
		Layers mLayer;
		boolean mRootFlag;
		int mCount;
		boolean mParentSecretFlag;

		public PathLayerMenuAdapter(final Context aContext, Layers layer) {
			super();
			mLayer = layer;
			if (mLayer == mRootLayer) {
				mRootFlag = true;
				mCount = 1;
			} else {
				if (isParentLayerSecret(mLayer)) {
					mParentSecretFlag = true;
					mCount = 2;
				} else {
					mCount = 3;
				}
			}
			mInfInflater = LayoutInflater.from(aContext);

		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(final int aPosition) {
			return null;
		}

		@Override
		public long getItemId(final int aPosition) {
			return 0;
		}

		@Override
		public View getView(final int aPosition, View aView, ViewGroup aParent) {
			ImageView iconImageView;
			TextView text;
			if (aView == null) {
				aView = mInfInflater.inflate(R.layout.icon_spinner_dropdown_item,null);
			}
			iconImageView = (ImageView) aView.findViewById(R.id.icon);
			text = (TextView) aView.findViewById(R.id.text);

			if (mRootFlag) {
				switch (aPosition) {
				case 0:
					iconImageView.setImageResource(R.drawable.layer_edit);
					text.setText(R.string.edit_item);
					break;
				}
			} else {
				if (mParentSecretFlag) {
					switch (aPosition) {
					case 0:
						iconImageView.setImageResource(R.drawable.trash);
						text.setText(R.string.delete_item);
						break;
					case 1:
						iconImageView.setImageResource(R.drawable.layer_edit);
						text.setText(R.string.edit_item);
						break;
					}
				} else {
					switch (aPosition) {
					case 0:
						iconImageView.setImageResource(R.drawable.trash);
						text.setText(R.string.delete_item);
						break;
					case 1:
						iconImageView.setImageResource(R.drawable.layer_edit);
						text.setText(R.string.edit_item);
						break;
					case 2:
						iconImageView.setImageResource(R.drawable.key3);
						text.setText(R.string.secret_setting);
						break;
					}
				}
			}
			return aView;
		}
	}

}
