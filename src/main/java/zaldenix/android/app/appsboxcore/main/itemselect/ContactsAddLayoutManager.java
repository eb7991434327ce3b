/*
 * Lists the device's contacts that are not yet in the current folder, grouped under headings by
 * their initial, so the user can tick them into or out of the folder. The constructor queries the
 * contacts provider for name rows, derives each contact's initial, sorts and groups the results,
 * and hands the group list to an expandable adapter. onCreateView binds that adapter to the layout
 * and expands every group. Each child row shows up to four contacts, and taps call back into
 * ItemAddFragment to add or remove a contact.
 */
package zaldenix.android.app.appsboxcore.main.itemselect;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.AppGroup;
import zaldenix.android.app.appsboxcore.common.BaseBoxFragment;
import zaldenix.android.app.appsboxcore.common.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsAddLayoutManager {
	private ItemAddFragment mFragment;
	private ExpandableListView mAppExpandableListView;
	private List<AppGroup> mAppGroupList;
	private AppGroupExpandableListAdapter mAdapter;
	private LinearLayout.LayoutParams mLp;
	private View mView;

	private int mIconSize;
	private int mColumnSize;

	/**
	 * Orders by initial only; Collections.sort is stable, so contacts sharing an initial keep the
	 * provider's phonetic order.
	 */
	private Comparator<App> mAppNameComparator = new Comparator<App>() {
		@Override
		public int compare(App arg0, App arg1) {
			return arg0.getInitChar().compareTo(arg1.getInitChar());
		}
	};

	public ContactsAddLayoutManager(ItemAddFragment fragment) {
		mFragment = fragment;

		// The icon edge is the larger of the system app icon size and, on Honeycomb and later, the
		// launcher's large icon size; columns are 1.5 times that.
		float size = mFragment.getActivity().getResources()
				.getDimension(android.R.dimen.app_icon_size);
		int launcherSize = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			launcherSize = CommonUtil.launcherLargeIconSize(mFragment
					.getActivity());
		}

		if (launcherSize > size) {
			size = launcherSize;
		}

		mIconSize = (int) size;
		mColumnSize = (int) (mIconSize * 1.5);

		// Shared by every cell in a child row; weight 1 spreads the cells evenly across the row,
		// with margins from dimension resources.
		mLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mLp.weight = 1;
		mLp.topMargin = mFragment.getResources().getDimensionPixelSize(
				R.dimen.add_item_top_bottom_margin);
		mLp.bottomMargin = mFragment.getResources().getDimensionPixelSize(
				R.dimen.add_item_top_bottom_margin);

		mLp.leftMargin = mFragment.getResources().getDimensionPixelSize(
				R.dimen.add_item_side_margin);
		mLp.rightMargin = mFragment.getResources().getDimensionPixelSize(
				R.dimen.add_item_side_margin);

		BaseBoxFragment baseBoxFragment = (BaseBoxFragment) mFragment
				.getTargetFragment();
		ArrayList<App> folderAppList = baseBoxFragment.getCurLayer()
				.getApp_list();

		// contacts already in the folder are excluded from the query
		StringBuilder sb = new StringBuilder();
		ArrayList<String> whereArgs = new ArrayList<String>();
		// This argument fills the mimetype placeholder, so it must stay at index 0 ahead of any
		// contact id.
		whereArgs.add("vnd.android.cursor.item/name");
		for (App app : folderAppList) {
			if (app.getPackage_name().equals(
					"zaldenix.android.app.appsboxplus.address")) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				// Ids bind as ? arguments in the same order as their placeholders; a null id gets
				// no argument and is written inline as NULL.
				String contactId = app.getActivity_name();
				if (contactId == null) {
					sb.append("NULL");
				} else {
					sb.append("?");
					whereArgs.add(contactId);
				}
			}
		}

		ContentResolver cr = fragment.getActivity().getContentResolver();
		// phonetic family name first, then phonetic given name, empty values last
		String order_str = " CASE WHEN IFNULL(data9, '') = '' THEN 1 ELSE 0 END, data9 , CASE WHEN IFNULL(data7, '') = '' THEN 1 ELSE 0 END, data7";

		// Example: two folder contacts with ids give mimetype = ? AND contact_id NOT IN (?, ?)
		// with three arguments.
		String where = "mimetype = ?";
		if (sb.length() != 0) {
			where += (" AND contact_id NOT IN (" + sb.toString() + ")");
		}

		Cursor dataNameTable = cr.query(ContactsContract.Data.CONTENT_URI,
				null, where, whereArgs.toArray(new String[whereArgs.size()]),
				order_str);
		ArrayList<App> listItems = new ArrayList<App>();
		while (dataNameTable.moveToNext()) {

			App app = new App();
			String name = dataNameTable
					.getString(dataNameTable
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			// A missing display name becomes a single space so the substring below always has a
			// character to take.
			if (name == null) {
				name = " ";
			}

			String phonetic;
			String tmp_init_c;
			// The initial comes from the first character of the phonetic family name, else the
			// phonetic given name, else the display name.
			tmp_init_c = dataNameTable.getString(dataNameTable
					.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
			if (tmp_init_c == null || tmp_init_c.length() == 0) {
				tmp_init_c = dataNameTable
						.getString(dataNameTable
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
				if (tmp_init_c == null || tmp_init_c.length() == 0) {
					phonetic = name.substring(0, 1);
				} else {
					phonetic = tmp_init_c.substring(0, 1);
				}
			} else {
				phonetic = tmp_init_c.substring(0, 1);
			}

			// The converted character becomes this contact's group heading below.
			app.setInitChar(App.convertAppName(phonetic));
			app.setPackage_name("zaldenix.android.app.appsboxplus.address");
			// The contact id is stored as the activity name, which is what the exclusion scan
			// above reads back from folder entries.
			app.setActivity_name(dataNameTable
					.getString(dataNameTable
							.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
			app.setAppName(name);
			listItems.add(app);
		}
		dataNameTable.close();

		Collections.sort(listItems, mAppNameComparator);

		mAppGroupList = new ArrayList<AppGroup>();
		AppGroup ag = null;
		AppGroup agOther = null;
		// Because the list is sorted, equal initials are adjacent, so one pass that starts a new
		// group at each change is enough. The Other group is held aside and appended last so it
		// follows every other heading.
		for (App app : listItems) {
			String init_char = app.getInitChar();

			if (ag == null || !ag.groupName.equals(init_char)) {
				ag = new AppGroup();
				ag.groupName = init_char;
				ag.appList = new ArrayList<App>();
				ag.appList.add(app);

				if (ag.groupName.equals("Other")) {
					agOther = ag;
				} else {
					mAppGroupList.add(ag);
				}

			} else {
				ag.appList.add(app);
			}
		}

		if (agOther != null) {
			mAppGroupList.add(agOther);
		}

		mAdapter = new AppGroupExpandableListAdapter(fragment.getActivity(),
				mAppGroupList);
	}

	/**
	 * When the same view comes back only the data is refreshed; a new view gets the adapter and
	 * has every group expanded so all contacts show at once.
	 */
	public void onCreateView(View view) {
		if (mView == view) {
			mAdapter.notifyDataSetChanged();
		} else {
			mView = view;
			mAppExpandableListView = (ExpandableListView) mView
					.findViewById(R.id.contactListLayout);
			mAppExpandableListView.setScrollingCacheEnabled(false);

			mAppExpandableListView.setAdapter(mAdapter);
			for (int i = 0; i < mAppGroupList.size(); i++) {
				mAppExpandableListView.expandGroup(i);
			}
		}
	}

	public void adapterNotifyDataSetChange() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each group is a heading, and each child is one row of up to mColSize contacts rather than a
	 * single contact.
	 */
	public class AppGroupExpandableListAdapter extends
			BaseExpandableListAdapter {
		private LayoutInflater inflater;
		private BitmapFactory.Options opts;

		private List<AppGroup> mAppGroupList;
		private Context m_context;
		/**
		 * Contacts per row; getChildrenCount and getChildView both depend on this value.
		 */
		private int mColSize = 4;

		public AppGroupExpandableListAdapter(Context context,
				List<AppGroup> ag_list) {
			this.m_context = context;
			this.mAppGroupList = ag_list;
			inflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inPurgeable = true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Row data is read straight from the group list in getChildView, so no child object or
			// id is supplied.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ViewGroup v = (ViewGroup) convertView;

			// A new row is built once with mColSize cells sized to the column and icon sizes;
			// recycled rows keep their cells and are only refilled.
			if (v == null) {
				v = new LinearLayout(m_context);
				for (int i = 0; i < mColSize; i++) {
					View view = inflater.inflate(R.layout.app_item, null);

					View root = view.findViewById(R.id.appItemRoot);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root
							.getLayoutParams();
					lp.width = mColumnSize;
					root.setLayoutParams(lp);

					View iconLayout = view.findViewById(R.id.iconLayout);
					LinearLayout.LayoutParams lpI = (LinearLayout.LayoutParams) iconLayout
							.getLayoutParams();
					lpI.width = mIconSize;
					lpI.height = mIconSize;
					lpI.gravity = Gravity.CENTER | Gravity.TOP;
					iconLayout.setLayoutParams(lpI);

					v.addView(view, mLp);
				}
			}

			List<App> app_list = mAppGroupList.get(groupPosition).appList;
			// Index of the first contact in this row. Example: with 10 contacts, row 2 starts at
			// 8, fills two cells and hides cells 2 and 3.
			int tmp_size = childPosition * mColSize;
			for (int i = 0; i < mColSize; i++) {
				final View view = v.getChildAt(i);

				if (tmp_size + i >= app_list.size()) {
					// INVISIBLE rather than GONE keeps the empty cells' space, so filled cells
					// stay aligned with the rows above.
					view.setVisibility(View.INVISIBLE);
				} else {
					view.setVisibility(View.VISIBLE);
					final App app = app_list.get(tmp_size + i);

					ImageView icon = (ImageView) view
							.findViewById(R.id.appicon);
					TextView item_name = (TextView) view
							.findViewById(R.id.app_name);
					icon.setImageResource(R.drawable.address);
					item_name.setText(app.getAppName());

					view.setSelected(app.isSelect());
					// Replaced on each bind so it refers to the contact now shown; a tap flips
					// selection and adds the contact to the folder or removes it through the
					// fragment.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							app.setSelect(!app.isSelect());
							view.setSelected(app.isSelect());
							if (app.isSelect()) {
								mFragment.addAppToFolder(app);
							} else {
								mFragment.removeAppToFolder(app);
							}
						}
					});
				}
			}

			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			AppGroup ag = mAppGroupList.get(groupPosition);
			int size = ag.appList.size();

			// Ceiling division: 10 contacts at 4 per row give 2 + 1 = 3 rows, while 8 give exactly
			// 2.
			return size / mColSize + (size % mColSize == 0 ? 0 : 1);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mAppGroupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return this.mAppGroupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = inflater.inflate(R.layout.app_group_item, null);
			}

			TextView name = (TextView) v.findViewById(R.id.appGroupName);
			ImageView indicator = (ImageView) v
					.findViewById(R.id.groupIndicator);

			AppGroup ag = mAppGroupList.get(groupPosition);
			name.setText(ag.groupName);

			if (isExpanded) {
				indicator.setImageResource(R.drawable.expander_on);
			} else {
				indicator.setImageResource(R.drawable.expander_off);
			}
			return v;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable as a whole; taps go to the listeners on each cell instead.
			return false;
		}
	}
}
