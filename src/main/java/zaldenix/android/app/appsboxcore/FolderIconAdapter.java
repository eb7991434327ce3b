/*
 * Supplies the views of the folder-icon grid and handles taps on them. The purchase state is read
 * once at construction and again on each notifyDataSetChanged, and the lockArray entry for each
 * position decides which icons stay usable without that purchase. Tapping a usable icon moves the
 * single selection, and tapping a locked icon asks the application to show its billing prompt.
 */
package zaldenix.android.app.appsboxcore;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.Constants;

/**
 * Grid of folder icons. An icon is locked unless the other-function release is purchased or its
 * lockArray entry is true. lockArray must be at least as long as folderIconArray.
 */
public class FolderIconAdapter extends BaseAdapter {

    /**
     * Holds one view per position, created on first request and reused afterwards. The grid's
     * convertView is not used, so the cache grows to getCount entries.
     */
    SparseArray<View> mViews = new SparseArray<View>();
    Context mContext;
    int[] folderIconArray;
    boolean[] lockArray;
    LayoutInflater inflater;
    /**
     * Position of the selected icon. It starts at 0, so the first icon is selected until something
     * sets another position.
     */
    int mSelectIndex;
    private boolean mLockFlag;
    /**
     * When true, taps on locked icons do nothing instead of opening the billing prompt.
     */
    private boolean isBillingDisable;

    // constructor
    public FolderIconAdapter(Context context, int[] folderIconArray, boolean[] lockArray) {
        this.mContext = context;
        this.folderIconArray = folderIconArray;
        this.lockArray = lockArray;
        this.inflater = LayoutInflater.from(context);
        mLockFlag = BaseApplication.getInstance().IsOtherFunctionReleasePurchased();
    }

    @Override
    public void notifyDataSetChanged() {
        mLockFlag = BaseApplication.getInstance().IsOtherFunctionReleasePurchased();
        super.notifyDataSetChanged();
    }
    
    public void billingDisabled(boolean flag){
        isBillingDisable = flag;
    }

    @Override
    public int getCount() {
        return folderIconArray.length;
    }

    @Override
    public Object getItem(int position) {
        return folderIconArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectItemPosition(int position) {
        mSelectIndex = position;
    }

    public int getSelectItemPosition() {
        return mSelectIndex;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The cached view is rebound on every call, so a changed purchase flag or selection shows
        // once the grid redraws it.
        FrameLayout itemLayout = (FrameLayout)mViews.get(position);

        if (itemLayout == null) {
            itemLayout = (FrameLayout)inflater.inflate(R.layout.folder_icon_item, null);
            mViews.put(position, itemLayout);
        }
        ImageView iv = (ImageView)itemLayout.findViewById(R.id.folderIcon);
        // Each folderIconArray value is an index into Constants.IMAGETYPEARRAY.
        iv.setImageResource(Constants.IMAGETYPEARRAY[folderIconArray[position]]);
        iv.setBackgroundResource(R.drawable.selector_folder_icon_item);
        
        View lockView = itemLayout.findViewById(R.id.selectFolderIconLockKey);
        
        // The lock badge shows only when both the purchase flag and this icon's lockArray entry
        // are false. For example, without the purchase and with lockArray {true, false}, only
        // position 1 is locked.
        if(!mLockFlag && !lockArray[position]){
            lockView.setVisibility(View.VISIBLE);
        }else{
            lockView.setVisibility(View.GONE);
        }
        
        if(mSelectIndex == position){
            iv.setSelected(true);
        }else{
            iv.setSelected(false);
        }

        iv.setClickable(true);
        iv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(!mLockFlag && !lockArray[position]){
                    if(!isBillingDisable){
                        // The context is cast to FragmentActivity here, so an adapter that can
                        // have locked icons must be built with such an activity.
                        BaseApplication.getInstance().billingInfo((FragmentActivity)mContext, mContext.getString(R.string.all_folder_icon_use_function));
                    }
                }else{
                    if(mSelectIndex != position){
                        // The previous selection is cleared through its cached view, if that
                        // position has been created, before the new icon is marked; a tap on a
                        // locked icon never changes the selection.
                        FrameLayout layout = (FrameLayout)mViews.get(mSelectIndex);
                        if(layout != null){
                            ImageView imageView = (ImageView)layout.findViewById(R.id.folderIcon);
                            imageView.setSelected(false);
                        }
                        mSelectIndex = position;
                        v.setSelected(true);
                    }
                }
            }
        });
        
        

        return itemLayout;

    }
}
