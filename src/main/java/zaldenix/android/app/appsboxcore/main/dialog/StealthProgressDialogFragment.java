/*
 * Puts up and takes down one transparent, undimmed, non-cancelable dialog by fragment tag. Both
 * static methods look it up under the class name, so they must reach the same FragmentManager.
 * showDialog uses the given fragment's manager and dismissDialog uses the activity's support
 * manager.
 */
package zaldenix.android.app.appsboxcore.main.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.main.BoxMainFragment;

/**
 * An invisible dialog that cannot be cancelled. It takes the touches while a delete animation
 * runs, so nothing else can be started until it is dismissed.
 */
public class StealthProgressDialogFragment extends DialogFragment {

	/**
	 * Any earlier instance under the same tag is removed in the same transaction, so at most one
	 * is attached.
	 */
	public static DialogFragment showDialog(BoxMainFragment fragment) {
		FragmentManager fm = fragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		StealthProgressDialogFragment dialog = (StealthProgressDialogFragment) fm
				.findFragmentByTag(StealthProgressDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		StealthProgressDialogFragment newDialog = new StealthProgressDialogFragment();
		ft.add(newDialog, StealthProgressDialogFragment.class.getName());
		// Allowing state loss lets this run after the activity has saved its state, without
		// throwing; the dialog may then not be restored.
		ft.commitAllowingStateLoss();
		return newDialog;
	}

	/**
	 * Does nothing when no dialog is shown.
	 */
	public static void dismissDialog(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		StealthProgressDialogFragment dialog = (StealthProgressDialogFragment) fm
				.findFragmentByTag(StealthProgressDialogFragment.class.getName());
		if (dialog != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(dialog);
			// Committed with state loss allowed, for the same reason as in showDialog.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the dialog is not cancelable, back and outside taps do not close it; only
		// dismissDialog removes it.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.BaseDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = dialog.getWindow();
		// With no dim and a transparent background the window draws nothing, yet it still receives
		// the touches.
		win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		win.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		return dialog;
	}
}
