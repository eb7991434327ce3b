/*
 * Builds a grid of browser bookmarks that the user can tick to add to or remove from the current
 * folder of the target fragment. The constructor sizes icons and cells. It then fills one shared
 * list, either from the browser bookmarks provider before Android M or from LayerDB with a leading
 * add tile from M on, and the inner adapter draws that list. onCreateView must receive the
 * inflated layout before anything shows. The notify methods redraw the grid after dialogs change
 * bookmarks, and on M and later a long press opens a popup that routes to the edit and delete
 * dialogs.
 */
package zaldenix.android.app.appsboxcore.main.itemselect;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.IItem;
import zaldenix.android.app.appsboxcore.common.BaseBoxFragment;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.main.dialog.DeleteBookmarkDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.RegistBookmarkDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkAddLayoutManager {
	private View mView;
	/**
	 * Grid cell width in pixels, 1.5 times mIconSize; it is also set on each item root so cells
	 * match the grid column.
	 */
	private int mColumnSize;
	private int mIconSize;

	private ItemAddFragment mFragment;
	private GridView mBookmarkGrid;

	/**
	 * Shared with the adapter by reference, so removals and reloads here appear after
	 * notifyDataSetChanged; an App with a null name is the add tile.
	 */
	private ArrayList<App> mBookmark_list;
	private BookmarkListAdapter mAdapter;
	private IItem mDragActionItem;
	/**
	 * Recreated on each long press and kept in a field so the button and dismiss listeners can
	 * close and clear it.
	 */
	private PopupWindow mDragActionPopUpWindow;
	private Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
	
	public BookmarkAddLayoutManager(ItemAddFragment fragment) {
		mFragment = fragment;
		LayerDB db = LayerDB.getInstance(mFragment.getActivity());

		// The icon edge is the larger of the system app icon size and, on Honeycomb and later, the
		// launcher's large icon size.
		float size = mFragment.getResources().getDimension(
				android.R.dimen.app_icon_size);
		int launcherSize = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			launcherSize = CommonUtil.launcherLargeIconSize(mFragment
					.getActivity());
		}

		if (launcherSize > size) {
			size = launcherSize;
		}

		mIconSize = (int) size;
		// Example: a 48 px icon gives 72 px columns.
		mColumnSize = (int) (mIconSize * 1.5);

		BaseBoxFragment baseBoxFragment = (BaseBoxFragment) mFragment
				.getTargetFragment();
		ArrayList<App> folderAppList = baseBoxFragment.getCurLayer().getApp_list();

		StringBuilder sb = new StringBuilder();
		int i = 0;
		String[] url_array = new String[folderAppList.size()];
		for (App app : folderAppList) {
			if (app.getPackage_name().equals(
					"zaldenix.android.app.appsboxplus.bookmark")) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append("?");
				url_array[i++] = app.getActivity_name();
			}
		}

		if( i != 0 ){
			String[] tmp_url_array = new String[i];
			for( int j=0;j<i;j++){
				tmp_url_array[j] = url_array[j];
			}
		}

		mBookmark_list = new ArrayList<App>();
		// Before M the platform browser bookmarks provider is read directly; from M on, bookmarks
		// come from LayerDB instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			String[] projection = { BookmarkColumns.BOOKMARK,
					BookmarkColumns.CREATED, BookmarkColumns.DATE,
					BookmarkColumns.TITLE, BookmarkColumns.URL };
			// Sorted newest first by creation time; a null cursor leaves the list empty.
			Cursor c = mFragment
					.getActivity()
					.getContentResolver()
					.query(BOOKMARKS_URI, projection, null, null,
							BookmarkColumns.CREATED + " DESC");

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						App b = new App();
						String title = c.getString(c
								.getColumnIndex(BookmarkColumns.TITLE));
						String url = c.getString(c
								.getColumnIndex(BookmarkColumns.URL));

						// Rows without a URL are dropped; the URL becomes the activity name, and
						// the fixed package name marks the App as a bookmark, the same marker the
						// folder scan above tests for.
						if (url != null) {
							b.setAppName(title);
							b.setActivity_name(url);
							b.setPackage_name("zaldenix.android.app.appsboxplus.bookmark");
							mBookmark_list.add(b);
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		} else {
			// An App with no name goes in first so position 0 draws as the add tile; LayerDB then
			// fills the same list with saved bookmarks.
			App add = new App();
			mBookmark_list.add(add);
			db.getBookmarks(mBookmark_list);
		}
		
		mAdapter = new BookmarkListAdapter(mFragment.getActivity(),
				mBookmark_list);
	}

	/**
	 * Removes by App equality and redraws; since the adapter holds the same list, no reload is
	 * needed.
	 */
	public void deleteAdapterNotifyDataSetChange(App bookmark){
		mBookmark_list.remove(bookmark);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * On M and later, re-reads bookmarks from LayerDB into the shared list so dialog changes
	 * appear; before M the list is only redrawn.
	 */
	public void adapterNotifyDataSetChange() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			LayerDB db = LayerDB.getInstance(mFragment.getActivity());
			db.getBookmarks(mBookmark_list);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * When the same view comes back only the data is refreshed; a new view has its grid looked up,
	 * given the column width and bound to the adapter.
	 */
	public void onCreateView(View view) {
		if (mView == view) {
			mAdapter.notifyDataSetChanged();
		} else {
			mView = view;
			mBookmarkGrid = (GridView) view
					.findViewById(R.id.bookmarkGridLayout);

			mBookmarkGrid.setColumnWidth(mColumnSize);
			mBookmarkGrid.setAdapter(mAdapter);
		}
	}

	/**
	 * Column names of the browser bookmarks provider, used for the projection and sort order
	 * before M.
	 */
	public static class BookmarkColumns implements BaseColumns {
		public static final String BOOKMARK = "bookmark";
		public static final String VISITS = "visits";
		public static final String DATE = "date";
		public static final String CREATED = "created";
		public static final String TITLE = "title";
		public static final String URL = "url";
		public static final String FAVICON = "favicon";
		public static final String THUMBNAIL = "thumbnail";
		public static final String TOUCH_ICON = "touch_icon";
		public static final String USER_ENTERED = "user_entered";
	}

	/**
	 * Draws each App in the shared list as an icon and title cell; selection and dialogs are
	 * handled by listeners set on each cell view.
	 */
	public class BookmarkListAdapter extends BaseAdapter {
		Context mContext;
		List<App> app_list;
		LayoutInflater inflater;
		Map<App, View> mMap = new HashMap<App, View>();
		private boolean mIsAdd;

		public BookmarkListAdapter(Context context, List<App> app_list) {
			this.mContext = context;
			this.app_list = app_list;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return app_list.size();
		}

		@Override
		public Object getItem(int position) {
			return app_list.get(position);
		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false turns off the grid's own item clicks, so taps reach only the
			// per-view listeners set in getView.
			return false;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setAddFlag(boolean flag) {
			this.mIsAdd = flag;
		}

		public void removeView(App app) {
			mMap.remove(app);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final App app = app_list.get(position);
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.bookmark_item, null);
			}

			ImageView icon = (ImageView) view.findViewById(R.id.appicon);
			TextView item_name = (TextView) view.findViewById(R.id.app_name);
			final View root = view.findViewById(R.id.bookmarkItemRoot);
			final View iconLayout = view.findViewById(R.id.iconLayout);

			// Sizes are set again on every bind because a recycled view may come from any
			// position.
			ViewGroup.LayoutParams lp = root.getLayoutParams();
			lp.width = mColumnSize;
			root.setLayoutParams(lp);
			lp = iconLayout.getLayoutParams();
			lp.width = mIconSize;
			lp.height = mIconSize;
			iconLayout.setLayoutParams(lp);

			// A null name marks the add tile, which never shows as selected.
			if (app.getAppName() == null) {
				icon.setImageResource(R.drawable.menu_wizard);
				item_name.setText(R.string.add_bookmark);
				root.setSelected(false);
			} else {
				icon.setImageResource(R.drawable.bookmark);
				item_name.setText(app.getAppName());

				root.setSelected(app.isSelect());
			}

			// The listener is replaced on each bind so it refers to the App now at this position.
			// Tapping the add tile opens the register dialog with no bookmark; tapping a bookmark
			// flips its selection and adds it to or removes it from the folder through the
			// fragment.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (app.getAppName() == null) {
						RegistBookmarkDialogFragment.showDialog(mFragment, null);
					} else {
						app.setSelect(!app.isSelect());
						root.setSelected(app.isSelect());

						if (app.isSelect()) {
							mFragment.addAppToFolder(app);
						} else {
							mFragment.removeAppToFolder(app);
						}
					}
				}
			});

			// Long press exists only from M on, where bookmarks live in LayerDB; returning true
			// consumes it so no click follows, and the add tile returns false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						boolean result = false;
						if (app.getAppName() != null) {
							getDragActionPopUp(app, v);

							result = true;
						}
						return result;
					}
				});
			}

			return view;
		}
	}

	/**
	 * Shows a popup with delete and edit buttons near the long-pressed cell; each button dismisses
	 * the popup before opening its dialog for this item.
	 */
	private void getDragActionPopUp(final App item,View view) {
		mDragActionItem = item;
		
		// pop up menu
		mDragActionPopUpWindow = new PopupWindow(mFragment.getActivity());
		mDragActionPopUpWindow
				.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mDragActionPopUpWindow
				.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		LayoutInflater inflater = mFragment.getActivity()
				.getLayoutInflater();
		FrameLayout popupRoot = (FrameLayout) inflater.inflate(
				R.layout.drag_bookmark_action_layout, null);

		// delete button
		final ImageButton button = (ImageButton) popupRoot
				.findViewById(R.id.imageButton1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDragActionPopUpWindow.dismiss();
				DeleteBookmarkDialogFragment.showDialog(mFragment, item);
			}
		});

		// edit button
		final ImageButton button2 = (ImageButton) popupRoot
				.findViewById(R.id.imageButton2);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDragActionPopUpWindow.dismiss();
				RegistBookmarkDialogFragment.showDialog(mFragment,item);
			}
		});

		mDragActionPopUpWindow.setContentView(popupRoot);
		mDragActionPopUpWindow.setFocusable(true);
		mDragActionPopUpWindow.setTouchable(true);
		mDragActionPopUpWindow.setOutsideTouchable(true);
		// A background is set so that, together with setOutsideTouchable, touches outside dismiss
		// the popup.
		mDragActionPopUpWindow.setBackgroundDrawable(new BitmapDrawable(
				mFragment.getResources(), BitmapFactory.decodeResource(
						mFragment.getResources(), R.drawable.blank)));
		mDragActionPopUpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Content and background are cleared on dismiss so the closed window keeps no
				// reference to the inflated views or the decoded bitmap.
				mDragActionPopUpWindow.setContentView(null);
				mDragActionPopUpWindow.setBackgroundDrawable(null);
			}
		});

		// Measured before showing so its width and height are known for the position math below.
		popupRoot.measure(mDragActionPopUpWindow.getWidth(),
				mDragActionPopUpWindow.getHeight());

		// set popup menu position
		int offX = 0;
		int offY = 0;
		{
			// x
			View baseView = view;
			Rect r = new Rect();
			view.getGlobalVisibleRect(r);
			
			// x is the popup's left edge when centred over the cell in global coordinates.
			// Example: cell left 10, width 100, popup 200 wide gives x = 10 - 50 = -40, so offX =
			// 40 shifts it back on screen.
			int x = r.left
					- (popupRoot.getMeasuredWidth() - view.getWidth()) / 2;
			if (x < 0) {
				offX = -x;
			} else if (popupRoot.getMeasuredWidth() + x > this.mView.getWidth()) {
				// If the centred popup runs past the root view's right edge, offX is negative by
				// the overflow amount.
				offX = this.mView.getWidth()
						- (popupRoot.getMeasuredWidth() + x);
			}
			
			// y
			int y_dist = mFragment.getResources().getDimensionPixelSize(R.dimen.dragActionViewPointDistance);
			// showAsDropDown measures y from the cell's bottom, so subtracting the cell height and
			// the gap puts the popup's top y_dist above the cell's top.
			offY = -(view.getHeight() + y_dist);
			// When the cell's top, less the gap and the popup height, falls below zero in global
			// coordinates, offY becomes y_dist minus the popup height instead.
			if (r.bottom + offY - popupRoot.getMeasuredHeight() < 0) {
				offY = y_dist - popupRoot.getMeasuredHeight();
			}
			
			if( baseView != null ){
				// The x offset re-applies the centring term, then adds the clamp held in offX.
				mDragActionPopUpWindow.showAsDropDown(baseView, -(popupRoot.getMeasuredWidth() - view.getWidth()) / 2 + offX, offY);
			} else {
				mDragActionPopUpWindow.showAsDropDown(baseView, offX, offY);
			}
		}
	}
}
