/*
 * Shows and hides one untitled progress dialog for an activity. The dialog is stored in the
 * fragment manager under this class's name, so showDialog and dismissDialog find the same
 * instance. showDialog swaps out any existing instance inside one transaction. dismissDialog
 * removes whichever instance is found and does nothing when none is attached. The fragment is
 * retained across configuration changes, and onDestroyView detaches the dismiss message so the
 * retained dialog survives its view being torn down.
 */
package zaldenix.android.app.appsboxcore.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import zaldenix.android.app.appsboxcore.R;

public class LicenseCheckProgressDialogFragment extends DialogFragment {



    /**
     * 進捗ダイアログを表示します。
     * @param activity ダイアログを表示するアクティビティ
     */
    public static DialogFragment showDialog(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing the found instance in the same transaction that adds the new one means a
        // repeated call replaces the dialog under this tag instead of stacking a second one.
        LicenseCheckProgressDialogFragment dialog = (LicenseCheckProgressDialogFragment) fm
                .findFragmentByTag(LicenseCheckProgressDialogFragment.class.getName());
        if (dialog != null) {
            ft.remove(dialog);
        }
        LicenseCheckProgressDialogFragment newDialog = new LicenseCheckProgressDialogFragment();
        ft.add(newDialog, LicenseCheckProgressDialogFragment.class.getName());
        // commitAllowingStateLoss lets the call go through even after the activity has saved its
        // state, where a plain commit would throw. The cost is that this transaction may not be
        // restored if the activity is recreated.
        ft.commitAllowingStateLoss();

        return newDialog;
    }

    /**
     * ダイアログ表示を解除します。
     * @param activity
     */
    public static void dismissDialog(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        LicenseCheckProgressDialogFragment dialog = (LicenseCheckProgressDialogFragment) fm
                .findFragmentByTag(LicenseCheckProgressDialogFragment.class.getName());
        if (dialog != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(dialog);
            ft.commitAllowingStateLoss();
        }
    }



    /**
     * Retaining the instance keeps the same fragment across activity recreation, which the
     * getRetainInstance check in onDestroyView depends on.
     */
    public LicenseCheckProgressDialogFragment() {
        super();
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // For a retained DialogFragment, view teardown would otherwise fire the dismiss message
        // and close the dialog during a configuration change. Clearing it keeps the dialog alive.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);

        // タイトルはなし
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window win = dialog.getWindow();

        // 背景暗く
        win.getAttributes().dimAmount = 1.0f;
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));


        // All visible content comes from the process_dialog layout, because FEATURE_NO_TITLE
        // removes the title area above it.
        dialog.setContentView(R.layout.process_dialog);


        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
