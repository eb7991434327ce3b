/*
 * Lets the user pick apps, bookmarks and contacts in tabbed panels and stage them into the current
 * layer of the target BaseBoxFragment, then saves the staged items when back is pressed. A
 * background loader builds the candidate app list by dropping apps held by other layers, this
 * package's own entries and items already in the layer. onLoadFinished copies that list into
 * mAppList and unlocks the tabs. Staged items are inserted at the front of mFolderAppList, shown
 * by FolderAppListAdapter, and removed again by tapping them in the folder grid. onBackPress
 * writes the leading run of selected items to LayerDB and to the layer's list. The instance is
 * retained, so onActivityCreated either starts a first load or rebinds the kept state to the new
 * views.
 */
package zaldenix.android.app.appsboxcore.main.itemselect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.BaseBoxFragment;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.Constants;
import zaldenix.android.app.appsboxcore.common.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * お気に入りからアイテムを選択し、アイテムボックスに登録するダイアログ
 */
public class ItemAddFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<App>> {

    /** 選択したアイテムを一時リスト **/
    private List<App> mFolderAppList;

    /** お気に入りのリスト * */
    private List<App> mAppList;

    /** 選択したグリッド * */
    private GridView mFolderGrid;
    /** 選択したアイコン * */
    private ImageView mFolderIcon;
    /** 選択したグリッド名 **/
    private TextView mFolderName;

    /** 選択したグリッドのレイヤー * */
    private Layers mCurLayer;

    /** the size of the icon * */
    private int mIconSize;

    /** DB **/
    private LayerDB mDb;

    boolean mIsSelectLock;

    /** 選択したグリッドのアイテムを保存するアダプター * */
    private FolderAppListAdapter mFolderAdapter;

    /** 親フラグメント **/
    private BaseBoxFragment mBoxMainFragment;

    /**
     * Root of the current inflated layout. purchased() and the tab managers look views up from it,
     * and it is replaced on every onCreateView of the retained instance.
     */
    private View mView;

    /**
     * These four arrays are parallel and indexed by tab: 0 apps, 1 bookmarks, 2 contacts.
     * setAppAddFragment and removeAppToFolderAndReloadTab hard-code the same indices, so order
     * and length must stay in step.
     */
    private int[] TAB_BUTTON_ID_ARRAY = { R.id.itemAddAppsButton,
            R.id.itemAddBookmarkButton, R.id.itemAddContactsButton };

    private int[] TAB_ID_ARRAY = { R.id.appTab, R.id.bookmarkTab,
            R.id.contactsTab };

    /**
     * The apps tab has no lock view, so its entry is 0. Every findViewById result from this array
     * is null-checked before use.
     */
    private int[] TAB_LOCK_KEY_ID_ARRAY = { 0, R.id.itemLockkeyBookMark,
            R.id.itemLockkeyContact };

    /**
     * Class names of the three tab managers. They serve only as keys that mTab is compared
     * against.
     */
    private String[] TAB_TAG_ARRAY = { AppAddLayoutManager.class.getName(),
            BookmarkAddLayoutManager.class.getName(),
            ContactsAddLayoutManager.class.getName() };

    private View[] mTabButtonArray;

    private View[] mTabLayoutArray;

    private AppAddLayoutManager mAppAddLayoutManager;

    private ContactsAddLayoutManager mContactsAddLayoutManager;

    private BookmarkAddLayoutManager mBookmarkAddLayoutManager;

    /** 選択したアイテムのカラム幅 **/
    private int mColumnSize;

    /**
     * One of the TAB_TAG_ARRAY values, set to the apps tab on first load and changed by
     * setAppAddFragment. It is matched by equals to restore or refresh the visible tab.
     */
    private String mTab;

    BlockingDeque<App> mQueue = new LinkedBlockingDeque<App>(1);
    List<Thread> ThreadList = Collections
            .synchronizedList(new ArrayList<Thread>());

    private boolean mReload;

    private Handler mHandler;

    /** 他のフォルダと一時リストにないアプリを読み込むローダー **/
    public static class AppListLoader extends AsyncTaskLoader<List<App>> {
        /**
         * Private copy of the staged list. Matched entries are removed from it during the load, so
         * the live mFolderAppList is neither iterated on the background thread nor changed.
         */
        List<App> tmpFolderAppList;
        private List<App> mResult;
        LayerDB mDb;
        BaseBoxFragment mBoxMainFragment;

        public AppListLoader(Context context, List<App> folderAppList,
                LayerDB db, BaseBoxFragment fragment) {
            super(context);
            this.tmpFolderAppList = new ArrayList<App>(folderAppList);
            this.mBoxMainFragment = fragment;
            this.mDb = db;
        }

        @Override
        protected void onStartLoading() {
            // Only re-delivers a cached result after a restart. The actual load is started by
            // forceLoad in onCreateLoader.
            if (mResult != null) {
                deliverResult(mResult);
            }
        }

        @Override
        protected void onStopLoading() {
        }

        @Override
        public void deliverResult(List<App> data) {
            // The result is cached even while stopped, so onStartLoading can hand it over later.
            this.mResult = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        public List<App> loadInBackground() {
            // Keys of apps kept in layers other than the current one. They have the same package +
            // "." + activity form that is built below for comparison.
            List<String> otherFolderAppStrList = mDb
                    .getAppOutLayer(mBoxMainFragment.getCurLayer().getId());
            List<App> tmp_app_list = mBoxMainFragment.getAppList();
            List<App> app_list = new ArrayList<App>();
            String this_package_name = getContext().getPackageName();
            for (App app : tmp_app_list) {
                String app_str = app.getPackage_name() + "."
                        + app.getActivity_name();
                // Apps owned by another layer and entries from this application's own package are
                // never offered.
                if (otherFolderAppStrList.contains(app_str)
                        || app.getPackage_name().equals(this_package_name))
                    continue;
                // Each staged match is removed from the copy, so duplicates are handled one for
                // one. With a staged list of [A] and a source of [A, B, A], the first A is dropped
                // and both B and the second A are returned.
                int idx = tmpFolderAppList.indexOf(app);
                if (idx == -1) {
                    app_list.add(app);
                } else {
                    tmpFolderAppList.remove(idx);
                }
            }
            return app_list;
        }
    }

    /**
     * Removes the fragment found under the class-name tag. The transaction is committed even when
     * no such fragment exists.
     */
    public static void removeItemAddDialog(Fragment fragment) {
        FragmentManager fm = fragment.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ItemAddFragment dialog = (ItemAddFragment) fm
                .findFragmentByTag(ItemAddFragment.class.getName());
        if (dialog != null) {
            ft.remove(dialog);
        }
        ft.commit();
    }

    // アプリの追加
    public static void showItemAddDialog(Fragment fragment) {
        FragmentManager fm = fragment.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ItemAddFragment dialog = (ItemAddFragment) fm
                .findFragmentByTag(ItemAddFragment.class.getName());
        // An attached dialog is left as it is. A detached one is re-attached, and otherwise a new
        // one is added to popUpLayout under the tag that both static methods search for.
        if (dialog != null) {
            if (!dialog.isDetached()) {
                ft.commit();
                return;
            }
            ft.attach(dialog);
        } else {
            dialog = new ItemAddFragment();
            // The target fragment is read back as a BaseBoxFragment in onActivityCreated and
            // onBackPress, so callers must pass one.
            dialog.setTargetFragment(fragment, 0);
            ft.add(R.id.popUpLayout, dialog, ItemAddFragment.class.getName());
        }
        ft.commit();
    }

    public ItemAddFragment() {
        // Retaining keeps the lists, adapter data and tab managers across activity recreation.
        // onActivityCreated detects this case by a non-null mAppList.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Takes the larger of the platform icon size and the launcher large icon size, which is
        // only queried from Honeycomb on.
        float iconSize = getActivity().getResources().getDimension(
                android.R.dimen.app_icon_size);
        int launcherLargeIconSize = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            launcherLargeIconSize = CommonUtil
                    .launcherLargeIconSize(getActivity());
        }
        if (launcherLargeIconSize > iconSize) {
            iconSize = launcherLargeIconSize;
        }
        mIconSize = (int) iconSize;
        // Scaled to three quarters, with the column one and a half times the icon. For example, 72
        // px gives an icon of 54 and a column of 81.
        mIconSize = (int) (mIconSize * 0.75f);
        mColumnSize = (int) (mIconSize * 1.5f);
    }

    public List<App> getAppList() {
        return mAppList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.dialog_item_add, container, false);
        mFolderGrid = (GridView) mView
                .findViewById(R.id.itemSelectFolderGridView);
        mFolderGrid.setColumnWidth(mColumnSize);
        // Only selected items are enabled by the adapter, so a tap removes a staged item from the
        // folder and refreshes the matching tab.
        mFolderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                App app = (App) parent.getItemAtPosition(position);
                if (app.isSelect()) {
                    app.setSelect(false);
                    removeAppToFolderAndReloadTab(app);
                }

            }
        });
        boolean lock_flag = BaseApplication.getInstance().IsItemPurchased();
        mTabButtonArray = new View[TAB_BUTTON_ID_ARRAY.length];
        mTabLayoutArray = new View[TAB_ID_ARRAY.length];
        for (int i = 0; i < TAB_BUTTON_ID_ARRAY.length; i++) {
            final int index = i;
            // The lock marker is hidden when the purchase is already known. Otherwise purchased()
            // in onResume sets it.
            View lockView = mView.findViewById(TAB_LOCK_KEY_ID_ARRAY[i]);
            if (lock_flag && lockView != null)
                lockView.setVisibility(View.GONE);
            mTabLayoutArray[i] = mView.findViewById(TAB_ID_ARRAY[i]);
            mTabButtonArray[i] = mView.findViewById(TAB_BUTTON_ID_ARRAY[i]);
            // Every tab, the apps tab included, switches only after purchase. The chosen button is
            // disabled so that it cannot be re-tapped; otherwise the billing prompt is shown.
            mTabButtonArray[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BaseApplication.getInstance().IsItemPurchased()) {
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
                    } else {
                        BaseApplication.getInstance().billingInfo(getActivity(),
                                getString(R.string.add_extend_item_function));
                    }
                }
            });
            // Every panel starts hidden. onLoadFinished or setAppAddFragment shows the one that is
            // chosen.
            mTabLayoutArray[i].setVisibility(View.GONE);
        }
        mFolderName = (TextView) mView.findViewById(R.id.addItemFolderName);
        mFolderIcon = (ImageView) mView.findViewById(R.id.addItemFolderIcon);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBoxMainFragment = (BaseBoxFragment) getTargetFragment();
        mCurLayer = mBoxMainFragment.getCurLayer();
        // A null mAppList means a first start. The other branch reuses the retained lists and
        // managers with the freshly created views.
        if (mAppList == null) {
            mDb = LayerDB.getInstance(getActivity());
            // A synchronized copy of the layer's list that holds the same App objects. Staging
            // changes this copy, not the layer's list, until onBackPress.
            mFolderAppList = Collections.synchronizedList(new ArrayList<App>(
                    mCurLayer.getApp_list()));
            mAppList = new ArrayList<App>();
            mFolderAdapter = new FolderAppListAdapter(getActivity(),
                    mFolderAppList);
            mTab = TAB_TAG_ARRAY[0];
            // Tabs stay disabled until onLoadFinished, which re-enables the ones that are not
            // current.
            for (int i = 0; i < TAB_BUTTON_ID_ARRAY.length; i++) {
                mTabButtonArray[i].setEnabled(false);
            }
            if (mAppAddLayoutManager == null) {
                mAppAddLayoutManager = new AppAddLayoutManager(this);
            }
            mAppAddLayoutManager.onCreateView(mView);
            getLoaderManager().initLoader(0, null, this);
        } else {
            // A retained instance gets a new activity: the adapter is made again with it.
            mFolderAdapter = new FolderAppListAdapter(getActivity(), mFolderAppList);
            mFolderGrid.setAdapter(mFolderAdapter);
            for (int i = 0; i < TAB_TAG_ARRAY.length; i++) {
                if (mTab.equals(TAB_TAG_ARRAY[i])) {
                    mTabButtonArray[i].setSelected(true);
                    mTabButtonArray[i].setEnabled(false);
                    setAppAddFragment(i);
                    break;
                }
            }
        }
        // The layer's image type is used as an index into IMAGETYPEARRAY.
        mFolderIcon.setImageResource(Constants.IMAGETYPEARRAY[mCurLayer
                .getImage_type()]);
        mFolderName.setText(mCurLayer.getLayer_name());
    }

    @Override
    public Loader<List<App>> onCreateLoader(int id, Bundle args) {
        Loader<List<App>> loader;
        // The loader copies mFolderAppList at creation, so items staged later do not affect this
        // load.
        loader = new AppListLoader(getActivity(), mFolderAppList, mDb,
                mBoxMainFragment);
        // Needed because AppListLoader.onStartLoading never triggers a load by itself.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<App>> loader, List<App> data) {
        // The same list object returned by getAppList is refilled rather than replaced.
        mAppList.clear();
        mAppList.addAll(data);
        mFolderGrid.setAdapter(mFolderAdapter);
        mAppAddLayoutManager.setData();
        // The current tab is shown and its button disabled. The other tabs become usable only now,
        // after the data exists.
        for (int i = 0; i < TAB_TAG_ARRAY.length; i++) {
            if (mTab.equals(TAB_TAG_ARRAY[i])) {
                mTabButtonArray[i].setSelected(true);
                mTabButtonArray[i].setEnabled(false);
                mTabLayoutArray[i].setVisibility(View.VISIBLE);
            } else {
                mTabButtonArray[i].setEnabled(true);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<App>> loader) {

    }

    /**
     * Records the tab, shows only its panel, and lazily creates its manager. onCreateView is
     * called on every switch because the retained managers must bind to the current mView.
     */
    public void setAppAddFragment(int index) {
        mTab = TAB_TAG_ARRAY[index];
        for (int i = 0; i < TAB_BUTTON_ID_ARRAY.length; i++) {
            if (i != index) {
                mTabLayoutArray[i].setVisibility(View.GONE);
            } else {
                mTabLayoutArray[i].setVisibility(View.VISIBLE);
            }
        }

        if (index == 0) {
            if (mAppAddLayoutManager == null) {
                mAppAddLayoutManager = new AppAddLayoutManager(this);
            }
            mAppAddLayoutManager.onCreateView(mView);
        } else if (index == 1) {
            if (mBookmarkAddLayoutManager == null) {
                mBookmarkAddLayoutManager = new BookmarkAddLayoutManager(this);
            }
            mBookmarkAddLayoutManager.onCreateView(mView);
        } else if (index == 2) {
            if (mContactsAddLayoutManager == null) {
                mContactsAddLayoutManager = new ContactsAddLayoutManager(this);
            }
            mContactsAddLayoutManager.onCreateView(mView);
        }
    }

    /**
     * Expects the bookmark manager to exist already, which is only the case once tab 1 has been
     * opened through setAppAddFragment.
     */
    public void bookmarkReload() {
        mBookmarkAddLayoutManager.adapterNotifyDataSetChange();
        mFolderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the loader with id 0 that onActivityCreated started.
        getLoaderManager().destroyLoader(0);
    }

    /**
     * 一時リストの選択を解除し、このフラグメントを閉じるメソッド
     */
    public void scheduleReload() {
        // Clears the staged selection flags before closing, so these App objects are not shown as
        // selected later.
        for (int i = 0; i < mFolderAppList.size(); i++) {
            App app = mFolderAppList.get(i);
            if(app.isSelect()){
                app.setSelect(false);
            }
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        // Allows removal after the activity state is saved, where a plain commit would throw.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the purchase on each resume, so the lock markers reflect a purchase made while
        // the fragment was paused.
        purchased();
    }

    /**
     * Shows or hides each tab's lock marker from the current purchase state. The apps tab entry
     * finds no view and is skipped.
     */
    public void purchased() {
        for (int i = 0; i < TAB_BUTTON_ID_ARRAY.length; i++) {
            View lockView = mView.findViewById(TAB_LOCK_KEY_ID_ARRAY[i]);
            if (lockView != null) {
                if (BaseApplication.getInstance().IsItemPurchased())
                    lockView.setVisibility(View.GONE);
                else
                    lockView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 一時リストに選択したアイテムを本リストに移動させる **/
    public boolean onBackPress() {

        boolean result = false;
        final BaseBoxFragment boxFragment = (BaseBoxFragment) getTargetFragment();
        final Layers curLayer = boxFragment.getCurLayer();
        final List<App> tmp_list = new ArrayList<App>();
        // Stops at the first unselected item. addAppToFolder inserts at index 0, so the newly
        // staged items form the leading run; for [C*, B*, X], where * marks selected, [C, B] are
        // saved.
        for (int i = 0; i < mFolderAppList.size(); i++) {
            App app = mFolderAppList.get(i);
            if (app.isSelect()) {
                app.setSelect(false);
                // Fresh App objects carry only the activity, name, common data and package fields
                // into the database and the layer.
                App new_app = new App();
                new_app.setActivity_name(app.getActivity_name());
                new_app.setAppName(app.getAppName());
                new_app.setCommonData(app.getCommonData());
                new_app.setPackage_name(app.getPackage_name());
                tmp_list.add(new_app);
            } else
                break;
        }
        if (tmp_list.size() != 0) {
            // Nothing is written when no item was selected, and the method then returns false.
            mDb.insertAppList(tmp_list, curLayer);
            // 各レイヤーのAppList更新
            mCurLayer.getApp_list().addAll(0, tmp_list);
            // Posted to the handler created in onCreate. The grid refresh and the toast run after
            // the current call returns.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    App app = tmp_list.get(0);
                    String apps_str;
                    // The label is chosen from the first saved item's package. The bookmark and
                    // contact package strings mark non-app entries.
                    if (app.getPackage_name().equals(
                            "zaldenix.android.app.appsboxplus.bookmark")) {
                        apps_str = getString(R.string.bookmark_button_lable);
                    } else if (app.getPackage_name().equals(
                            "zaldenix.android.app.appsboxplus.address")) {
                        apps_str = getString(R.string.contact_button_lable);
                    } else {
                        apps_str = getString(R.string.app_button_lable);
                    }
                    boxFragment.getBaseLayerManager().updateGridAdapter();
                    // A single item uses a message with its name. Several items use the first name
                    // plus the count.
                    if (tmp_list.size() == 1) {
                        ToastUtil.showToast(ItemAddFragment.this.getActivity(),
                                getString(R.string.app_add_msg, apps_str,
                                        app.getAppName(), curLayer.getLayer_name()));
                    } else {
                        ToastUtil.showToast(ItemAddFragment.this.getActivity(),
                                getString(R.string.apps_add_msg, apps_str,
                                        app.getAppName(),tmp_list.size(), curLayer.getLayer_name()));
                    }
                }
            });
            // Reloads the widget for the current layer id once the new items are stored.
            CommonUtil.reloadWidget(getActivity(), mCurLayer.getId());
            result = true;
        }
        return result;
    }

    /**
     * Draws the staged items in the folder grid. Selection controls both the remove marker and
     * whether a cell can be tapped.
     */
    public class FolderAppListAdapter extends BaseAdapter {
        Context mContext;
        List<App> app_list;
        Map<App, View> mMap = new HashMap<App, View>();
        private PackageManager pManager;
        LayoutInflater inflater;
        private int mIconDpi;
        private boolean mIsAdd;

        @SuppressLint("NewApi")
        public FolderAppListAdapter(Context context, List<App> app_list) {
            this.mContext = context;
            pManager = context.getPackageManager();
            this.app_list = app_list;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ActivityManager activityManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // mIconDpi stays 0 below Honeycomb, and it is passed as it is to getIconBitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mIconDpi = activityManager.getLauncherLargeIconDensity();
            }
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
            App app = app_list.get(position);
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.folder_item, null);
            }
            // While the add flag is set, the first cell keeps its space but is invisible. Recycled
            // views are reset to VISIBLE otherwise.
            if (mIsAdd && position == 0) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.appicon);
            TextView item_name = (TextView) view.findViewById(R.id.app_name);
            ImageView remove = (ImageView) view.findViewById(R.id.removeIcon);
            View rootLayout = view.findViewById(R.id.folderItemRoot);
            ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
            lp.width = mColumnSize;
            rootLayout.setLayoutParams(lp);
            View iconLayout = view.findViewById(R.id.iconLayout);
            lp = iconLayout.getLayoutParams();
            lp.width = mIconSize;
            lp.height = mIconSize;
            iconLayout.setLayoutParams(lp);
            // Bookmark and contact entries use fixed drawables. Apps use a cached icon, or build
            // one at mIconSize and mIconDpi.
            if (app.getPackage_name().equals(
                    "zaldenix.android.app.appsboxplus.bookmark")) {
                icon.setImageResource(R.drawable.bookmark);
            } else if (app.getPackage_name().equals(
                    "zaldenix.android.app.appsboxplus.address")) {
                icon.setImageResource(R.drawable.address);
            } else if (app.getIcon() == null) {
                icon.setImageBitmap(app.getIconBitmap(mContext, mIconSize,
                        mIconDpi));
            } else {
                icon.setImageBitmap(app.getIcon());
            }

            // The label is loaded from the ResolveInfo only once, then stored on the App.
            if (app.getAppName() == null) {
                app.setAppName(app.getResolveInfo().loadLabel(pManager)
                        .toString());
            }
            item_name.setText(app.getAppName());
            // The selected state drives both the highlight and the remove marker.
            view.setSelected(app.isSelect());
            remove.setVisibility(app.isSelect() ? View.VISIBLE : View.INVISIBLE);
            return view;
        }

        /**
         * Unselected cells are disabled, so the grid's click listener fires only for staged items.
         */
        @Override
        public boolean isEnabled(int position) {
            App app = app_list.get(position);
            return app.isSelect();
        }

    }

    /** ここから更新関連 **/
    public void addAppToFolder(App app) {
        // Scrolls to the top and inserts at index 0, which keeps the staged items at the head of
        // the list for onBackPress.
        mFolderGrid.smoothScrollToPosition(0);
        mFolderAppList.add(0, app);
        mFolderAdapter.notifyDataSetChanged();
    }

    public void removeAppToFolder(App app) {
        // remove(Object) uses equals and drops only the first matching entry.
        mFolderAppList.remove(app);
        mFolderAdapter.notifyDataSetChanged();
    }

    public void removeBookmark(App bookmark) {
        mFolderAppList.remove(bookmark);
        mFolderAdapter.notifyDataSetChanged();
        // Also tells the bookmark panel to drop the entry, which requires that panel's manager to
        // exist.
        mBookmarkAddLayoutManager.deleteAdapterNotifyDataSetChange(bookmark);
    }

    public void removeAppToFolderAndReloadTab(App app) {

        mFolderAppList.remove(app);
        mFolderAdapter.notifyDataSetChanged();
        // Only the panel of the item's own kind is refreshed, and only when that tab is the one
        // showing.
        if (app.getPackage_name().equals(
                "zaldenix.android.app.appsboxplus.bookmark")) {
            if (mTab.equals(TAB_TAG_ARRAY[1])) {
                mBookmarkAddLayoutManager.adapterNotifyDataSetChange();
            }
        } else if (app.getPackage_name().equals(
                "zaldenix.android.app.appsboxplus.address")) {
            if (mTab.equals(TAB_TAG_ARRAY[2])) {
                mContactsAddLayoutManager.adapterNotifyDataSetChange();
            }
        } else {
            if (mTab.equals(TAB_TAG_ARRAY[0])) {
                mAppAddLayoutManager.adapterNotifyDataSetChange();
            }
        }

    }

}
