/*
 * Answers the application's purchase checks and its billing prompt. Each check reads one boolean
 * flag from preferences through a PreferenceUtil built on the application context. The prompt
 * passes the activity and the function name to BillingInfoDialogFragment.
 */
package zaldenix.android.app.appsbox.common;

import android.support.v4.app.FragmentActivity;

import zaldenix.android.app.appsbox.BillingInfoDialogFragment;
import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;

public class FreeBaseApplication extends BaseApplication {

    @Override
    public boolean IsItemPurchased() {
        // A new PreferenceUtil is made on every call, so each check reads the value stored at that
        // moment; a flag that was never written reads as false, meaning not purchased.
        PreferenceUtil mPref = new PreferenceUtil(getApplicationContext());
        return mPref.getBoolean("billing_item_item", false);
    }
    
    @Override
    public boolean IsOtherFunctionReleasePurchased(){
        PreferenceUtil mPref = new PreferenceUtil(getApplicationContext());
        return mPref.getBoolean("billing_item_other_function", false);
    }
    
    @Override
    public boolean IsWidgetPurchased(){
        PreferenceUtil mPref = new PreferenceUtil(getApplicationContext());
        return mPref.getBoolean("billing_item_widget", false);
    }
    
    @Override
    public boolean IsFullPurchased() {
        PreferenceUtil mPref = new PreferenceUtil(getApplicationContext());
        return mPref.getBoolean("billing_item_full", false);
    }
    
    @Override
    public void billingInfo(FragmentActivity activity, String functionName){
        BillingInfoDialogFragment.showDialog(activity, functionName);
    }
}
