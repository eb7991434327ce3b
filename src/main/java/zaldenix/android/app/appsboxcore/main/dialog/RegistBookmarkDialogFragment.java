/*
 * Lets the user add a new bookmark or edit an existing one, with a title and a URL. showDialog
 * passes the bookmark as a Serializable argument, or null for a new one, and sets the caller as
 * target fragment. onCreateDialog casts that target to ItemAddFragment, so callers must pass one.
 * On OK the inputs are checked and a scheme is added to the URL if needed. The bookmark is then
 * updated by id or inserted through the LayerDB singleton, and the target reloads its bookmarks
 * before the dialog closes. The title field uses the filters built in onCreate.
 */
package zaldenix.android.app.appsboxcore.main.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.common.LayerNameFilter;
import zaldenix.android.app.appsboxcore.common.ToastUtil;
import zaldenix.android.app.appsboxcore.main.itemselect.ItemAddFragment;

public class RegistBookmarkDialogFragment extends DialogFragment {

	private EditText mTitleEditText;
	private EditText mUrlEditText;
	private LayerDB mDb;
	/**
	 * Built in onCreate and applied only to the title field in onCreateDialog.
	 */
	InputFilter[] filters;

	private static final String BUNDLE_REGIST = "regist";
	private static final String BUNDLE_BOOKMARK = "bookmark";

	/**
	 * A null bookmark means a new one is being registered; a non-null one is edited and supplies
	 * the id for the update.
	 */
	public static DialogFragment showDialog(Fragment targetFragment,
			App bookmark) {
		FragmentManager fm = targetFragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		RegistBookmarkDialogFragment dialog = (RegistBookmarkDialogFragment) fm
				.findFragmentByTag(RegistBookmarkDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		RegistBookmarkDialogFragment newDialog = new RegistBookmarkDialogFragment();
		newDialog.setTargetFragment(targetFragment, 0);
		Bundle bundle = new Bundle();
		bundle.putSerializable(RegistBookmarkDialogFragment.BUNDLE_BOOKMARK,
				bookmark);
		newDialog.setArguments(bundle);
		ft.add(newDialog, RegistBookmarkDialogFragment.class.getName());
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();

		return newDialog;
	}

	/**
	 * The transaction is committed even when no dialog is found, in which case it is empty.
	 */
	public static void dismissDialog(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		RegistBookmarkDialogFragment dialog = (RegistBookmarkDialogFragment) fm
				.findFragmentByTag(RegistBookmarkDialogFragment.class.getName());
		if (dialog != null) {
			ft.remove(dialog);
		}
		ft.commitAllowingStateLoss();
	}

	
	class MyFilter implements InputFilter {


        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {

            // Removes every backslash, slash, double quote and semicolon from the typed text, for
            // example "a/b;c" becomes "abc", and shows a toast when anything was removed.
            String filtered = source.toString().replaceAll("\\\\|/|\"|;", "");
                
            if(filtered.length()!= source.toString().length()){
            	end = filtered.length();
            	ToastUtil.showToast(getActivity(), R.string.prohibition_char);
            }
            
            CharSequence filteredSource;

            // Spanned input is rebuilt as a SpannableString so its spans are carried over to the
            // filtered text.
            if ( source instanceof Spanned ) {
                SpannableString ss = new SpannableString( filtered );
                filteredSource = ss;
                TextUtils.copySpansFrom((Spanned) source, start, end, null, ss, 0);

            } else {
                filteredSource = filtered;
            }

            return filteredSource;

        }

    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Filters run in array order, so LayerNameFilter sees the input before the 64-character
		// length cap is applied.
		filters = new InputFilter[]{new LayerNameFilter(getActivity()), new InputFilter.LengthFilter(64)};
		
		// Uses the application context so the database object does not hold on to this activity.
		mDb = LayerDB.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ItemAddFragment fragment = (ItemAddFragment) getTargetFragment();

		final App bookmark = (App) getArguments().getSerializable(
				BUNDLE_BOOKMARK);

		final Dialog dialog = new Dialog(getActivity(),
				R.style.BaseDialogTheme);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_bookmark_regist);

		TextView dialog_title = (TextView) dialog.findViewById(R.id.dialogTitle);
		// Picks the edit title when a bookmark was passed and the register title otherwise.
		dialog_title
				.setText(bookmark == null ? R.string.regist_bookmark_dailog_title
						: R.string.edit_bookmark_dailog_title);

		mTitleEditText = (EditText) dialog
				.findViewById(R.id.bookmarkTitleEditText);
		mTitleEditText.setFilters(filters);
		mUrlEditText = (EditText) dialog.findViewById(R.id.urlEditText);

		View okButton = dialog.findViewById(R.id.OKButton);
		View cancelButton = dialog.findViewById(R.id.CancelButton);


		if (bookmark != null) {
			mTitleEditText.setText(bookmark.getAppName());
			// For a bookmark, the URL is kept in the App's activity name field, and it is read
			// back from there.
			mUrlEditText.setText(bookmark.getActivity_name());
		}

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String title = mTitleEditText.getText().toString();
				// Only an empty string is rejected, so a title of spaces passes; on error an error
				// dialog opens and this dialog stays open for correction.
				if (title.length() == 0) {
					ErrorDialogFragment.showDialog(getActivity(),
							getString(R.string.error_title),
							getString(R.string.input_bookmark_title_error));
					return;
				}
				String url = mUrlEditText.getText().toString();
				if (url.length() == 0) {
					ErrorDialogFragment.showDialog(getActivity(),
							getString(R.string.error_title),
							getString(R.string.input_bookmark_url_error));
					return;
				}

				// Default to http when no supported scheme was entered
				if (!url.startsWith("http://") && !url.startsWith("https://")
						&& !url.startsWith("ftp://")) {

					url = "http://" + url;
				}

				// Edits replace the row with the bookmark's id; otherwise a new row is inserted.
				if (bookmark != null) {
					mDb.updateBookmark(bookmark.getId(), title, url);
				} else {
					mDb.insertBookmark(title, url);
				}

				// The target reloads before dismiss, so its list already shows the saved bookmark.
				fragment.bookmarkReload();
				dismiss();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only delegates; all state lives in the arguments and the edit fields.
		super.onSaveInstanceState(outState);

	}

}
