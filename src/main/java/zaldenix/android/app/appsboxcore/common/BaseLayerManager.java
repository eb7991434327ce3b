/*
 * Keeps a tree of folder layers loaded from LayerDB and shows it as a flat column of inflated rows
 * in mLayerRootLayout, where depth is shown as a left margin of depth times mShiftSize.
 * setRootLayer finds or creates the root; setLayer inflates one row and loads that layer's
 * children on first use; setLayersOnly and setLayersView add the rows in pre-order, so each row
 * sits above its descendants. Opening and closing go through clickLayerOpen and visibleView, which
 * change row visibility, and setScroll uses countLayer to bring a layer into view. saveLayerOpen
 * and restoreLayerOpen store and replay the ids of open layers in the same pre-order walk.
 * mLayerRootLayout and mBothScrollView are not assigned in this class, so subclasses must set them
 * before rows are added or scrolled; subclasses also supply initLayer, the state methods and
 * click.
 */
package zaldenix.android.app.appsboxcore.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.ShortcutActivity;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.IItem;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.view.BothScrollView02;
import zaldenix.android.app.appsboxcore.view.SortableListViewLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class BaseLayerManager {

	protected LayoutInflater mInflater;
	protected LayerDB mDb;
	/**
	 * Passed to every LayerDB query; when false, visibleView leaves secret layers and their
	 * subtrees untouched.
	 */
	protected boolean mSecretFlag;
	/**
	 * createLayer refreshes this grid's adapter only when it is non-null.
	 */
	protected GridView mLayerGrid;

	/**
	 * The selected layer: createLayer adds folders under it, deleteApp removes apps from it, and
	 * setSelectLayer checks against it.
	 */
	protected Layers mCurLayer;
	protected Layers mRootLayer;

	protected SortableListViewLayout mRootLayout;

	protected ViewGroup mLayerRootLayout;
	protected BothScrollView02 mBothScrollView;

	protected View mLayerWidthView;

	/**
	 * Row height in pixels; setScroll multiplies row counts by it to get vertical offsets, so it
	 * must match the real row height, including the 0.75 compact scale.
	 */
	protected int mLayerHeight;
	/**
	 * Horizontal indent per depth level in pixels, used for row margins and for horizontal
	 * scrolling.
	 */
	protected int mShiftSize;

	// エクスプローラーのアイテムサイズ（0 の場合は縮小表示）
	protected int mExplorerItemSize;

	/**
	 * getDragActionLayer returns this only when it is a Layers, and null for an App or for null.
	 */
	protected IItem mDragActionItem;
	protected App mDragDummyApp;
	protected int mDragActionViewDismissDistance;

	public static final String SAVE_BUNDLE_LAYER_OPEN_FLAG_ARRAY = "layer_open_flag_array";
	public static final String SAVE_BUNDLE_CUR_LAYER_ID = "cur_layer_id";

	/**
	 * Orders items by String.compareTo on their names, which is case-sensitive: "Zoo" sorts before
	 * "apple" because uppercase code points are lower.
	 */
	public Comparator<IItem> ItemComparator = new Comparator<IItem>() {
		@Override
		public int compare(IItem arg0, IItem arg1) {
			return arg0.getName().compareTo(arg1.getName());
		}
	};

	protected Handler mHandler;
	// ランチャーアイコンの密度
	protected int mIconDpi;

	public Layers getDragActionLayer() {
		if (mDragActionItem instanceof Layers) {
			return (Layers) mDragActionItem;
		}
		return null;
	}

	public Layers getCurLayer() {
		return mCurLayer;
	}

	/**
	 * The query uses a throwaway parent with id -1 at depth 0 to fetch top-level layers; if there
	 * are none, a root is created and the query is run again. The first result becomes the root,
	 * is renamed "/" and is written back with setLayersDBOnly. mDb must be set, which the
	 * constructor does.
	 */
	protected void setRootLayer() {
		// ///////////////フォルダ/////////////////
		Layers root_prev_layer = new Layers();	
		root_prev_layer.setId(-1);

		List<Layers> layer_list = mDb.getLayers(root_prev_layer, 0, mSecretFlag, false);
		if (layer_list.size() == 0) {
			mDb.createRootLayer();
			layer_list = mDb.getLayers(root_prev_layer, 0, mSecretFlag, false);
		}

		mRootLayer = layer_list.get(0);
		mRootLayer.setLayer_name("/");

		mCurLayer = mRootLayer;
		mDb.setLayersDBOnly(mRootLayer, mSecretFlag, false);
	}

	@SuppressLint("NewApi")
	public BaseLayerManager(Fragment fragment) {
		// Set first because getActivity and getResources both go through mFragment; the fragment
		// must already be attached, or getActivity returns null.
		this.mFragment = fragment;
		mHandler = new Handler();
		mDb = LayerDB.getInstance(getActivity());
		mInflater = getActivity().getLayoutInflater();

		mShiftSize = getResources().getDimensionPixelSize(R.dimen.layer_shift_size);
		mLayerHeight = getResources().getDimensionPixelSize(R.dimen.layer_height);

		mDragActionViewDismissDistance = getResources().getDimensionPixelSize(
				R.dimen.dragActionViewDismissDistance);
		mDragDummyApp = new App();
		// Id -2 sets the drag placeholder apart from the -1 placeholder parent used in
		// setRootLayer.
		mDragDummyApp.setId(-2);

		ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(
				Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Below Honeycomb the field keeps its default of 0.
			mIconDpi = activityManager.getLauncherLargeIconDensity();
		}

		// The stored preference is parsed as an int and throws NumberFormatException on
		// non-numeric text. A value of 0 selects compact rows: the compound multiply truncates, so
		// a 50px height becomes 37.5 and then 37.
		mExplorerItemSize = Integer.parseInt(new PreferenceUtil(getActivity()).getString("layer_icon_size", "1"));
		if (mExplorerItemSize == 0) {
			mLayerHeight *= 0.75f;
		}
	}

	protected FragmentActivity getActivity() {
		return mFragment.getActivity();
	}

	protected Resources getResources() {
		return mFragment.getResources();
	}

	private Fragment mFragment;

	public abstract void initLayer(Bundle savedInstanceState);

	protected abstract void restoreInstanceState(Bundle savedInstanceState);

	public abstract void saveInstanceState(Bundle outState);

	public View getLayerWidthView() {
		return mLayerWidthView;
	}

	// フラグを保存する＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿＿
	public int[] saveLayerOpen() {
		// 開いているレイヤーのIDを収納する
		List<Integer> open_flag_list = new ArrayList<Integer>();
		// Walks the tree from the root in pre-order, collecting the ids of open layers, then
		// copies them into an int[] for a Bundle. restoreLayerOpen relies on this exact order.
		saveLayerOpen(mRootLayer, open_flag_list);

		int[] open_flag_array = new int[open_flag_list.size()];
		int i = 0;
		for (int id : open_flag_list) {
			open_flag_array[i++] = id;
		}

		return open_flag_array;
	}

	// フラグを保存
	// 保存用に作成
	public void saveLayerOpen(Layers layer, List<Integer> open_flag_list) {
		// Children are visited even when this layer is closed, so an open layer inside a closed
		// parent is still recorded.
		if (layer.isOpen()) {
			// 開いているフォルダだけ記憶
			open_flag_list.add(layer.getId());
		}

		List<Layers> child_list = layer.getLayer_list();
		if (child_list == null || child_list.size() == 0) {
			// 小レイヤー無いフォルダならリターン
			return;
		}

		// 保存する
		for (Layers child_layer : child_list) {
			saveLayerOpen(child_layer, open_flag_list);
		}
	}

	public void changeExplorerSize(int value) {

		// The height is re-read from the resource before scaling, so repeated switches to 0 do not
		// compound the 0.75 factor, and switching back restores the full size.
		mExplorerItemSize = value;
		mLayerHeight = getResources().getDimensionPixelSize(R.dimen.layer_height);
		if (mExplorerItemSize == 0) {
			mLayerHeight *= 0.75f;
		}

		changeExplorerSize(mRootLayer);

	}
	//レイヤーサイズを更新する
	public void changeExplorerSize(Layers layer) {

		// レイヤー表現用の枠業
		View view = layer.getView();
		// Every layer in the subtree must already have a row view from setLayer.
		TextView layer_name = (TextView) view.findViewById(R.id.textView1);
		LinearLayout l = (LinearLayout) view.findViewById(R.id.parent);
		ImageButton ib = (ImageButton) view.findViewById(R.id.imageButton1);
		ImageView folder_image = (ImageView) view.findViewById(R.id.folder_image);
		ImageView secret = (ImageView) view.findViewById(R.id.secret);
		View iconLayout = view.findViewById(R.id.iconLayout);

		// Unlike setLayer, which scales the inflated params in place, this computes absolute sizes
		// from resources, so the same row can move between compact and full size in either
		// direction.
		int layerHeight = getResources().getDimensionPixelSize(R.dimen.layer_height);
		int layerIcon = getResources().getDimensionPixelSize(R.dimen.layer_icon_size);
		int secretSize = getResources().getDimensionPixelSize(R.dimen.layer_item_secret_size);
		int textSize = getResources().getDimensionPixelSize(R.dimen.layer_text_size);

		if (mExplorerItemSize == 0) {
			layerHeight *= 0.75f;
			layerIcon *= 0.75f;
			secretSize *= 0.75f;
			textSize *= 0.75f;
		}

		ViewGroup.LayoutParams lp;

		lp = l.getLayoutParams();
		lp.height = layerHeight;
		l.setLayoutParams(lp);

		lp = ib.getLayoutParams();
		lp.height = layerHeight;
		lp.width = layerHeight;
		ib.setLayoutParams(lp);

		lp = folder_image.getLayoutParams();
		lp.height = layerIcon;
		lp.width = layerIcon;
		folder_image.setLayoutParams(lp);

		lp = secret.getLayoutParams();
		lp.height = secretSize;
		lp.width = secretSize;
		secret.setLayoutParams(lp);

		lp = iconLayout.getLayoutParams();
		lp.height = layerIcon;
		lp.width = layerIcon;
		iconLayout.setLayoutParams(lp);

		// The size is given in pixels because the resource was read as a pixel dimension.
		layer_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		List<Layers> child_list = layer.getLayer_list();
		if (child_list == null || child_list.size() == 0) {
			// 小レイヤー無いフォルダならリターン
			return;
		}

		for (Layers child_layer : child_list) {
			changeExplorerSize(child_layer);
		}
	}

	// フラグを復旧
	public void restoreLayerOpen(int[] open_flag_array) {
		// Consumes the saved ids starting at position 0 of the array.
		restoreLayerOpen(mRootLayer, open_flag_array, 0);
	}

	// 開いているフラグを再帰的に復旧し、次に参照する配列の位置を返す
	public int restoreLayerOpen(Layers layer, int[] open_flag_array, int index) {
		// レイヤーフラグの保存されている数を超えたらリターン
		if (open_flag_array.length == index) {
			return index;
		}

		// 相違なければ開いているフラグを設定する
		if (layer.getId() == open_flag_array[index]) {
			// Only the next expected id is matched, which works because saving and restoring walk
			// in the same pre-order. With [3,7], the root (id 1) does not match, layer 3 matches
			// and index becomes 1, then 7 matches and index becomes 2, ending the walk. A saved id
			// with no layer in the tree never matches, so the ids after it are not applied. Layers
			// are only ever set open here, never closed.
			layer.setOpen(true);
			++index;
		}

		List<Layers> child_list = layer.getLayer_list();
		if (child_list == null || child_list.size() == 0) {
			// 小レイヤー無いフォルダならリターン
			return index;
		}

		for (Layers child_layer : child_list) {
			index = restoreLayerOpen(child_layer, open_flag_array, index);

			// 保存数をこえたらループ終了
			if (open_flag_array.length == index) {
				break;
			}
		}

		return index;

	}

	/**
	 * A depth-first search from the root that returns the first layer in pre-order with the id, or
	 * null when none matches.
	 */
	protected Layers restoreCurLayer(int id) {
		return restoreCurLayer(mRootLayer, id);
	}

	public Layers restoreCurLayer(Layers layer, int id) {
		Layers r_layer = null;

		if (layer.getId() == id) {
			return layer;
		}

		List<Layers> child_list = layer.getLayer_list();
		if (child_list == null || child_list.size() == 0) {
			// 小レイヤー無いフォルダならリターン
			return null;
		}

		for (Layers child_layer : child_list) {
			r_layer = restoreCurLayer(child_layer, id);
			if (r_layer != null) {
				break;
			}
		}

		return r_layer;
	}

	/**
	 * Rows are appended in pre-order, so each layer's row precedes its descendants. setLayer fills
	 * a null child list from the database before its size is read here.
	 */
	protected void setLayersOnly(List<Layers> list) {
		for (Layers layer : list) {
			View view = setLayer(layer);
			mLayerRootLayout.addView(view);

			List<Layers> child_list = layer.getLayer_list();
			if (child_list.size() != 0) {
				setLayersOnly(child_list);
			}
		}
	}

	/**
	 * Clears the view reference of every layer from the root down.
	 */
	public synchronized void finish() {
		List<Layers> tmp_list = new ArrayList<Layers>();
		tmp_list.add(mRootLayer);

		detachLayerView(tmp_list);
	}

	public void detachLayerView(List<Layers> list) {
		for (Layers layer : list) {
			layer.setView(null);

			List<Layers> child_list = layer.getLayer_list();
			if (child_list.size() != 0) {
				detachLayerView(child_list);
			}
		}
	}

	/**
	 * Re-adds rows that already exist. index -1 means append; otherwise each row is inserted at
	 * index, and the advanced index is returned so the next sibling lands after all descendants.
	 * If layer_on is not -1, it sets the depth, hides the row and resets the margin. Depth 2 with
	 * a 20px shift gives 40px, and its children get depth 3 and 60px.
	 */
	protected int setLayersView(List<Layers> list, int index, int layer_on) {
		for (Layers layer : list) {
			View view = layer.getView();
			if (layer_on != -1) {
				layer.setLayer_on(layer_on);
				view.setVisibility(View.GONE);

				// レイヤーの階層を表現するために左側から余分な空間を設ける
				LinearLayout l = (LinearLayout) view.findViewById(R.id.parent);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) l.getLayoutParams();
				lp.leftMargin = layer.getLayer_on() * mShiftSize;
				l.setLayoutParams(lp);
			}

			if (index == -1) {
				mLayerRootLayout.addView(view);
			} else {
				mLayerRootLayout.addView(view, index);
				index++;
			}

			List<Layers> child_list = layer.getLayer_list();
			if (child_list.size() != 0) {
				if (index == -1) {
					setLayersView(child_list, index, layer_on != -1 ? layer_on + 1 : -1);
				} else {
					index = setLayersView(child_list, index, layer_on != -1 ? layer_on + 1 : -1);
				}
			}
		}

		return index;
	}

	/**
	 * A non-root row starts hidden when its parent is missing, closed or hidden, so the parent's
	 * view must be set before its children's, which the pre-order callers ensure.
	 */
	protected View setLayer(Layers layer) {
		View view = mInflater.inflate(R.layout.layer_item, null);

		if (layer != mRootLayer) {
			if (layer.getParent_layer() == null
					|| !layer.getParent_layer().isOpen() || layer.getParent_layer().getView()
							.getVisibility() == View.GONE) {
				view.setVisibility(View.GONE);
			}
		}

		TextView layer_name = (TextView) view.findViewById(R.id.textView1);
		LinearLayout l = (LinearLayout) view.findViewById(R.id.parent);
		ImageButton ib = (ImageButton) view.findViewById(R.id.imageButton1);
		ImageView folder_image = (ImageView) view.findViewById(R.id.folder_image);
		ImageView secret = (ImageView) view.findViewById(R.id.secret);
		View iconLayout = view.findViewById(R.id.iconLayout);

		// Compact mode scales the inflated layout params by 0.75, and the int fields truncate the
		// result.
		if (mExplorerItemSize == 0) {
			ViewGroup.LayoutParams lp;

			lp = l.getLayoutParams();
			lp.height *= 0.75f;
			l.setLayoutParams(lp);

			lp = ib.getLayoutParams();
			lp.height *= 0.75f;
			lp.width *= 0.75f;
			ib.setLayoutParams(lp);

			lp = folder_image.getLayoutParams();
			lp.height *= 0.75f;
			lp.width *= 0.75f;
			folder_image.setLayoutParams(lp);

			lp = secret.getLayoutParams();
			lp.height *= 0.75f;
			lp.width *= 0.75f;
			secret.setLayoutParams(lp);

			lp = iconLayout.getLayoutParams();
			lp.height *= 0.75f;
			lp.width *= 0.75f;
			iconLayout.setLayoutParams(lp);

			layer_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (layer_name.getTextSize() * 0.75f));
		}

		// 秘密フラグによって表示
		if (layer.isSecret()) {
			secret.setVisibility(View.VISIBLE);
		}

		// フォルダアイコンを設定
		folder_image.setImageResource(Constants.IMAGETYPEARRAY[layer.getImage_type()]);

		// レイヤーの階層を表現するために左側から余分な空間を設ける
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) l.getLayoutParams();
		// Depth times shift gives the indent: depth 3 with 16px gives 48px.
		lp.leftMargin = layer.getLayer_on() * mShiftSize;
		l.setLayoutParams(lp);

		// The tags let the two shared listeners recover the Layers from whichever view was
		// clicked.
		view.setTag(layer);
		l.setTag(layer);
		ib.setTag(layer);

		// レイヤービューをレイヤーに関連付け
		layer.setView(view);

		List<Layers> child_list = layer.getLayer_list();
		if (child_list == null) {
			// Children are loaded once, at depth plus one, the first time this layer is rendered;
			// later calls reuse the cached list.
			layer.setLayer_list(mDb.getLayers(layer, layer.getLayer_on() + 1, mSecretFlag, true));
			child_list = layer.getLayer_list();
		}

		// 子レイヤーがあるかどうか判別
		if (child_list == null || child_list.size() == 0) {
			// INVISIBLE rather than GONE keeps the arrow's space in the row.
			ib.setVisibility(View.INVISIBLE);
		} else {
			ib.setVisibility(View.VISIBLE);

			// フラグによってイメージが異なる
			if (layer.isOpen()) {
				ib.setImageResource(R.drawable.layer_allow_open);
			} else {
				ib.setImageResource(R.drawable.layer_allow_close);
			}
		}

		layer_name.setText(layer.getLayer_name());

		ib.setOnClickListener(onClickLayerOpenListener);
		view.setOnClickListener(onLayerClickListener);

		return view;
	}

	/**
	 * A negative id from the insert is normalized to -1 and nothing else changes. On success, the
	 * new layer is put into the sibling list and the row column at its name-sorted position.
	 */
	public int createLayer(String folderName, int iconType) {
		// データ追加
		int id = mDb.insert(folderName, mCurLayer.getId(), iconType);

		if (id < 0) {
			id = -1;
		} else {
			// 追加成功の場合
			// レイヤーを作成
			Layers createLayer = new Layers(id, folderName, iconType, mCurLayer);
			View newView = setLayer(createLayer);

			newView.setVisibility(View.VISIBLE);

			// 同一の親のレイヤーは名前順に並べる
			ArrayList<Layers> old_list = mCurLayer.getLayer_list();

			if (old_list.size() != 0) {
				int i = 0;
				for (; i < old_list.size(); i++) {
					Layers l = old_list.get(i);
					// The new row goes just before the first sibling whose name sorts after it.
					// With siblings "a" and "c", a new "b" is inserted before c's row and at list
					// position 1.
					if (createLayer.getLayer_name().compareTo(l.getLayer_name()) < 0) {
						int new_index = mLayerRootLayout.indexOfChild(l.getView());
						mLayerRootLayout.addView(newView, new_index);

						old_list.add(i, createLayer);
						break;
					}
				}
				// 最後尾に追加する場合は、最後の子孫レイヤーの後ろに置く
				if (i == old_list.size()) {
					Layers prevLayer = old_list.get(old_list.size() - 1);

					ArrayList<Layers> tmpList = prevLayer.getLayer_list();

					while (tmpList != null && tmpList.size() != 0) {
						prevLayer = tmpList.get(tmpList.size() - 1);
						tmpList = prevLayer.getLayer_list();
					}

					int new_index = mLayerRootLayout.indexOfChild(prevLayer.getView());
					mLayerRootLayout.addView(newView, new_index + 1);

					old_list.add(i, createLayer);
				}
			} else {
				// With no siblings, the new row sits directly below its parent's row.
				int new_index = mLayerRootLayout.indexOfChild(mCurLayer.getView());
				mLayerRootLayout.addView(newView, new_index + 1);

				old_list.add(0, createLayer);
			}

			// 最後はカレントを展開する
			clickLayerOpen(mCurLayer, true);
			setScroll(createLayer);

			// GridViewに新規フォルダを表示させるのが目的
			mCurLayer.setIcon(null);
			if (mLayerGrid != null) {
				BaseAdapter ia = (BaseAdapter) mLayerGrid.getAdapter();
				ia.notifyDataSetChanged();
			}

			// 如果有重叠在首页的 快捷栏，刷新
			CommonUtil.reloadWidget(getActivity(), mCurLayer.getId());
		}

		return id;
	}

	/**
	 * count[0] ends as the 1-based row number of cur among rows reachable through open layers. If
	 * the row's bottom is below the viewport, the bottom is aligned; if its top is above, the top
	 * is aligned. With row 10, height 40, viewport 200 and scrollY 0, 200 < 400 gives scrollY 200.
	 * The horizontal case does the same with the indent.
	 */
	protected void setScroll(Layers cur) {

		int[] count = new int[1];

		// スクロールの座標を上下動的に変える
		countLayer(mRootLayer, cur, count);

		int scrollX = mBothScrollView.getScrollX();
		int scrollY = mBothScrollView.getScrollY();

		// 上下のスクロールの座標を設定する
		if (mBothScrollView.getScrollY() + mBothScrollView.getHeight() < count[0] * mLayerHeight) {

			scrollY = count[0] * mLayerHeight - mBothScrollView.getHeight();

		} else if (mBothScrollView.getScrollY() > (count[0] - 1) * mLayerHeight) {

			scrollY = (count[0] - 1) * mLayerHeight;

		}

		// 左右のスクロールの座標を設定する
		if (mBothScrollView.getScrollX() + mBothScrollView.getWidth() < cur.getLayer_on() * mShiftSize) {

			scrollX = cur.getLayer_on() * mShiftSize - mBothScrollView.getWidth();

		} else if (mBothScrollView.getScrollX() > cur.getLayer_on() * mShiftSize) {

			scrollX = cur.getLayer_on() * mShiftSize;

		}

		mBothScrollView.scrollTo(scrollX, scrollY);

	}

	// 用于打开或关闭一个Layer的树
	protected void clickLayerOpen(Layers open_layer, Boolean open) {
		// Id -1 is the placeholder parent of the root, which has no row to toggle.
		if (open_layer.getId() == -1) {
			return;
		}

		ArrayList<Layers> list = open_layer.getLayer_list();

		View view = open_layer.getView();
		ImageButton ib = (ImageButton) view.findViewById(R.id.imageButton1);

		// A layer with no children is forced closed and its arrow hidden.
		if (list == null || list.size() == 0) {
			open_layer.setOpen(false);
			ib.setVisibility(View.INVISIBLE);
		} else {
			// レイヤーの開くフラグ設定する
			// そしてビューのサイズや表示フラグ設定する
			if (open == null) {
				// A null argument toggles the layer, while TRUE or FALSE forces that state.
				open_layer.setOpen(!open_layer.isOpen());
			} else {
				open_layer.setOpen(open);
			}

			visibleView(list, open_layer.isOpen() ? View.VISIBLE : View.GONE);
			ib.setVisibility(View.VISIBLE);

			// フラグによってイメージが異なる
			ib.setImageResource((open_layer.isOpen() ? R.drawable.layer_allow_open
					: R.drawable.layer_allow_close));

		}

		// The selection is re-checked afterwards, because a closed layer may hide the current
		// selection.
		setSelectLayer(open_layer);
	}

	// ユーザーが＞をクリックされる場合は、ハンドラーを利用
	// スクロールを調整する
	protected void arrowLayerOpen(final Layers open_layer) {
		// 詳細は clickLayerOpenを参考
		clickLayerOpen(open_layer, null);

		// The scrolls are posted through mHandler instead of run at once. Scrolling first to the
		// last visible descendant and then to the layer itself shows as much of the opened subtree
		// as fits, while keeping the layer on screen when the subtree is taller than the viewport.
		if (open_layer.isOpen()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setScroll(lastVisibleView(open_layer));
					setScroll(open_layer);
				}
			});
		}
	}

	// 選択されたレイヤーを設定
	protected void setSelectLayer(Layers cur_root_layer) {

		// カレントレイヤーが選択されたレイヤーの親か判別
		for (Layers tmp_l = mCurLayer; tmp_l != mRootLayer; tmp_l = tmp_l.getParent_layer()) {
			if (tmp_l == cur_root_layer) {
				clickLayer(cur_root_layer);
				return;
			}
		}

		// 親でない場合は
		// ただレイヤーが選択された状態で変われば
		if (cur_root_layer == mRootLayer) {
			clickLayer(cur_root_layer);
		}
	}

	/**
	 * Nothing happens when the layer is already current, is null or has no row. Otherwise its
	 * parent is opened first if closed, and the return value tells whether the selection changed.
	 */
	public boolean clickLayer(Layers clayer) {
		boolean changed = false;
		// 現在の前層を開く
		if (mCurLayer != clayer && clayer != null && clayer.getView() != null) {
			Layers p_l = clayer.getParent_layer();
			if (!p_l.isOpen()) {
				clickLayerOpen(p_l, null);
			}

			click(clayer);
			changed = true;
		}
		return changed;
	}

	// 具体的なクリック時の動作（サブクラスで実装）
	protected void click(Layers clayer) {
	}

	// アプリをカレントレイヤーから削除する
	protected void deleteApp(App app) {
		// The app is removed from the database, then from the in-memory list, and then the grid is
		// refreshed; this method expects mLayerGrid to be set.
		mDb.delete_app(app);

		ArrayList<App> list = mCurLayer.getApp_list();

		list.remove(app);

		// GridViewに新規フォルダを表示させるのが目的
		mCurLayer.setIcon(null);
		BaseAdapter ia = (BaseAdapter) mLayerGrid.getAdapter();
		ia.notifyDataSetChanged();

		// 如果有重叠在首页的 快捷栏，刷新
		CommonUtil.reloadWidget(getActivity(), mCurLayer.getId());
	}

	protected void visibleView(ArrayList<Layers> layer_list, int visible) {
		// Descends only into open layers, so children of closed layers keep their GONE state.
		for (Layers layer : layer_list) {
			// 秘密モードでなければ秘密レイヤーは飛ばす
			if (!(!mSecretFlag && layer.isSecret())) {
				View v = layer.getView();
				v.setVisibility(visible);

				ArrayList<Layers> child_list = layer.getLayer_list();
				// レイヤーが開く、さらに複数の子あり
				if (layer.isOpen() && child_list.size() != 0) {
					visibleView(child_list, visible);
				}
			}
		}
	}

	// 対象レイヤーまでの表示行数を数える（見つかった場合は -1 を返す）
	protected int countLayer(Layers curLayer, Layers targetLayer, int[] count) {

		// Each visited row is counted before it is compared. -1 unwinds the search once the target
		// is found, and 1 means it was not found in this subtree. Closed layers are not descended
		// into, which matches the visible rows. With an open root holding a closed A and then B,
		// targeting B gives counts 1, 2, 3.
		++count[0];

		if (targetLayer == null || curLayer != targetLayer) {

			// このレイヤーが開く場合（設置スクロール用）
			if (curLayer.isOpen()) {

				ArrayList<Layers> list = curLayer.getLayer_list();

				for (Layers layers : list) {

					int c = countLayer(layers, targetLayer, count);

					if (c == -1) {
						return -1;
					}
				}

			}

			return 1;
		}

		return -1;
	}

	/**
	 * Builds the outer intent that asks a launcher for a shortcut; the inner intent starts
	 * ShortcutActivity with the folder path as its "path" extra. The icon comes from
	 * IMAGETYPE_SHORTCUT_ARRAY, indexed by the layer's image type.
	 */
	public Intent createShortcutIntent(Layers layer) {
		Intent shortcutIntent = new Intent(getActivity(), ShortcutActivity.class);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// パスをセットする
		shortcutIntent.putExtra("path", getFolderPath(layer));

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, layer.getLayer_name());
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(getActivity(),
				Constants.IMAGETYPE_SHORTCUT_ARRAY[layer.getImage_type()]);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		return intent;
	}

	// フォルダが屋根まで一個一個パス名を取得する
	public String getFolderPath(Layers layer) {
		// Prepends "/name" for each layer up the parent chain until the root. Root, then Games,
		// then Puzzle gives "/Games/Puzzle", and the root itself gives "/".
		StringBuilder path = new StringBuilder();
		for (Layers tmp_layer = layer; tmp_layer != mRootLayer; tmp_layer = tmp_layer.getParent_layer()) {
			// 名前は前から付けていく
			path.insert(0, tmp_layer.getLayer_name());
			// パス文字は前から付けていく
			path.insert(0, "/");
		}
		if (path.length() == 0) {
			path.append("/");
		}

		return path.toString();
	}

	/**
	 * Follows the last child while the layer is open and has children, returning the bottom
	 * visible row of the subtree.
	 */
	private Layers lastVisibleView(Layers layer) {
		while (true) {
			List<Layers> child_list = layer.getLayer_list();
			if (layer.isOpen() && child_list.size() != 0) {
				layer = child_list.get(child_list.size() - 1);
			} else {
				break;
			}
		}
		return layer;
	}

	// グリッドのアダプターを更新する
	public void updateGridAdapter() {
		// 具体执行由子类完成
	}

	/**
	 * The arrow button's listener toggles the tagged layer and scrolls to it.
	 */
	protected View.OnClickListener onClickLayerOpenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Layers open_layer = (Layers) v.getTag();
			arrowLayerOpen(open_layer);
		}
	};

	/**
	 * The row's listener selects the tagged layer.
	 */
	protected View.OnClickListener onLayerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Layers layer = (Layers) v.getTag();
			clickLayer(layer);
		}
	};
}
