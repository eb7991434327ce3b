/*
 * Hosts the main box screen. On creation it sets the layout, builds the side drawer menu and adds
 * or reuses the single BoxMainFragment, which the other handlers then call into. A shortcut intent
 * that reaches the running activity closes the open drawer and dialogs before the fragment's layer
 * manager selects the shortcut. The Menu key toggles the drawer, and Back exits only when the
 * fragment's onBackPressed returns true on two presses within 1.5 seconds. Two nested dialog
 * fragments cover import/export and the About screen, and each showDialog replaces any copy
 * already tagged with its class name.
 */
package zaldenix.android.app.appsboxcore;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.ToastUtil;
import zaldenix.android.app.appsboxcore.main.BoxMainFragment;
import zaldenix.android.app.appsboxcore.main.WebViewActivity;
import zaldenix.android.app.appsboxcore.main.dialog.ErrorDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.PasteConfirmDialogFragment;
import zaldenix.android.app.appsboxcore.main.dialog.PasteProgressDialogFragment;
import zaldenix.android.app.appsboxcore.wizard.WizardDialogFragment;

import com.navdrawer.SimpleSideDrawer;

import java.util.Timer;
import java.util.TimerTask;

public class AppsRootActivity extends FragmentActivity {

    /**
     * True during the 1.5 second window after the first Back press; the timer task clears it, and
     * so does a Back press that the fragment handles.
     */
    private boolean mConfirmExit;
    /**
     * Timer for the latest window, kept so that a Back press handled by the fragment can cancel it
     * early.
     */
    private Timer mConfirmExitTimer;
    protected BoxMainFragment mBoxMainFragment;
    /**
     * Set after the first window focus change, so the fragment's focus hook runs once per activity
     * instance.
     */
    private boolean isFirst;
    /**
     * Becomes true once a BoxMainFragment attaches, and is handed to selectShortcutLayer when a
     * shortcut intent arrives.
     */
    private boolean isAttached;
    private SimpleSideDrawer mNav;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private Bundle mSavedInstanceState;

    public AppsRootActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before createMenu, because its findViewById lookups and its
        // drawer setup work on this activity's views.
        setContentView(R.layout.box_main_activity);

        // menuのストアを生成
        createMenu();

        showBoxMainFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A shortcut carries its target in the "path" extra. It is copied to "new_path" on the
        // same intent, and that intent is then passed to selectShortcutLayer.
        String shortcutPath = intent.getStringExtra("path");
        if (shortcutPath != null) {
            intent.putExtra("new_path", shortcutPath);
        }
        if (shortcutPath != null && mBoxMainFragment != null) {
            // Any open drawer, the item-add dialog and both paste dialogs are closed before the
            // layer switch.
            if (!mNav.isClosed()) {
                mNav.toggleLeftDrawer();
            }
            mBoxMainFragment.itemAddDialogClose();
            PasteConfirmDialogFragment.dismissDialog(this);
            PasteProgressDialogFragment.dismissDialog(this);
            mBoxMainFragment.getLayerManager().selectShortcutLayer(intent,isAttached);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof BoxMainFragment) {
            isAttached = true;
        }
    }

    /**
     * Attaches the drawer to this activity with menu_list as its behind view, then wires six menu
     * items. Setting and Help start activities and close the drawer; About, Wizard, Import and
     * Export open dialogs and leave the drawer open.
     */
    protected void createMenu() {

        // NavDrawerの生成
        mNav = new SimpleSideDrawer(this);

        // NavDrawerにmenu_listを設定
        mNav.setLeftBehindContentView(R.layout.menu_list);

        // Settingボタン
        View settingItem = findViewById(R.id.setting_item);
        settingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppsRootActivity.this, SettingPreferenceActivty.class);
                startActivity(intent);
                mNav.toggleLeftDrawer();
            }
        });

        // Aboutボタン
        View aboutItem = findViewById(R.id.about_item);
        aboutItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AboutDialogFragment.showDialog(AppsRootActivity.this);
            }
        });

        // ウィザードボタン
        View wizardItem = findViewById(R.id.wizard_item);
        wizardItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The wizard is shown against mBoxMainFragment, so this tap relies on
                // showBoxMainFragment having run in onCreate.
                WizardDialogFragment.showDialog(mBoxMainFragment);
            }
        });
        
        // チュートリアルボタン
        View helpItem = findViewById(R.id.help_item);
        helpItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppsRootActivity.this, WebViewActivity.class);
                // The help page address comes from the help_file string resource and reaches
                // WebViewActivity as the "url" extra.
                intent.putExtra("url", getString(R.string.help_file));
                startActivity(intent);
                mNav.toggleLeftDrawer();
            }
        });
        
        // Importボタン
        View importItem = findViewById(R.id.import_item);
        importItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // インポート
                ImportExportDialogFragment.showDialog(AppsRootActivity.this, true);
            }
        });
        
        // Exportボタン
        View exportItem = findViewById(R.id.export_item);
        exportItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // エクスポート
                ImportExportDialogFragment.showDialog(AppsRootActivity.this, false);
            }
        });

    }
    
    
    public SimpleSideDrawer getSideDrawer(){
        return mNav;
    }
    

    /**
     * Confirmation dialog for importing (type true) or exporting (type false) the app's data; its
     * OK button does the work and reports the result.
     */
    public static class ImportExportDialogFragment extends DialogFragment {

        private static final String BUNDLE_TYPE = "type";

        public ImportExportDialogFragment() {
        }

        /**
         * Any dialog under the class-name tag is removed and the new one added in the same
         * transaction, which leaves a single copy. commitAllowingStateLoss lets this run even
         * after the activity has saved its state.
         */
        public static DialogFragment showDialog(FragmentActivity activity, boolean type) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ImportExportDialogFragment dialog = (ImportExportDialogFragment)fm
                    .findFragmentByTag(ImportExportDialogFragment.class.getName());
            if (dialog != null) {
                ft.remove(dialog);
            }
            ImportExportDialogFragment newDialog = new ImportExportDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(BUNDLE_TYPE, type);
            newDialog.setArguments(bundle);
            ft.add(newDialog, ImportExportDialogFragment.class.getName());
            ft.commitAllowingStateLoss();
            return newDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // If the argument is missing, the dialog falls back to import.
            final boolean type = getArguments().getBoolean(BUNDLE_TYPE, true);
        	final Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_base_confirm);

            ImageView iconImageView = (ImageView)dialog.findViewById(R.id.dialogIcon);
            TextView titleTextView = (TextView)dialog.findViewById(R.id.dialogTitle);
            TextView msgTextView = (TextView)dialog.findViewById(R.id.dialogMsg);
            View okButton = dialog.findViewById(R.id.dialogOKButton);
            View cancelButton = dialog.findViewById(R.id.dialogCancelButton);

            iconImageView.setImageResource(type ? R.drawable.menu_import : R.drawable.menu_export);
            titleTextView.setText(type ? R.string.importa : R.string.export);
            // The export folder is the external storage root plus "/AppsBox". Its path fills the
            // export message and the export success toast; the import text does not show it.
            final String pathSd = Environment.getExternalStorageDirectory().getPath() + "/AppsBox";
            msgTextView.setText(type ? getString(R.string.import_msg) : getString(R.string.export_msg, pathSd));
            
            okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the import or export runs, so it is gone
					// whatever the result.
					dismiss();
					// inportしたら、リブートする
	                if (type) {
	                    if (CommonUtil.importData(getActivity())) {
	                        ToastUtil.showToast(getActivity(), R.string.import_suc);
	                        // リブートする
	                        getActivity().finish();
	                        Intent intent = new Intent(getActivity().getPackageName()
	                                + ".ACTION_ROOT");
	                        startActivity(intent);
	                        getActivity().overridePendingTransition(0, 0);
	                    } else {
	                        // A failure shows an error dialog instead of a toast and leaves the
	                        // activity running.
	                        ErrorDialogFragment.showDialog(getActivity(),
	                                getString(R.string.importa), getString(R.string.import_err));
	                    }
	                } else {

	                    if (CommonUtil.exportData(getActivity())) {
	                        ToastUtil.showToast(getActivity(),
	                                getString(R.string.export_suc, pathSd));
	                    } else {
	                        ErrorDialogFragment.showDialog(getActivity(),
	                                getString(R.string.export),
	                                getString(R.string.export_err));
	                    }
	                }
				}
			});
            cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();					
				}
			});
			return dialog;
        }

    }

    /**
     * A BoxMainFragment that the fragment manager restored is found by its class-name tag and
     * reused. A new one is added to boxMainRootLayout only when none exists, so the activity never
     * holds two.
     */
    public void showBoxMainFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mBoxMainFragment = (BoxMainFragment)fm
                .findFragmentByTag(BoxMainFragment.class.getName());

        if (mBoxMainFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            mBoxMainFragment = new BoxMainFragment();
            ft.add(R.id.boxMainRootLayout, mBoxMainFragment,
                    BoxMainFragment.class.getName());
            ft.commit();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs the fragment's focus hook on the first focus change only, whether focus was gained
        // or lost; later changes are ignored.
        if (!isFirst) {
            mBoxMainFragment.onWindowFocusChange();
            isFirst = true;
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Menu is consumed, to toggle the drawer; the matching key-up and all
        // other keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            mNav.toggleLeftDrawer();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public static class AboutDialogFragment extends DialogFragment {

        public AboutDialogFragment() {
        }

        public static DialogFragment showDialog(FragmentActivity activity) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            AboutDialogFragment dialog = (AboutDialogFragment)fm
                    .findFragmentByTag(AboutDialogFragment.class.getName());
            if (dialog != null) {
                ft.remove(dialog);
            }
            AboutDialogFragment newDialog = new AboutDialogFragment();
            ft.add(newDialog, AboutDialogFragment.class.getName());
            ft.commitAllowingStateLoss();
            return newDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String ver = "";
            // If the package lookup fails, ver stays empty and the About text shows a blank
            // version.
            try {
                ver = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            final Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_about);

            TextView msgTextView = (TextView)dialog.findViewById(R.id.dialogMsg);
            View closeButton = dialog.findViewById(R.id.dialogCloseButton);
            
            msgTextView.setText(getString(R.string.app_name) + "\n\nVerson: " + ver + "\n\n"
                    + getString(R.string.copyright));

            closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
            return dialog;
        }
    }

    @Override
    public void onBackPressed() {
        // A Back press counts toward exit only when the fragment's onBackPressed returns true. For
        // example, presses at 0 s and 1.0 s exit, while presses at 0 s and 2.0 s show the toast
        // twice because the timer cleared the flag at 1.5 s.
        if (mBoxMainFragment.onBackPressed()) {
            if (!mConfirmExit) {
                Toast.makeText(this, R.string.comfirm_exit, Toast.LENGTH_SHORT).show();
                // A fresh Timer is made on each first press. The field keeps the newest one so it
                // can be cancelled, while the task cancels its own local copy.
                final Timer timer = mConfirmExitTimer = new Timer();
                mConfirmExitTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // The timer's thread ends with its one task.
                        timer.cancel();
                        mConfirmExit = false;
                    }
                }, 1500);
                mConfirmExit = true;
            } else {
                // The layer manager is finished before the default Back handling closes the
                // activity.
                mBoxMainFragment.getLayerManager().finish();
                super.onBackPressed();
            }
        } else {
            // A Back press handled by the fragment stops any pending window and resets the flag,
            // so exiting afterwards takes two fresh presses.
            if (mConfirmExitTimer != null) {
                mConfirmExitTimer.cancel();
            }
            mConfirmExit = false;
        }
    }

}
