/*
 * Runs the main screen: a scrollable pane of layers and a grid of apps and Layers items, split by
 * a border the user can drag. onCreate builds a MainLayerManager, onCreateView wires the views
 * through setView, and onActivityCreated registers two broadcast receivers, initializes the layers
 * and places the border on the first pre-draw. Package and reload broadcasts become calls on the
 * manager, posted to mHandler and skipped once the view is gone. onDestroyView records scroll
 * positions, unregisters both receivers and finishes the manager. The manager reads views and
 * saved positions back through the getters.
 */
package zaldenix.android.app.appsboxcore.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import zaldenix.android.app.appsboxcore.AppsRootActivity;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.IItem;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.BaseBoxFragment;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.Constants;
import zaldenix.android.app.appsboxcore.common.ToastUtil;
import zaldenix.android.app.appsboxcore.main.dialog.CreateFolderDialogFragment;
import zaldenix.android.app.appsboxcore.main.itemselect.ItemAddFragment;
import zaldenix.android.app.appsboxcore.view.BothScrollView02;
import zaldenix.android.app.appsboxcore.view.SortableListViewLayout;

import com.navdrawer.SimpleSideDrawer;

import java.util.List;

public class BoxMainFragment extends BaseBoxFragment {

	/**
	 * Both action suffixes are prefixed with the app's own package name when the reload filter is
	 * built, and the reload receiver does the same when it matches.
	 */
	public static final String ACTION_SHORTCUT = ".ACTION_SHORTCUT";
	public static final String ACTION_RELOAD = ".ACTION_RELOAD";
	/** secret のバンドルキー */
	private static final String EXTRA_SAVE_SECRET = "secret";

	/**
	 * The same instance is also stored in mBaseLayerManager in onCreate, so the base class and
	 * this fragment share one manager.
	 */
	private MainLayerManager mLayerManager;
	private View mView;
	/**
	 * Parsed from string preferences and compared again in onResume, so a change made in settings
	 * is applied without recreating the fragment.
	 */
	private int mFolderColumnSize;
	private int mExplorerItemSize;
	/**
	 * Passed to App.app_execute on every app launch from the grid.
	 */
	private boolean mblRunFinish;
	private View mSortButton;

	private FrameLayout mBorderTouch;
	private FrameLayout mBorderDisp;
	private GridView mLayerGridView;
	private View mDragModeActionLayout;
	private ViewGroup mPathLayout;
	private View mPasteLayout;
	private View mTrashLayout;
	private BothScrollView02 mLayersView;
	private LinearLayout mRootLayerLayout;
	private View mPrevButton;
	private View mNextButton;
	private SortableListViewLayout mExplorerLayoutRoot;
	private ViewGroup mLayersViewParent;
	/**
	 * mScrollX, mScrollY, mGridIndex and mGridPositionY are captured in onDestroyView and only
	 * read back through getters, so they hold 0 until the first view is destroyed.
	 */
	private int mScrollX;
	private int mScrollY;
	private boolean mSecretFlag;
	private int mGridIndex;
	private Bundle mSavedInstanceState;
	private boolean mReload;
	private int mGridPositionY;
	private SimpleSideDrawer mSideDrawer;
	/**
	 * When false, onBackPressed returns true without asking the layer manager.
	 */
	private boolean mblBackKey;

	private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The data URI looks like "package:com.example.app", and removing the scheme prefix
			// leaves the bare package name.
			final String packageName = intent.getDataString().replaceFirst("package:", "");

			// During an app update Android also sends REMOVED and ADDED with EXTRA_REPLACING set,
			// so those are ignored here and only the final REPLACED triggers a reload.
			if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// アプリを更新する場合

				if (Intent.ACTION_PACKAGE_REPLACED.equals(action)
				// 自分以外のパッケージの場合のみ処理する
						&& !packageName.equals(getActivity().getPackageName())) {
					// The item-add dialog is asked to schedule its own reload, so it does not keep
					// showing a stale app list.
					itemAddDialogClose();
					// 少し待ってから再読み込みする
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The posted task can run after the fragment's view is destroyed, so the
							// layer manager is touched only while the view is still there.
							if (getView() != null) {
								mLayerManager.reloadApp(packageName);
							}
						}
					}, 1000);
				}
			} else {
				// An outright uninstall, not part of an update, removes the app from the layers on
				// the next handler turn.
				if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					itemAddDialogClose();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (getView() != null) {
								mLayerManager.unInstallApp(packageName);
							}
						}
					});
				} else {
					// The remaining action in the filter is ACTION_PACKAGE_ADDED; it calls
					// CommonUtil.getLauncherAppList with the package and the shared mAppList
					// directly on the receiver callback, without posting.
					itemAddDialogClose();
					CommonUtil.getLauncherAppList(getActivity(), packageName, mAppList);
				}
			}

		}
	};

	private BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 現在のレイヤーに追加する場合と別レイヤーに追加する場合とが存在
			if (action.equals(getActivity().getPackageName() + ACTION_RELOAD)) {
				// Missing extras default to layer 0 and to -1 for create_layer_id, and both are
				// passed unchanged to reloadLayer.
				final int layer_id = intent.getIntExtra("layer_id", 0);
				final int create_layer_id = intent.getIntExtra("create_layer_id", -1);
				itemAddDialogClose();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (getView() != null) {
							mLayerManager.reloadLayer(layer_id, create_layer_id);
						}
					}
				});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launcher app list is loaded before the manager is constructed, so the manager can
		// use getAppList from the start.
		mAppList = CommonUtil.getLauncherAppList(getActivity());

		Intent intent = getActivity().getIntent();
		// On recreation the stored preference wins over the saved flag, and a toast reports the
		// mode if the two differ. On a fresh start the intent extra decides and is written to the
		// preference, so onResume sees no difference.
		if (savedInstanceState != null) {
			boolean save_secret = savedInstanceState.getBoolean(EXTRA_SAVE_SECRET);
			mSecretFlag = mPreferenceUtil.getBoolean("secret",
					false);
			if (mSecretFlag != save_secret) {
				ToastUtil.showToast(getActivity(), getString(
						mSecretFlag ? R.string.secret_on : R.string.secret_off));
			}
		} else {
			mSecretFlag = intent.getBooleanExtra(EXTRA_SAVE_SECRET, false);
			mPreferenceUtil.putBoolean("secret", mSecretFlag);
		}
		mBaseLayerManager = mLayerManager = new MainLayerManager(this, savedInstanceState,
				mSecretFlag, mPreferenceUtil.getBoolean("leave_app_when_uninstall", false));

		// Integer.parseInt throws NumberFormatException if either preference holds a non-numeric
		// string; the defaults are "1" and "0".
		mExplorerItemSize = Integer.parseInt(mPreferenceUtil.getString("layer_icon_size", "1"));
		mFolderColumnSize = Integer.parseInt(mPreferenceUtil.getString("folder_icon_size", "0"));

		mSavedInstanceState = savedInstanceState;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so the next onCreate can detect that the secret mode changed while the fragment
		// was gone.
		outState.putBoolean(EXTRA_SAVE_SECRET, mSecretFlag);
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean tmp_secret_flag = mPreferenceUtil.getBoolean("secret",
				false);
		// シークレットモードが変更されている場合
		if (mSecretFlag != tmp_secret_flag) {
			getActivity().finish();
			Intent intent = new Intent(getActivity().getPackageName() + ".ACTION_ROOT");
			intent.putExtra(EXTRA_SAVE_SECRET, tmp_secret_flag);
			startActivity(intent);
			getActivity().overridePendingTransition(0, 0);
			ToastUtil.showToast(getActivity(), getString(
					tmp_secret_flag ? R.string.secret_on : R.string.secret_off));
		} else {
			// These preferences are read again on each resume, so edits made on a settings screen
			// take effect when the user returns.
			mblBackKey = mPreferenceUtil.getBoolean("back_key", true);
			mblRunFinish = mPreferenceUtil.getBoolean("run_finish", false);
			mLayerManager.setUninstallFlag(mPreferenceUtil.getBoolean("leave_app_when_uninstall", false));
			
			// The column width uses the same formula as setLayerGridView: the larger of the
			// standard and launcher-large icon sizes, times the scale at index mFolderColumnSize,
			// times 1.5. For example, a 72 px icon with a scale entry of 1.0 gives int(108.0) =
			// 108 px. An index outside ICON_SIZE_SCALE throws.
			int size = Integer.parseInt(mPreferenceUtil.getString("folder_icon_size", "0"));
			if (mFolderColumnSize != size) {
				mFolderColumnSize = size;
				// ライヤーアイコンの表示領域を変更
				// 標準アイコンのサイズ
				float size1 = getResources().getDimension(android.R.dimen.app_icon_size);
				// ランチャーの大きいアイコンのサイズ
				int size2 = 0;
				// Before Honeycomb size2 stays 0, so the standard app_icon_size is always the
				// larger value.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					size2 = CommonUtil.launcherLargeIconSize(getActivity());
				}
				float iconSize = (size2 > size1 ? size2 : size1) * Constants.ICON_SIZE_SCALE[getFolderColumnSize()];
				int columnSize = (int) (iconSize * 1.5f);
				mLayerGridView.setColumnWidth(columnSize);
				// The adapter is notified so the existing cells lay out again at the new width.
				ItemAdapter ia = (ItemAdapter) mLayerGridView.getAdapter();
				if (ia != null) {
					ia.notifyDataSetChanged();
				}
			}
			int explorerSize = Integer.parseInt(mPreferenceUtil.getString("layer_icon_size",
					"1"));
			if (mExplorerItemSize != explorerSize) {
				mExplorerItemSize = explorerSize;
				mLayerManager.changeExplorerSize(mExplorerItemSize);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.main2, container, false);
		setView();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//インストレーション
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, and without this data scheme the filter would
		// not match them.
		filter.addDataScheme("package");
		// Every receiver registered here must be unregistered in onDestroyView, or the activity
		// leaks it and it keeps calling into a dead view.
		getActivity().registerReceiver(mPackageReceiver, filter);

		IntentFilter reloadFilter = new IntentFilter();
		reloadFilter.addAction(getActivity().getPackageName() + ACTION_RELOAD);
		reloadFilter.addAction(getActivity().getPackageName() + ACTION_SHORTCUT);
		getActivity().registerReceiver(mReloadReceiver, reloadFilter);

		// Layers are initialized only after both receivers are registered.
		mLayerManager.initLayer(savedInstanceState);

		// Before the first layout all view sizes are 0, so the border is positioned on the first
		// pre-draw. The flag turns later calls into no-ops, and returning true lets drawing
		// continue.
		mView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			private boolean mFirstDraw = true;

			@Override
			public boolean onPreDraw() {
				if (mFirstDraw) {
					initBorderView();
					mFirstDraw = false;
				}
				return true;
			}
		});
	}

	/**
	 * Recomputes the split from the current sizes and the saved separator preference, which
	 * discards any unsaved drag offset.
	 */
	public void onWindowFocusChange() {
		initBorderView();
	}

	/**
	 * The dialog is found by its class-name tag, and one already being removed is left alone. The
	 * popup layer is made non-clickable again so touches reach the views behind it.
	 */
	public void itemAddDialogClose() {
		FragmentManager fm = getFragmentManager();
		ItemAddFragment dialog = (ItemAddFragment) fm.findFragmentByTag(ItemAddFragment.class.getName());
		if (dialog != null && !dialog.isRemoving()) {
			mView.findViewById(R.id.popUpLayout).setClickable(false);// ポップアップを解除する
			dialog.scheduleReload();
		}
	}

	private void setView() {
		mRootLayerLayout = (LinearLayout) mView.findViewById(R.id.root_layer_layout);
		mExplorerLayoutRoot = (SortableListViewLayout) mView.findViewById(R.id.main_root3);
		mLayerGridView = (GridView) mView.findViewById(R.id.gridView1);
		mLayersView = (BothScrollView02) mView.findViewById(R.id.layer_layout_hv);
		// The parent, not the scroll view itself, is resized by the border drag and by
		// initBorderView.
		mLayersViewParent = (ViewGroup) mLayersView.getParent();
		mBorderTouch = (FrameLayout) mView.findViewById(R.id.border);
		mBorderDisp = (FrameLayout) mView.findViewById(R.id.border_v);

		mDragModeActionLayout = mView.findViewById(R.id.editLayout);
		mPasteLayout = mView.findViewById(R.id.pasteLayout);
		mTrashLayout = mView.findViewById(R.id.trashLayout);
		mPathLayout = (ViewGroup) mView.findViewById(R.id.pathLayout);
		mSortButton = mView.findViewById(R.id.sort);

		// The cast assumes the hosting activity is AppsRootActivity; any other host throws
		// ClassCastException here.
		AppsRootActivity activity = (AppsRootActivity) getActivity();
		mSideDrawer = activity.getSideDrawer();
		setItemAppButton();
		setBorderTouch();
		setCreateFolder();
		setLayerGridView();
		setEdit();
		setSideDrawer();

		mPrevButton = mView.findViewById(R.id.prevButtonLayout);
		mNextButton = mView.findViewById(R.id.nextButtonLayout);

	}

	/**
	 * Looks the view up on each call instead of caching it, so it requires mView to exist.
	 */
	public LinearLayout getAdsLayout() {
		return (LinearLayout) mView.findViewById(R.id.adLayout);
	}
	
	private void setSideDrawer() {
		mView.findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSideDrawer.toggleLeftDrawer();
			}
		});
	}

	private void setLayerGridView() {
		// ライヤーアイコンの表示領域を初期化
		float size1 = getResources().getDimension(android.R.dimen.app_icon_size);
		int size2 = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			size2 = CommonUtil.launcherLargeIconSize(getActivity());
		}

		// Shares its width formula with onResume, so both places must change together.
		float iconSize = (size2 > size1 ? size2 : size1) * Constants.ICON_SIZE_SCALE[getFolderColumnSize()];
		int columnSize = (int) (iconSize * 1.5f);
		mLayerGridView.setColumnWidth(columnSize);
		mLayerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				IItem item = (IItem) adapterView.getItemAtPosition(position);
				// In drag mode a tap toggles selection instead of opening. Any non-Layers item is
				// cast to App, so another IItem type would throw here.
				if (mLayerManager.isDragMode()) {
					ItemAdapter ia = (ItemAdapter) adapterView.getAdapter();
					ia.selectItem(position, view);
				} else if (item instanceof Layers) {
					mLayerManager.clickLayer((Layers) item);
				} else {
					App app = (App) item;
					app.app_execute(getActivity(), mblRunFinish);
				}
			}
		});

		mLayerGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				IItem item = (IItem) adapterView.getItemAtPosition(position);
				mLayerManager.setDragMode(item, view, position);
				// Returning true consumes the long press, so no click follows the switch into drag
				// mode.
				return true;
			}
		});

		// Gives press feedback by dimming the touched cell on DOWN and restoring it on UP, CANCEL
		// or OUTSIDE. Returning false leaves click and long-click handling to the GridView.
		mLayerGridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int position;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					position = mLayerGridView.pointToPosition((int) event.getX(), (int) event.getY());
					if (position != AdapterView.INVALID_POSITION) {
						// GridView children cover only the visible cells, so the adapter position
						// is offset by the first visible one: position 15 with 12 first visible is
						// child 3. A null child means the cell has scrolled off screen.
						View view = mLayerGridView.getChildAt(position - mLayerGridView.getFirstVisiblePosition());
						if (view != null) {
							ItemAdapter.ViewFolder viewFolder = (ItemAdapter.ViewFolder) view.getTag();
							viewFolder.icon.setAlpha(120);
							viewFolder.item_name.setTextColor(Color.parseColor("#99000000"));
						}
						ItemAdapter ia = (ItemAdapter) mLayerGridView.getAdapter();
						// The position is stored in the adapter so the release can find the same
						// cell even if the finger moved.
						ia.setTouchPosition(position);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ItemAdapter ia = (ItemAdapter) mLayerGridView.getAdapter();
					position = ia.getTouchPosition();
					int dragPosition = ia.getDragFromPosition();
					// If a drag started from this touch, the dimmed look is left for the drag
					// handling; otherwise the full alpha and the normal text color are restored.
					if (position != AdapterView.INVALID_POSITION && dragPosition == AdapterView.INVALID_POSITION) {
						View view = mLayerGridView.getChildAt(position - mLayerGridView.getFirstVisiblePosition());
						if (view != null) {
							ItemAdapter.ViewFolder viewFolder = (ItemAdapter.ViewFolder) view.getTag();
							viewFolder.icon.setAlpha(255);
							viewFolder.item_name.setTextColor(getResources().getColor(R.color.main_ui_item_name_text));
						}
						ia.setTouchPosition(AdapterView.INVALID_POSITION);
					}
					break;
				}
				return false;
			}
		});
	}

	private void setCreateFolder() {
		View createFolder = mView.findViewById(R.id.createFolderButtonLayout);
		createFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CreateFolderDialogFragment.showDialog(BoxMainFragment.this, true);
			}
		});
	}

	private void setEdit() {
		View editButton = mView.findViewById(R.id.editButtonLayout);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLayerManager.setEditMode();
			}
		});
	}


	
	/*
	 * 上下左右のボーダーのタッチイベント
	 */
	private void setBorderTouch() {
		// The listener keeps the LayoutParams objects and the Configuration it saw when it was
		// created, and changes those params in place. It returns true, so it owns the whole
		// gesture.
		mBorderTouch.setOnTouchListener(new View.OnTouchListener() {
			// 移動する分
			private int svHeight;
			private float mFirstY;
			FrameLayout.LayoutParams border_v_lp = (FrameLayout.LayoutParams) mBorderTouch.getLayoutParams();
			private LinearLayout.LayoutParams sv_cur_lp = (LinearLayout.LayoutParams) mLayersViewParent.getLayoutParams();
			private Configuration config = getResources().getConfiguration();
			private int total;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN records the pane's starting size, the total available length and the first
				// coordinate: Y in portrait, X in landscape.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						svHeight = sv_cur_lp.height;
						total = mExplorerLayoutRoot.getHeight();
						mFirstY = event.getY();
					} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						svHeight = sv_cur_lp.width;
						total = mExplorerLayoutRoot.getWidth();
						mFirstY = event.getX();
					}

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					float y = 0;
					int border_length = 0;
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						y = event.getY() - mFirstY;
						border_length = mBorderDisp.getHeight();
					} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						y = event.getX() - mFirstY;
						border_length = mBorderDisp.getWidth();
					}

					// The new size is the start plus the drag distance, clamped to 0 and total
					// minus border. For example, total 1000, border 20, start 400 and a +700 drag
					// give 1100, which is clamped to 980.
					int sv_height = (int) (svHeight + y);
					// 最小値、最大値ガード
					if (sv_height <= 0) {
						sv_height = 0;
					} else if (sv_height >= total - border_length) {
						sv_height = total - border_length;
					}

					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						sv_cur_lp.height = sv_height;
					} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// 横画面
						sv_cur_lp.width = sv_height;
						// In landscape the layer width view is also resized, so its width tracks
						// the pane width.
						View layer_width_view = mLayerManager.getLayerWidthView();
						ViewGroup.LayoutParams layer_layout_width_lp = layer_width_view.getLayoutParams();
						layer_layout_width_lp.width = sv_height;
						layer_width_view.setLayoutParams(layer_layout_width_lp);
					}
					mLayersViewParent.setLayoutParams(sv_cur_lp);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					// On release the touch strip is centered over the visible border: with a 60 px
					// strip, a 20 px border and a 490 px pane, topMargin is 490 - 20 = 470.
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						// 上下セパレータ位置変更後
						border_v_lp.topMargin = sv_cur_lp.height
								- (mBorderTouch.getHeight() - mBorderDisp.getHeight()) / 2;
						// The pane size is stored as a 0–1 fraction of the usable length, so it
						// survives a change of screen size. For example, 490 / (1000 - 20) = 0.5.
						float position_scale = (float) sv_cur_lp.height
								/ (mExplorerLayoutRoot.getHeight() - mBorderDisp.getHeight());
						if (position_scale < 0) {
							position_scale = 0;
						} else if (position_scale > 1) {
							position_scale = 1;
						}
						// 変更したときの位置を保存する
						mPreferenceUtil.putFloat("separator_position_p", position_scale);

					} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						border_v_lp.leftMargin = sv_cur_lp.width
								- (mBorderTouch.getWidth() - mBorderDisp.getWidth()) / 2;
						float position_scale = (float) sv_cur_lp.width
								/ (mExplorerLayoutRoot.getWidth() - mBorderDisp.getWidth());
						if (position_scale < 0) {
							position_scale = 0;
						} else if (position_scale > 1) {
							position_scale = 1;
						}
						// 変更したときの位置を保存する
						mPreferenceUtil.putFloat("separator_position_l", position_scale);
					}

					mBorderTouch.setLayoutParams(border_v_lp);
				}

				return true;
			}
		});
	}

	private void setItemAppButton() {
		View itemAddButton = mView.findViewById(R.id.itemAddButtonLayout);
		itemAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup layer is made clickable while the dialog shows, so touches do not
				// reach the screen behind it; itemAddDialogClose and onBackPressed make it
				// non-clickable again.
				mView.findViewById(R.id.popUpLayout).setClickable(true);// ポップアップ表示中は背面のタッチを受け付けない
				ItemAddFragment.showItemAddDialog(BoxMainFragment.this);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Positions are read before super.onDestroyView while the views still exist. When the grid
		// has no children, mGridPositionY keeps its previous value.
		mScrollX = mLayersView.getScrollX();
		mScrollY = mLayersView.getScrollY();
		mGridIndex = mLayerGridView.getFirstVisiblePosition();
		if (mLayerGridView.getChildAt(0) != null) {
			mGridPositionY = mLayerGridView.getChildAt(0).getTop();
		}
		getActivity().unregisterReceiver(mPackageReceiver);
		getActivity().unregisterReceiver(mReloadReceiver);
		// The manager is finished after the receivers are gone, so no new broadcast work reaches
		// it.
		mLayerManager.finish();
		super.onDestroyView();
	}

	@SuppressLint("NewApi")
	private void initBorderView() {
		View layer_width_view = mLayerManager.getLayerWidthView();
		int height = mExplorerLayoutRoot.getHeight();
		int width = mExplorerLayoutRoot.getWidth();
		Configuration config = getResources().getConfiguration();
		FrameLayout.LayoutParams border_v_lp = (FrameLayout.LayoutParams) mBorderTouch.getLayoutParams();
		LinearLayout.LayoutParams sv_cur_lp = (LinearLayout.LayoutParams) mLayersViewParent.getLayoutParams();
		ViewGroup.LayoutParams layer_layout_width_lp = layer_width_view.getLayoutParams();
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int borderWidth = mBorderDisp.getWidth();
			int border_v_width = mBorderTouch.getWidth();
			// マージンを 0 にした時の真ん中の位置
			int margin = width / 2 - borderWidth / 2;
			if (defaultPreferences.getBoolean("separator_position_l_save", true)) {
				// 前回の値をセットする保存する・しないが選べる
				float position_scale = defaultPreferences.getFloat("separator_position_l", 0.5f);
				// 正規化された値 ---> 実際の値に変換
				margin = (int) (position_scale * (width - borderWidth));
			}
			// The touch strip is shifted back by half its extra thickness, so it stays centered on
			// the visible border.
			border_v_lp.leftMargin = margin - (border_v_width - borderWidth) / 2;
			border_v_lp.gravity = Gravity.LEFT;
			sv_cur_lp.width = margin;
			layer_layout_width_lp.width = sv_cur_lp.width;
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			int borderWidth = mBorderDisp.getHeight();
			int border_v_height = mBorderTouch.getHeight();
			// マージンを 0 にした時の真ん中の位置
			int margin = height / 2 - borderWidth / 2;
			if (defaultPreferences.getBoolean("separator_position_p_save", true)) {
				// 前回の値をセットする保存する・しないが選べる
				float position_scale = defaultPreferences.getFloat("separator_position_p", 0.5f);
				// 正規化された値 ---> 実際の値に変換
				margin = (int) (position_scale * (height - borderWidth));
			}
			border_v_lp.topMargin = margin - (border_v_height - borderWidth) / 2;
			border_v_lp.gravity = Gravity.TOP;
			sv_cur_lp.height = margin;
			// フォルダーエクスプローラの領域の幅に設定する
			layer_layout_width_lp.width = width;
		}
		// Setting the weight to 0 makes the LinearLayout honor the explicit size instead of
		// sharing space by weight.
		sv_cur_lp.weight = 0;
		mBorderTouch.setLayoutParams(border_v_lp);
		mLayersViewParent.setLayoutParams(sv_cur_lp);
		layer_width_view.setLayoutParams(layer_layout_width_lp);
	}

	/**
	 * Used as an index into Constants.ICON_SIZE_SCALE by both column-width computations.
	 */
	public int getFolderColumnSize() {
		return mFolderColumnSize;
	}

	public int getExplorerItemSize() {
		return mExplorerItemSize;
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

	public View getPrevButton() {
		return mPrevButton;
	}

	public View getNextButton() {
		return mNextButton;
	}

	public ViewGroup getPathLayout() {
		return mPathLayout;
	}

	public MainLayerManager getLayerManager() {
		return mLayerManager;
	}

	/**
	 * getScrollX, getScrollY, getGridIndex and getGridPositionY let the manager restore the layer
	 * scroll and grid position after the view is recreated.
	 */
	public int getScrollX() {
		return mScrollX;
	}

	public int getScrollY() {
		return mScrollY;
	}

	public int getGridIndex() {
		return mGridIndex;
	}

	public int getGridPositionY() {
		return mGridPositionY;
	}

	/**
	 * Returns false when the drawer or the item-add dialog took the press. Otherwise it returns
	 * the manager's result, or true when back_key is off.
	 */
	public boolean onBackPressed() {
		// ドロワーが表示されている場合は閉じて
		// ここでアクティビティの終了か判定
		boolean result = false;
		if (!mSideDrawer.isClosed()) {
			mSideDrawer.toggleLeftDrawer();
		} else {
			FragmentManager fm = getFragmentManager();
			ItemAddFragment dialog = (ItemAddFragment) fm
					.findFragmentByTag(ItemAddFragment.class.getName());
			if (dialog != null && !dialog.isRemoving()) {
				mView.findViewById(R.id.popUpLayout).setClickable(false);// ポップアップを解除する
				dialog.onBackPress();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.item_add_dialog_open_enter, R.anim.item_add_dialog_close_exit, R.anim.item_add_dialog_open_enter,
						R.anim.item_add_dialog_close_exit);
				ft.remove(dialog);
				// commitAllowingStateLoss lets the dialog be removed even after the state has been
				// saved, where commit would throw.
				ft.commitAllowingStateLoss();
			} else {
				result = mblBackKey ? mLayerManager.onBackPress() : true;
			}
		}
		return result;
	}
}
