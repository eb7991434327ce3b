/*
 * Widget configuration screen. It reads the widget id from the launching intent and lets the user
 * pick a folder in an embedded BoxSelectFragment. On OK it stores the chosen layer id in
 * preferences under a key built from the widget id, returns RESULT_OK with that id, and refreshes
 * widgets for the layer. RESULT_CANCELED is set first, so backing out or finishing early reports
 * the configuration as canceled. The window takes 90% of the screen in each direction, and the
 * first window focus change resizes the fragment's spacer view.
 */
package zaldenix.android.app.appsboxcore.folderselect;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;

public class SelectWidgetFolderActivity extends FragmentActivity {
    private BoxSelectFragment mBoxSelectFragment;
    
    private boolean isFirst;
    
    private int mAppWidgetId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_select_shortcut_folder);
        
        // An app widget host treats a canceled configuration result as not configured. This
        // default therefore covers every exit before OK.
        setResult(RESULT_CANCELED);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // INVALID_APPWIDGET_ID is the fallback, so a missing extra leads to finish just as a
            // missing bundle does.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        
        // For example, a 720×1280 screen yields a 648×1152 window; the int cast drops any
        // fraction.
        int dialogWidth = (int) (dm.widthPixels * 0.9);
        int dialogHeight = (int) (dm.heightPixels * 0.9);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = dialogWidth;
        lp.height = dialogHeight;
        getWindow().setAttributes(lp);

        FragmentManager fm = getSupportFragmentManager();
        mBoxSelectFragment = (BoxSelectFragment) fm.findFragmentByTag(BoxSelectFragment.class.getName());
        if(mBoxSelectFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            mBoxSelectFragment = new BoxSelectFragment();
            ft.add(R.id.selectExplorer, mBoxSelectFragment, BoxSelectFragment.class.getName());
            ft.commit();
        }
        
        // This screen reuses the shortcut-folder layout and swaps in a widget icon and title.
        ImageView icon = (ImageView) findViewById(R.id.dialogIcon);
        icon.setImageResource(R.drawable.widget);
        
        TextView title = (TextView) findViewById(R.id.dialogTitle);
        title.setText(R.string.select_widget_folder_msg);

        View ok = findViewById(R.id.select_ok);
        View cancel = findViewById(R.id.select_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil preferenceUtil = new PreferenceUtil(SelectWidgetFolderActivity.this);
                // For widget id 42 the key is "preference_app_widget_id_42", so each widget keeps
                // its own folder choice.
                preferenceUtil.putInt("preference_app_widget_id_" + mAppWidgetId,
                        mBoxSelectFragment.getCurLayer().getId());
                
                Intent resultValue = new Intent();

                // The result echoes the same widget id that was received, identifying which widget
                // this configuration belongs to.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(Activity.RESULT_OK, resultValue);
                
                // finish only schedules the close, so the widget refresh after it still runs
                // within this click handler.
                finish();
                
                //widget
                CommonUtil.reloadWidget(SelectWidgetFolderActivity.this, mBoxSelectFragment.getCurLayer().getId());
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(!isFirst) {
            mBoxSelectFragment.onWindowFocusChange();
            isFirst = true;
        }
    }
}
