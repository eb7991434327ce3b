/*
 * Confirms adding one installed app, named by the "package" intent extra, to a folder chosen in an
 * embedded BoxSelectFragment. The package's launcher activity is resolved into an App with a label
 * and an icon. The screen closes at once when no launcher activity exists or LayerDB already has
 * the package; it shows a toast only when the package came from the intent. OK inserts the app
 * into the selected layer, shows a confirmation toast, broadcasts ACTION_RELOAD and refreshes
 * widgets for that layer. create_flag lets the resume right after onCreate skip the re-check,
 * while later resumes repeat it.
 */
package zaldenix.android.app.appsboxcore.folderselect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.AppCommonData;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.Constants;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;
import zaldenix.android.app.appsboxcore.common.ToastUtil;
import zaldenix.android.app.appsboxcore.folderselect.dialog.CreateFolderDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SelectRegistFolderActivity extends FragmentActivity {
    private BoxSelectFragment mBoxSelectFragment;
    /**
     * Ends up true whenever onCreate gets past its checks, and the next onResume clears it. While
     * it is false, onResume resolves the app again and re-checks registration.
     */
    private boolean create_flag;
    /** packageManager */
    private PackageManager packageManager;

    private String packageName;

    private App app;

    /**
     * Launcher large-icon density passed to the icon loader. It stays 0 below Honeycomb, where it
     * is not queried.
     */
    private int mIconDpi;

    private boolean isFirst;
    private PreferenceUtil mPreferenceUtil;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_select_folder);

        packageManager = getPackageManager();

        mPreferenceUtil = new PreferenceUtil(this);
        
        packageName = getIntent().getStringExtra("package");

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getLauncherLargeIconDensity exists only from API 11, hence the version check and the
        // NewApi suppression on onCreate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {// over api 3.0
            mIconDpi = activityManager.getLauncherLargeIconDensity();
        }

        // An absent or empty extra makes the package come from the state saved in
        // onSaveInstanceState. Only a package taken from the intent sets create_flag here, and
        // that decides whether the error toasts below are shown.
        if(packageName == null || packageName.length() == 0) {
            packageName = savedInstanceState.getString("package");
        } else {
            create_flag = true;
        }
        
        app = getApp();

        // getApp returns null when the package has no launcher activity.
        if(app == null) {
            if(create_flag)  Toast.makeText(this, R.string.regist_err2, Toast.LENGTH_LONG).show();
            finish();
        } else {
            LayerDB db = LayerDB.getInstance(this);
            // A package that is already registered is not added again; the activity closes
            // instead.
            if(db.isRegistApp(packageName)) {
                if(create_flag)  Toast.makeText(this, R.string.regist_err1, Toast.LENGTH_LONG).show();
                finish();
            } else {
                ImageView iv = (ImageView) findViewById(R.id.add_app_icon);
                TextView tv = (TextView) findViewById(R.id.add_confirm_msg);

                iv.setImageBitmap(app.getIcon());
                tv.setText(getString(R.string.select_regist_dialog_msg, app.getAppName()));

                // From here on create_flag is true on every path. So the onResume that follows
                // onCreate skips its re-check, and only later resumes repeat it.
                if(!create_flag) {
                    create_flag = true;
                }

                FragmentManager fm = getSupportFragmentManager();
                mBoxSelectFragment = (BoxSelectFragment) fm.findFragmentByTag(BoxSelectFragment.class.getName());
                // After recreation the fragment manager already holds the BoxSelectFragment under
                // its class-name tag. A new one is added only when none is found, which avoids a
                // duplicate.
                if(mBoxSelectFragment == null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    mBoxSelectFragment = new BoxSelectFragment();
                    ft.add(R.id.selectExplorer, mBoxSelectFragment, BoxSelectFragment.class.getName());
                    ft.commit();
                }

                View ok = findViewById(R.id.select_ok);
                View cancel = findViewById(R.id.select_cancel);
                View createFolder = findViewById(R.id.folder_create);
                CheckBox noDisp = (CheckBox)findViewById(R.id.cb_no_disp);
                
                createFolder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CreateFolderDialogFragment.showDialog(mBoxSelectFragment);
                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<App> tmp_list = new ArrayList<App>();
                        tmp_list.add(app);
                        // The target folder is whichever layer the fragment has selected at the
                        // moment OK is pressed.
                        Layers curLayer = mBoxSelectFragment.getCurLayer();

                        // A one-element list is built only because insertAppList takes a list.
                        db.insertAppList(tmp_list, curLayer);

                        String apps_str = getString(R.string.app_button_lable);
                        // トースト表示
                        ToastUtil.showToast(SelectRegistFolderActivity.this, 
                                getString(R.string.app_add_msg, 
                                        apps_str, tmp_list.get(0).getAppName(), 
                                        curLayer.getLayer_name()));

                        // The reload broadcast carries only the id of the layer that received the
                        // app.
                        Intent intent = new Intent(getPackageName() + ".ACTION_RELOAD");
                        intent.putExtra("layer_id", curLayer.getId());
                        sendBroadcast(intent);

                        //widget
                        CommonUtil.reloadWidget(SelectRegistFolderActivity.this, curLayer.getId());

                        finish();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                
                // The checkbox starts from the "select_regist_dialog" preference, defaulting to
                // false. Every toggle writes the new value straight back.
                noDisp.setChecked(mPreferenceUtil.getBoolean("select_regist_dialog", false));
                noDisp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        mPreferenceUtil.putBoolean("select_regist_dialog", isChecked);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a later resume the package may have been removed or registered in the meantime. Both
        // checks are repeated, and the activity finishes without a toast if either fails.
        if(!create_flag) {
            app = getApp();
            if(app == null) {
                finish();
                return;
            } else {
                LayerDB db = LayerDB.getInstance(this);
                if(db.isRegistApp(packageName)) {
                    finish();
                    return;
                } 
            }
        }

        create_flag = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can fall back to this value when the intent extra is empty.
        outState.putString("package", packageName);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // isFirst starts false, so only the first focus change resizes the fragment's spacer view;
        // later changes are ignored.
        if(!isFirst) {
            mBoxSelectFragment.onWindowFocusChange();
            isFirst = true;
        }
    }

    private App getApp() {
        App result = null;
        ResolveInfo ri;

        // A MAIN/LAUNCHER intent limited to the package resolves to its launcher activity, which
        // supplies the label, package name and activity name.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);

        ri = packageManager.resolveActivity(intent, 0);
        if(ri != null) {
            result = new App();
            
            result.setAppName(ri.loadLabel(packageManager).toString());     
            result.setPackage_name(ri.activityInfo.packageName);           
            result.setActivity_name(ri.activityInfo.name);
            
            AppCommonData commData = new AppCommonData();
            commData.setResolveInfo(ri);
            result.setCommonData(commData);
            
            // The icon is loaded at the pixel size of the first FOLDER_ICON_WIDTH dimension and at
            // mIconDpi.
            int iconSize = getResources().getDimensionPixelSize(Constants.FOLDER_ICON_WIDTH[0]);
            result.getIconBitmap(this, iconSize, mIconDpi);
        }
        return result;
    }
}
