/*
 * Lets the caller pick a folder and returns a shortcut intent for it as the activity result. The
 * window is sized to 90% of the screen in each direction, and a BoxSelectFragment is embedded or
 * reused if already present. OK passes the fragment's selected layer to the layer manager's
 * createShortcutIntent, and cancel returns RESULT_CANCELED with no data.
 */
package zaldenix.android.app.appsboxcore.folderselect;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.Layers;

public class SelectShortcutFolderActivity extends FragmentActivity {
    private BoxSelectFragment mBoxSelectFragment;

    private App app;
    
    private boolean isFirst;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_select_shortcut_folder);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        
        // For example, a 1080×1920 display gives a 972×1728 window; the int cast drops any
        // fraction.
        int dialogWidth = (int) (dm.widthPixels * 0.9);
        int dialogHeight = (int) (dm.heightPixels * 0.9);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = dialogWidth;
        lp.height = dialogHeight;
        getWindow().setAttributes(lp);

        FragmentManager fm = getSupportFragmentManager();
        // Reusing the tagged fragment keeps the restored instance after recreation instead of
        // adding a second one.
        mBoxSelectFragment = (BoxSelectFragment) fm.findFragmentByTag(BoxSelectFragment.class.getName());
        if(mBoxSelectFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            mBoxSelectFragment = new BoxSelectFragment();
            ft.add(R.id.selectExplorer, mBoxSelectFragment, BoxSelectFragment.class.getName());
            ft.commit();
        }

        View ok = findViewById(R.id.select_ok);
        View cancel = findViewById(R.id.select_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Layers curLayer = mBoxSelectFragment.getCurLayer();


                // The intent the layer manager builds for the selected layer is what the caller
                // receives as the result data.
                setResult(RESULT_OK, mBoxSelectFragment.getLayerManager().createShortcutIntent(curLayer));

                finish();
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
        // Only the first focus change resizes the fragment's spacer view, once the window is
        // shown.
        if(!isFirst) {
            mBoxSelectFragment.onWindowFocusChange();
            isFirst = true;
        }
    }
}
