/*
 * Shows the fragment's app list in three tabs, grouped by system versus downloaded apps, by
 * initial, or by install month, each in its own ExpandableListView. The constructor works out icon
 * and cell sizes once. onCreateView binds the tab buttons and lists from the inflated view, and
 * setData (or a later onCreateView once a list is loaded) opens the current tab. setAppAddFragment
 * shows one tab and builds that tab's adapter the first time the tab is visited. The adapter lays
 * apps out in rows of cells, and tapping a cell toggles the app's selection and asks the fragment
 * to add the app to the folder or remove it.
 */
package zaldenix.android.app.appsboxcore.main.itemselect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.text.format.DateFormat;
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
import zaldenix.android.app.appsboxcore.common.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppAddLayoutManager {

    /**
     * Tab indices; each one is also a position in the three id arrays below and a value of
     * mTabIndex.
     */
    public final static int TYPE_CATEGORY = 0;
    public final static int TYPE_APP_NAME = 1;
    public final static int TYPE_DATE = 2;
    /**
     * The three id arrays run in parallel: index i of each holds the button, the container and the
     * list of the same tab, in the order of the TYPE_ constants.
     */
    private int[] TAB_BUTTON_ID_ARRAY = {R.id.appAddCategory,
            R.id.appAddAppName,
            R.id.appAddDate
    };
    private int[] TAB_ID_ARRAY= {
            R.id.categoryTab,
            R.id.appNameTab,
            R.id.dateTab,
    };
    private int[] TAB_LIST_ID_ARRAY = {
            R.id.categoryAppAddListLayout,
            R.id.appNameAppAddListLayout,
            R.id.dateAppAddListLayout
    };
    /**
     * One params object is shared by every cell added to a child row; weight 1 gives each cell the
     * same share of the row.
     */
    private LinearLayout.LayoutParams mLp;
    private ItemAddFragment mFragment;
    private View mView;
    private View[] mTabButtonArray;
    private View[] mTabLayoutArray;
    private ExpandableListView[] mAppExpandableListArray;
    /**
     * An entry stays null until setAppAddFragment first shows that tab.
     */
    private AppGroupExpandableListAdapter[] mAdapterArray;
    private List<App> mAppList;
    /**
     * Starts at 0, so the category tab is opened first unless a button changes it.
     */
    private int mTabIndex;
    private int mIconSize;
    private int mColumnSize;
    /**
     * Stays 0 below Honeycomb; it is passed to App.getIconBitmap when an icon must be drawn.
     */
    private int mIconDpi;

    @SuppressLint("NewApi")
    public AppAddLayoutManager(ItemAddFragment fragment) {
        mFragment = fragment;
        // Uses the larger of the system app icon size and the launcher's large icon size, e.g. 48
        // against 72 gives 72 px.
        float iconSize = mFragment.getActivity().getResources().getDimension(android.R.dimen.app_icon_size);
        int largeIconSize = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            largeIconSize = CommonUtil.launcherLargeIconSize(mFragment.getActivity());
        }
        if (largeIconSize > iconSize) {
            iconSize = largeIconSize;
        }
        mIconSize = (int) iconSize;
        // Cell width is one and a half icons, e.g. 72 px icons give 108 px columns.
        mColumnSize = (int) (mIconSize * 1.5f);
        mLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        mLp.weight = 1.0f;
        // These margins go on every cell through mLp.
        mLp.topMargin = mFragment.getResources().getDimensionPixelSize(R.dimen.add_item_top_bottom_margin);
        mLp.bottomMargin = mFragment.getResources().getDimensionPixelSize(R.dimen.add_item_top_bottom_margin);
        mLp.leftMargin = mFragment.getResources().getDimensionPixelSize(R.dimen.add_item_side_margin);
        mLp.rightMargin = mFragment.getResources().getDimensionPixelSize(R.dimen.add_item_side_margin);
        ActivityManager am = (ActivityManager)mFragment.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mIconDpi = am.getLauncherLargeIconDensity();
        }
    }

    public void onCreateView(View v) {
        // The arrays and adapters are rebuilt only for a new root view, so each tab's groups are
        // recomputed on its next visit; passing the same view only refreshes the current tab's
        // adapter.
        if (mView != v) {
            mView = v;
            mTabButtonArray = new View[TAB_BUTTON_ID_ARRAY.length];
            mTabLayoutArray = new View[TAB_ID_ARRAY.length];
            mAppExpandableListArray = new ExpandableListView[TAB_LIST_ID_ARRAY.length];
            mAdapterArray = new AppGroupExpandableListAdapter[TAB_LIST_ID_ARRAY.length];
            //Tabs
            for(int i = 0; i < TAB_BUTTON_ID_ARRAY.length; i++) {
                final int index = i;
                mTabLayoutArray[i] = v.findViewById(TAB_ID_ARRAY[i]);
                mTabButtonArray[i] = v.findViewById(TAB_BUTTON_ID_ARRAY[i]);
                mAppExpandableListArray[i] = (ExpandableListView) v.findViewById(TAB_LIST_ID_ARRAY[i]);
                // The clicked button is marked selected and disabled so it cannot be clicked
                // again, the other buttons are re-enabled, and then the tab is switched.
                mTabButtonArray[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < TAB_BUTTON_ID_ARRAY.length; i++) {
                            if (i != index) {
                                mTabButtonArray[i].setSelected(false);
                                mTabButtonArray[i].setEnabled(true);
                            } else {
                                mTabButtonArray[i].setSelected(true);
                                mTabButtonArray[i].setEnabled(false);
                            }
                        }
                        setAppAddFragment(index);
                    }
                });
            }

            // With no app list yet, every tab button stays disabled until setData loads one.
            if (mAppList == null) {
                for(int i = 0; i < TAB_ID_ARRAY.length; i++) {
                    mTabButtonArray[i].setEnabled(false);
                }
            } else {
                // Only the entry at mTabIndex is acted on, which reopens the tab last shown before
                // the view was recreated.
                for(int i = 0; i < TAB_ID_ARRAY.length; i++) {
                    if (i == mTabIndex) {
                        mTabButtonArray[i].setSelected(true);
                        mTabButtonArray[i].setEnabled(false);
                        setAppAddFragment(i);
                        break;
                    }
                }
            }
        } else {
            adapterNotifyDataSetChange();
        }

    }

    /**
     * Needs onCreateView to have run first, since it uses the button array. Every button except
     * the current tab's is re-enabled here.
     */
    public void setData() {
        mAppList = mFragment.getAppList();
        //tab setting
        for(int i = 0; i < TAB_ID_ARRAY.length; i++) {
            if (i == mTabIndex) {
                mTabButtonArray[i].setSelected(true);
                mTabButtonArray[i].setEnabled(false);
                setAppAddFragment(i);
            } else {
                mTabButtonArray[i].setEnabled(true);
            }
        }
    }

    /**
     * Refreshes only the tab on screen; other tabs are refreshed when setAppAddFragment shows
     * them.
     */
    public void adapterNotifyDataSetChange() {
        if (mAdapterArray[mTabIndex] != null) {
            mAdapterArray[mTabIndex].notifyDataSetChanged();
        }
    }

    /**
     * type must be 0, 1 or 2, because it indexes the tab and adapter arrays.
     */
    public void setAppAddFragment(int type) {
        mTabIndex = type;
        for(int i = 0; i < TAB_BUTTON_ID_ARRAY.length; i++) {
            if (i != type) {
                mTabLayoutArray[i].setVisibility(View.GONE);
            } else {
                mTabLayoutArray[i].setVisibility(View.VISIBLE);
                // A built adapter keeps its groups; later visits only notify it, so its groups are
                // not rebuilt from a new app list.
                if (mAdapterArray[i] == null) {
                    mAppList = mFragment.getAppList();
                    ArrayList<AppGroup> appGroupList = new ArrayList<AppGroup>();
                    if (i == TYPE_CATEGORY) {
                        appGroupList = setCategory();
                    } else if (i == TYPE_APP_NAME) {
                        appGroupList = setAppName();
                    } else if (i == TYPE_DATE) {
                        appGroupList = setDate();
                    }
                    mAdapterArray[i] = new AppGroupExpandableListAdapter(mFragment.getActivity(), appGroupList);
                    mAppExpandableListArray[i].setAdapter(mAdapterArray[i]);
                    // All groups start expanded.
                    for(int j = 0; j < appGroupList.size(); j++) {
                        mAppExpandableListArray[i].expandGroup(j);
                    }
                } else {
                    mAdapterArray[i].notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns both groups even when one is empty, with Download listed before System.
     */
    private ArrayList<AppGroup> setCategory() {
        AppGroup system_group = new AppGroup();
        system_group.groupName = "System";
        system_group.appList = new ArrayList<App>();

        AppGroup download_group = new AppGroup();
        download_group.groupName = "Download";
        download_group.appList = new ArrayList<App>();

        ArrayList<AppGroup> result = new ArrayList<AppGroup>();
        result.add(download_group);
        result.add(system_group);

        for(App app : mAppList) {
            // An app counts as System when its application flags include FLAG_SYSTEM; every other
            // app goes to Download.
            if((app.getResolveInfo().activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                system_group.appList.add(app);
            } else {
                download_group.appList.add(app);
            }
        }
        return result;
    }

    /**
     * The copied list lets sorting leave mAppList's order alone, while missing names are still
     * filled in on the shared App objects.
     */
    private ArrayList<AppGroup> setAppName() {
        PackageManager pManager = mFragment.getActivity().getPackageManager();
        List<App> appNameList = new ArrayList<App>();
        appNameList.addAll(mAppList);
        for (App app : appNameList) {
            if (app.getAppName() == null) {
                app.setAppName(app.getResolveInfo().loadLabel(pManager).toString());
            }
        }

        // Sorts only by initial; Collections.sort is stable, so apps that share an initial keep
        // their mAppList order.
        Collections.sort(appNameList, mAppNameComparator);

        ArrayList<AppGroup> result = new ArrayList<AppGroup>();
        AppGroup ag = null;

        AppGroup otherAppGroup = null;
        // Groups are built from runs of equal initials, which works because the list is sorted by
        // initial just above.
        for(App app : appNameList) {
            String init_char = app.getInitChar();
            if (ag == null || !ag.groupName.equals(init_char)) {
                ag = new AppGroup();
                ag.groupName = init_char;
                ag.appList = new ArrayList<App>();
                ag.appList.add(app);
                // The "Other" group is held back and added last, e.g. sorted initials A, B, Other,
                // Z give groups A, B, Z, Other.
                if (ag.groupName.equals("Other")) {
                    otherAppGroup = ag;
                } else {
                    result.add(ag);
                }
            } else {
                ag.appList.add(app);
            }
        }
        if (otherAppGroup != null) {
            result.add(otherAppGroup);
        }

        return result;
    }

    private Comparator<App> mAppNameComparator = new Comparator<App>() {
        @Override
        public int compare(App lhs, App rhs) {
            return lhs.getInitChar().compareTo(rhs.getInitChar());
        }
    };

    /**
     * Groups consecutive runs of the same month in mAppList order, with no sorting; e.g. apps in
     * months M1, M2, M1 give three groups, two of them with the same name.
     */
    private ArrayList<AppGroup> setDate() {
        ArrayList<AppGroup> result = new ArrayList<AppGroup>();
        AppGroup ag = null;
        for(App app : mAppList) {
            // The group name is the full month name followed by the four-digit year of the install
            // date.
            String init_char = DateFormat.format("MMMM yyyy", app.getInstallDate()).toString();
            if (ag == null || !ag.groupName.equals(init_char)) {
                ag = new AppGroup();
                ag.groupName = init_char;
                ag.appList = new ArrayList<App>();
                ag.appList.add(app);
                result.add(ag);
            } else {
                ag.appList.add(app);
            }
        }

        return result;
    }

    /**
     * Each child row of a group holds up to mColSize apps, so a group's children are rows rather
     * than single apps.
     */
    public class AppGroupExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;
        private List<AppGroup> mAppGroupList;
        private Context mContext;
        /**
         * Cells per row; getChildView and getChildrenCount both use it to map rows onto apps.
         */
        private int mColSize = 4;
        private PackageManager pManager;
        private BitmapFactory.Options opts;
        private Canvas mCanvas;

        @SuppressLint("NewApi")
        public AppGroupExpandableListAdapter(Context context, List<AppGroup> ag_list) {
            mContext = context;
            mAppGroupList = ag_list;
            inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pManager = context.getPackageManager();
            opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inPurgeable = true;
            mCanvas = new Canvas();
        }

        /**
         * Returns no child object, because getChildView reads each row's apps straight from the
         * group's app list.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; a new row is filled with mColSize inflated cells
            // sized from mColumnSize and mIconSize.
            ViewGroup viewGroup = (ViewGroup) convertView;
            if (viewGroup == null){
                viewGroup = new LinearLayout(mContext);
                for(int i = 0; i < mColSize; i++) {
                    View view = inflater.inflate(R.layout.app_item,null);
                    View root_layout = view.findViewById(R.id.appItemRoot);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)root_layout.getLayoutParams();
                    lp.width = mColumnSize;
                    root_layout.setLayoutParams(lp);

                    View icon_layout = view.findViewById(R.id.iconLayout);
                    LinearLayout.LayoutParams ll_lp = (LinearLayout.LayoutParams)icon_layout.getLayoutParams();
                    ll_lp.width = ll_lp.height = mIconSize;
                    ll_lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    icon_layout.setLayoutParams(ll_lp);

                    viewGroup.addView(view,mLp);
                }
            }
            final List<App> app_list = mAppGroupList.get(groupPosition).appList;
            // Index of the row's first app, e.g. row 2 with 4 columns starts at app 8.
            int childPositionTmp = childPosition * mColSize;
            // Each row shows up to mColSize apps; unused cells stay invisible
            for(int i = 0; i < mColSize; i++) {
                View view = viewGroup.getChildAt(i);
                // e.g. 10 apps in row 2 cover indices 8 to 11, so cells 10 and 11 are hidden;
                // INVISIBLE keeps their space, so the visible cells keep the same width.
                if (childPositionTmp + i >= app_list.size()) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    final App app = app_list.get(childPositionTmp + i);
                    ImageView icon = (ImageView)view.findViewById(R.id.appicon);
                    TextView item_name = (TextView)view.findViewById(R.id.app_name);
                    // A stored icon is shown directly; otherwise one is drawn at the chosen size
                    // and density.
                    if (app.getIcon() == null) {
                        icon.setImageBitmap(app.getIconBitmap(mContext, mIconSize, mIconDpi));
                    } else {
                        icon.setImageBitmap(app.getIcon());
                    }
                    if (app.getAppName() == null) {
                        app.setAppName(app.getResolveInfo().loadLabel(pManager).toString());
                    }
                    item_name.setText(app.getAppName());
                    view.setSelected(app.isSelect());
                    // The listener is set again on each bind, so a recycled cell acts on the app
                    // it now shows.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            app.setSelect(!app.isSelect());
                            v.setSelected(app.isSelect());
                            if (app.isSelect()) {
                                mFragment.addAppToFolder(app);
                            } else {
                                //해당 앱 folder 에서 뺴기
                                mFragment.removeAppToFolder(app);
                            }
                        }
                    });
                }
            }
            return viewGroup;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int size = mAppGroupList.get(groupPosition).appList.size();
            // Ceiling division: 10 apps with 4 columns give (4 + 10 - 1) / 4 = 3 rows, and an
            // empty group gives 0 rows.
            return (mColSize + size - 1)/mColSize;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mAppGroupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mAppGroupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null){
                // Group headers are inflated once and reused when the list passes back a recycled
                // view.
                view = inflater.inflate(R.layout.app_group_item,null);
            }
            TextView name = (TextView)view.findViewById(R.id.appGroupName);
            ImageView indicator = (ImageView)view.findViewById(R.id.groupIndicator);
            AppGroup ag = mAppGroupList.get(groupPosition);
            name.setText(ag.groupName);
            // The indicator image follows the group's expanded state each time the header is
            // bound.
            if (isExpanded){
                indicator.setImageResource(R.drawable.expander_on);
            }else{
                indicator.setImageResource(R.drawable.expander_off);
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are only positions, so they are not stable across data changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows cannot be selected as a whole; taps are handled by the listener on each cell.
            return false;
        }
    }

}
