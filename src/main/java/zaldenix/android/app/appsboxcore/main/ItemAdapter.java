/*
 * Shows the contents of one Layers folder as a grid of cells, with child folders first and then
 * apps, and tracks selection, drag positions and edit mode for the fragment that owns it.
 * notifyDataSetChanged rebuilds the item list from the current folder and recomputes icon sizes,
 * and getView then binds each cell. Missing icons and app labels are filled by LoadIconTask
 * objects kept in a map keyed by item UID. getView and onPostExecute both lock on the item, and
 * onPostExecute checks that the cell still shows the same item. The selection count is kept in
 * step with the items' select flags and with the enabled state of the action buttons.
 */
package zaldenix.android.app.appsboxcore.main;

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
import android.widget.GridView;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemAdapter extends BaseAdapter {

    /**
     * Flat list built by setItemList: sorted or unsorted child folders first, then the visible
     * apps, so a position here is a grid position.
     */
    ArrayList<IItem> mItemList;
    private BoxMainFragment mBoxMainFragment;
    Context mContext;
    Layers mLayer;
    PackageManager packageManager;
    LayoutInflater inflater;

    /**
     * Positions default to -1, meaning no drag or touch; getItem(-1) returns null, which the
     * instanceof checks in getView rely on.
     */
    private int mDragFromPosition = -1;
    private int mDragPosition = -1;
    private int mTouchPosition = -1;
    private boolean mEditMode;
    /**
     * Number of items whose select flag is set; selectItem, allItemSelect and restoreEditMode keep
     * it in step with the flags.
     */
    private int mSelectCount;
    private View multiCutButton, multiDeleteButton;
    private ImageView allSelectButtonImage;
    private int mIconMaxSize, mSmallIconSize, mIconDpi, mIconSize, mColumnSize;
    private LayerDB mDb;

    /**
     * Orders by name in reverse, because it compares arg1 to arg0, so names run from Z to A.
     */
    private Comparator<IItem> ItemComparator = new Comparator<IItem>() {

        public int compare(IItem arg0, IItem arg1) {
            return arg1.getName().compareTo(arg0.getName());
        }
    };

    @SuppressLint("NewApi")
    public ItemAdapter(BoxMainFragment boxMainFragment, Layers layer) {
        mBoxMainFragment = boxMainFragment;
        mContext = boxMainFragment.getActivity();
        mLayer = layer;
        mDb = LayerDB.getInstance(mContext.getApplicationContext());

        setItemList();
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        packageManager = mContext.getPackageManager();

        float smallestIcon = mContext.getResources().getDimension(android.R.dimen.app_icon_size);
        // Below Honeycomb the launcher icon size is taken as 0, so the platform app_icon_size
        // always wins the comparison below.
        int launcherIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? CommonUtil.launcherLargeIconSize(mContext) : 0;
        if (launcherIcon > smallestIcon) {
            smallestIcon = launcherIcon;
        }
        mSmallIconSize = (int) smallestIcon;
        // Worked sizes: with a 48 px base icon the max size is 72; if the scaled icon came to 40
        // px, the column width would be 60.
        mIconMaxSize = (int) (mSmallIconSize * 1.5F);
        mIconSize = (int) (mSmallIconSize * Constants.ICON_SIZE_SCALE[mBoxMainFragment.getFolderColumnSize()]);
        mColumnSize = (int) (mIconSize * 1.5F);

        // The selection action buttons live in the fragment's drag-mode layout, so that layout
        // must exist before this adapter is built.
        View root = mBoxMainFragment.getDragModeActionLayout();
        multiDeleteButton = root.findViewById(R.id.itemDeleteButtonLayout);
        multiCutButton = root.findViewById(R.id.itemCutButtonLayout);
        allSelectButtonImage = (ImageView) root.findViewById(R.id.itemAllSelectButtonImage);
        ActivityManager aManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // mIconDpi stays 0 on older platforms and is passed as-is to the icon loaders.
            mIconDpi = aManager.getLauncherLargeIconDensity();
        }
    }

    /**
     * Cancels the old folder's icon tasks and clears drag state before switching, so that no load
     * or highlight from the old folder reaches the new grid.
     */
    public void changeLayer(Layers layer) {
        clearTask();
        mDragFromPosition = -1;
        mDragPosition = -1;
        mTouchPosition = -1;
        mLayer = layer;
        notifyDataSetChanged();
    }

    private void setItemList() {

        if (mItemList == null) {
            mItemList = new ArrayList<IItem>();
        } else {
            mItemList.clear();
        }

        // Copies the folder's child list so that sorting does not reorder the list held by the
        // Layers object.
        List<Layers> layer_list = new ArrayList<Layers>(mLayer.getLayer_list());

        // Only the last digit of the order type matters: for example 13 gives 3 and sorts by name,
        // while 12 gives 2 and keeps stored order.
        switch (mLayer.getOrder_type() % 10) {
        case 1:
        case 3:
        case 5:
            Collections.sort(layer_list, ItemComparator);
            break;
        default:
            break;
        }

        mItemList.addAll(layer_list);

        List<App> app_list = mLayer.getApp_list();

        // apps with id -1 are not shown
        for (App app : app_list) {
            if (app.getId() != -1) {
                mItemList.add(app);
            }
        }
    }

    /**
     * Collects the on-screen views of selected items. A child index is the position minus the
     * first visible position, so position 12 with 10 first visible is child 2; views off screen
     * come back null and are skipped.
     */
    public List<View> getSelectView(GridView gridView) {

        List<View> deleteAnimationViewList = new ArrayList<View>();
        int i = 0;
        for (IItem item : mItemList) {

            if (item.isSelect()) {
                View view = gridView.getChildAt(i - gridView.getFirstVisiblePosition());
                if (view != null) {
                    deleteAnimationViewList.add(view);
                }
            }
            i++;
        }

        return deleteAnimationViewList;

    }

    /**
     * Returns null when the item is not in the list; an item scrolled off screen also yields null
     * from getChildAt.
     */
    public View getSelectView(IItem item, GridView gridView) {
        int i = mItemList.indexOf(item);
        return (i != -1) ? gridView.getChildAt(i - gridView.getFirstVisiblePosition()) : null;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sizes are recomputed on every refresh because the fragment's column size, which picks
        // the scale, can change between calls.
        float size = mContext.getResources().getDimension(android.R.dimen.app_icon_size);
        int launcherIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? CommonUtil.launcherLargeIconSize(mContext) : 0;

        if (launcherIcon > size) {
            size = launcherIcon;
        }
        mSmallIconSize = (int) size;
        mIconMaxSize = (int) (mSmallIconSize * 1.5F);
        mIconSize = (int) (mSmallIconSize * Constants.ICON_SIZE_SCALE[mBoxMainFragment.getFolderColumnSize()]);
        mColumnSize = (int) (mIconSize * 1.5F);

        // The list is rebuilt from the current folder before the grid is told to redraw, so items
        // added or removed in the folder appear here.
        setItemList();
        super.notifyDataSetChanged();
    }

    public void allItemSelect() {

        // When every item is already selected this deselects all, otherwise it selects all; an
        // empty list has 0 equal to 0 and so takes the deselect branch.
        boolean check = mSelectCount == getCount() ? false : true;

        for (IItem item : mItemList) {
            item.setSelect(check);
        }

        if (check) {
            mSelectCount = getCount();
            allSelectButtonImage.setImageResource(R.drawable.all_unselect);
            multiDeleteButton.setEnabled(true);
            multiCutButton.setEnabled(true);

        } else {
            mSelectCount = 0;
            allSelectButtonImage.setImageResource(R.drawable.all_select);
            multiDeleteButton.setEnabled(false);
            multiCutButton.setEnabled(false);
        }

        // Refreshing rebuilds the list, but the select flags live on the items themselves and are
        // kept.
        notifyDataSetChanged();
    }

    public List<IItem> getSelectItemList() {

        List<IItem> item_list = new ArrayList<IItem>();

        for (IItem item : mItemList) {
            if (item.isSelect()) {
                item_list.add(item);
            }
        }

        return item_list;
    }

    /**
     * Recounts the selection from the items' flags instead of trusting mSelectCount, then sets the
     * buttons and the select-all image from that count.
     */
    public void restoreEditMode() {
        mEditMode = true;

        mSelectCount = 0;
        for (IItem item : mItemList) {
            if (item.isSelect()) {
                mSelectCount++;
            }
        }

        if (mSelectCount == 0) {
            multiDeleteButton.setEnabled(false);
            multiCutButton.setEnabled(false);
        } else {
            multiDeleteButton.setEnabled(true);
            multiCutButton.setEnabled(true);
        }

        if (mSelectCount == getCount()) {
            allSelectButtonImage.setImageResource(R.drawable.all_unselect);
        } else {
            allSelectButtonImage.setImageResource(R.drawable.all_select);
        }
    }

    public void changeEditMode(boolean mode) {
        mEditMode = mode;

        // Leaving edit mode clears every flag and the count; entering it changes no selection.
        if (!mode) {
            for (IItem item : mItemList) {
                item.setSelect(false);
            }
            allSelectButtonImage.setImageResource(R.drawable.all_select);
            mSelectCount = 0;
        }
    }

    public void setDragFromPosition(int position) {
        this.mDragFromPosition = position;
    }

    public int getDragFromPosition() {
        return mDragFromPosition;
    }

    public void setDragPosition(int position) {
        this.mDragPosition = position;
    }

    public int getDragPosition() {
        return mDragPosition;
    }

    public int getTouchPosition() {
        return mTouchPosition;
    }

    public void setTouchPosition(int position) {
        this.mTouchPosition = position;
    }

    /**
     * Reports the edit-mode flag that getView uses to show check boxes and the vibrate animation.
     */
    public boolean isDragMode() {
        return mEditMode;
    }

    public int getCount() {
        return mItemList.size();
    }

    public Object getItem(int position) {
        // Returns null for out-of-range positions, including the -1 "none" value of the drag
        // fields.
        return mItemList != null && position >= 0 && position < mItemList.size() ? mItemList.get(position) : null;
    }

    public long getItemId(int position) {
        // The id is only the position, so ids change whenever the list is rebuilt or reordered.
        return position;
    }

    /**
     * At most one icon task per item UID; getView cancels the earlier task before storing a new
     * one.
     */
    private Map<String, AsyncTask<Object, Integer, Bitmap>> tasks = new HashMap<String, AsyncTask<Object, Integer, Bitmap>>();

    /**
     * Toggles one item and updates the count. For example, with 3 items all selected, deselecting
     * one sees 3 equal to getCount, switches the image to all_select, and then drops the count to
     * 2.
     */
    public void selectItem(int position, View view) {
        IItem item = (IItem) getItem(position);
        item.setSelect(!item.isSelect());
        ViewFolder viewFolder = (ViewFolder) view.getTag();
        viewFolder.itemCheckBox.setSelected(item.isSelect());

        if (item.isSelect()) {
            // The buttons are enabled only on the step from 0 to 1 selected, and disabled on the
            // step back to 0.
            if (mSelectCount == 0) {
                multiDeleteButton.setEnabled(true);
                multiCutButton.setEnabled(true);
            }

            mSelectCount++;

            if (mSelectCount == getCount()) {
                allSelectButtonImage.setImageResource(R.drawable.all_unselect);
            }
        } else {
            if (mSelectCount == getCount()) {
                allSelectButtonImage.setImageResource(R.drawable.all_select);
            }

            mSelectCount--;

            if (mSelectCount == 0) {
                multiDeleteButton.setEnabled(false);
                multiCutButton.setEnabled(false);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View item_view = convertView;
        ViewFolder viewFolder;

        // A new cell is inflated and its child views cached in a ViewFolder tag; a recycled cell
        // reuses that tag.
        if (item_view == null) {
            item_view = inflater.inflate(R.layout.layer_grid_item, null);
            viewFolder = new ViewFolder();

            viewFolder.rootLayout = (FrameLayout) item_view.findViewById(R.id.layerGridItemRoot);
            viewFolder.icon = (ImageView) item_view.findViewById(R.id.itemDrawIcon);
            viewFolder.item_name = (TextView) item_view.findViewById(R.id.item_name);
            viewFolder.secret = (ImageView) item_view.findViewById(R.id.secret);
            viewFolder.iconRootLayout = item_view.findViewById(R.id.item_root);
            viewFolder.iconRootLayout2 = item_view.findViewById(R.id.item_root2);
            viewFolder.icon_layout = (FrameLayout) item_view.findViewById(R.id.imageicon);
            viewFolder.itemCheckBox = (ImageView) item_view.findViewById(R.id.itemCheckBox);

            item_view.setTag(viewFolder);

        } else {
            viewFolder = (ViewFolder) item_view.getTag();
        }

        final IItem item = (IItem) getItem(position);

        // Alpha, text color and visibility are reset on every bind, because a recycled cell may
        // carry the dimmed or hidden state of another item.
        viewFolder.icon.setAlpha(255);
        viewFolder.item_name.setTextColor(mContext.getResources().getColor(R.color.main_ui_item_name_text));
        viewFolder.item_name.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams param = viewFolder.iconRootLayout.getLayoutParams();
        param.width = mColumnSize;
        viewFolder.iconRootLayout.setLayoutParams(param);

        param = viewFolder.icon_layout.getLayoutParams();
        param.width = mIconSize;
        param.height = mIconSize;
        viewFolder.icon_layout.setLayoutParams(param);

        viewFolder.rootLayout.setVisibility(View.VISIBLE);

        if (item != null) {
            // an app with id -2 is a placeholder cell and stays invisible
            if (item instanceof App) {
                if (((App) item).getId() == -2) {
                    viewFolder.rootLayout.setVisibility(View.INVISIBLE);
                    return item_view;
                }
            }

            if (mEditMode) {
                // The app being dragged shows neither check box nor name, leaving its slot as an
                // empty target.
                if (item instanceof App && mDragPosition == position) {
                    viewFolder.itemCheckBox.setVisibility(View.GONE);
                    viewFolder.item_name.setVisibility(View.INVISIBLE);
                } else {

                    Animation iconVibrateAnime = viewFolder.iconRootLayout.getAnimation();

                    if (iconVibrateAnime == null) {
                        iconVibrateAnime = AnimationUtils.loadAnimation(mContext, R.anim.item_vibe_anim);
                    }
                    viewFolder.iconRootLayout2.startAnimation(iconVibrateAnime);
                    viewFolder.itemCheckBox.setVisibility(View.VISIBLE);
                }
            } else {
                Animation iconVibrateAnime = viewFolder.iconRootLayout2.getAnimation();

                if (iconVibrateAnime != null) {
                    viewFolder.iconRootLayout2.setAnimation(null);
                }
                viewFolder.itemCheckBox.setVisibility(View.GONE);

            }

            // Dims the touched or drag-source cell only while the drag started from a folder; with
            // no drag, getItem(-1) is null and the check fails.
            if ((mTouchPosition == position || mDragFromPosition == position)
                    && getItem(mDragFromPosition) instanceof Layers) {
                viewFolder.icon.setAlpha(120);
                viewFolder.item_name.setTextColor(Color.parseColor("#99000000"));
            }

            // Outlines a folder as the drop target when the drag is over it and it is not the cell
            // being dragged.
            if ((item instanceof Layers) && (mDragPosition == position) && (mDragPosition != mDragFromPosition)) {
                viewFolder.rootLayout.setBackgroundResource(R.drawable.task_bord_shap);
            } else {
                viewFolder.rootLayout.setBackgroundDrawable(null);
            }

            viewFolder.itemCheckBox.setSelected(item.isSelect());
            AsyncTask<Object, Integer, Bitmap> task = tasks.get(item.getUID());

            // viewFolder.item must be set before the task is built, because the LoadIconTask
            // constructor reads the item from it and onPostExecute compares against it.
            viewFolder.item = item;
            viewFolder.icon.setImageDrawable(null);
            viewFolder.item_name.setText("");

            if (item instanceof Layers) {
                Layers layer = (Layers) item;

                viewFolder.secret.setVisibility(layer.isSecret() ? View.VISIBLE : View.INVISIBLE);

                // A background load of the same item holds no lock: if it ends between this check
                // and the new task, that task finds the icon made and only shows it.
                synchronized (item) {
                    Bitmap icon = layer.getIcon();
                    if (icon == null) {
                        if (task != null) {
                            task.cancel(false);
                        }
                        // A default image for the folder's image type is shown while its composed
                        // icon loads.
                        viewFolder.icon.setImageResource(Constants.IMAGETYPEARRAY[layer.getImage_type()]);
                        task = new LoadIconTask(viewFolder);
                        tasks.put(item.getUID(), task);
                        task.execute();
                    } else {
                        viewFolder.icon.setImageBitmap(layer.getIcon());
                    }
                }

                viewFolder.item_name.setText(layer.getLayer_name());
            } else {

                viewFolder.secret.setVisibility(View.INVISIBLE);
                App app = (App) item;

                // These two package names get fixed drawables and their stored names, and no
                // loading task is started for them.
                if (app.getPackage_name().equals("zaldenix.android.app.appsboxplus.bookmark")) {
                    viewFolder.icon.setImageResource(R.drawable.bookmark);
                    viewFolder.item_name.setText(app.getName());
                } else if (app.getPackage_name().equals("zaldenix.android.app.appsboxplus.address")) {
                    viewFolder.icon.setImageResource(R.drawable.address);
                    viewFolder.item_name.setText(app.getName());
                } else {

                    synchronized (item) {
                        Bitmap icon = app.getIcon();
                        String name = app.getAppName();

                        // A task starts if either the icon or the label is missing; whichever one
                        // is already present is still shown at once below.
                        if ((icon == null) || name == null) {
                            if (task != null) {
                                task.cancel(false);
                            }
                            viewFolder.icon.setImageResource(R.drawable.load_icon);
                            task = new LoadIconTask(viewFolder);
                            tasks.put(item.getUID(), task);
                            task.execute();

                        }

                        if (icon != null) {
                            viewFolder.icon.setImageBitmap(((App) item).getIcon());

                        }

                        if (name != null) {
                            viewFolder.item_name.setText(name);
                        }
                    }
                }
            }
        }
        return item_view;
    }

    /**
     * Copies the tasks before cancelling them, then empties the map. cancel(false) lets running
     * work finish, but AsyncTask then skips onPostExecute, so no cell is updated.
     */
    public void clearTask() {
        List<AsyncTask<Object, Integer, Bitmap>> task_list = new ArrayList<AsyncTask<Object, Integer, Bitmap>>(
                tasks.values());

        for (AsyncTask<Object, Integer, Bitmap> task : task_list) {
            task.cancel(false);
        }

        tasks.clear();
    }

    /**
     * View holder stored as the cell's tag; item records which item the cell currently shows, so
     * late tasks can tell if the cell was recycled.
     */
    public class ViewFolder {
        FrameLayout icon_layout;
        ImageView icon;
        View iconRootLayout, iconRootLayout2;
        TextView item_name;
        FrameLayout rootLayout;
        ImageView secret;
        ImageView itemCheckBox;
        IItem item;
    }

    /**
     * Loads a folder's composed icon or an app's icon and label off the UI thread, and writes the
     * result into a cell only if that cell still shows the same item.
     */
    private class LoadIconTask extends AsyncTask<Object, Integer, Bitmap> {

        ViewFolder viewFolder;
        IItem item;

        /**
         * Captures the item at construction, so a later rebinding of the same ViewFolder does not
         * change which item this task loads.
         */
        public LoadIconTask(ViewFolder viewFolder) {
            this.viewFolder = viewFolder;
            item = viewFolder.item;
        }

        @Override
        protected Bitmap doInBackground(Object... arg0) {
            // No item lock is held while loading, so getView never waits for it on the UI
            // thread. A task cancelled before it starts returns without loading.
            if (isCancelled()) {
                return null;
            }
            Bitmap icon = null;
            if (item instanceof Layers) {
                Layers layer = (Layers) item;
                // createIcon stores the composed bitmap on the layer, which is then read back as
                // the result.
                Layers.createIcon(mContext, mDb, layer, mBoxMainFragment.getAppList(), new Canvas(), mIconMaxSize,
                        mSmallIconSize, mIconDpi);
                icon = layer.getIcon();

            } else {
                App app = (App) item;
                icon = app.getIcon();

                if (icon == null) {
                    // The icon is loaded only when none is cached; the label is loaded separately
                    // when none is set, so one task fills whichever of the two was missing.
                    icon = app.getIconBitmap(mContext, mSmallIconSize, mIconDpi);
                }

                if (app.getAppName() == null) {
                    app.setAppName((app.getResolveInfo().loadLabel(packageManager)).toString());
                }
            }

            return icon;

        }

        @Override
        protected void onPostExecute(Bitmap icon) {
            if (isCancelled() == false) {
                synchronized (item) {
                    // only apply the result if the view still shows this item
                    if (viewFolder.item == item) {
                        viewFolder.icon.setImageBitmap(icon);
                        if ((item instanceof App)) {
                            // Only apps get their name set here, because folder names are already
                            // set in getView.
                            viewFolder.item_name.setText(item.getName());
                        }
                    }
                }
            }
        }
    }
}
