/*
 * Shows the settings screen and guards the "secret" lock checkbox with a lock number kept in
 * default shared preferences under "secret_number", read as "8888" when nothing is stored.
 * Checking the box is refused by its change listener, which opens the entry dialog instead; that
 * dialog's OK button checks the box directly once the typed number matches. A second dialog
 * replaces the stored number after checking the current one. Both dialogs are built once through
 * onCreateDialog and cleared by onPrepareDialog before each showing, and the entry dialog's views
 * are kept in fields shared by its watcher and keypad listener. A notification checkbox shows or
 * cancels a notification when toggled.
 */
package zaldenix.android.app.appsboxcore;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import zaldenix.android.app.appsboxcore.common.BaseApplication;

public class SettingPreferenceActivty extends PreferenceActivity {
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int INPUT_LOCK_NUMBER = 0;
	private static final int SET_NEW_LOCK_NUMBER = 1;
	
	private CheckBoxPreference cbp;
	
	private EditText mInputLockNumber;
	private TextView wrongNumberText;
	/**
	 * Keypad button ids; each button's own label text is what gets appended to the input.
	 */
	private final int[] NUMBER_BUTTON = {R.id.button_0, R.id.button_1,R.id.button_2,R.id.button_3,
			R.id.button_4,R.id.button_5,R.id.button_6,R.id.button_7,R.id.button_8,R.id.button_9};
	
	@Override
    public void onCreate( Bundle bundle ){
		super.onCreate( bundle );
		addPreferencesFromResource( R.xml.settings );
		
		cbp = (CheckBoxPreference)findPreference("secret");
		// Without the purchase the lock box stays visible but cannot be toggled.
		if(!BaseApplication.getInstance().IsOtherFunctionReleasePurchased()){
			cbp.setEnabled(false);
		}
		cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
			
				CheckBoxPreference c = (CheckBoxPreference)preference;
				if(newValue != null){
					// turning the lock on requires entering the lock number first
					if(!c.isChecked()){
						// Returning false keeps the box unchecked; the dialog's OK button later
						// checks it with setChecked, which does not call this listener again.
						showDialog(INPUT_LOCK_NUMBER);
					}
					else{
						// Turning the lock off needs no number.
						result = true;
					}
				}
				return result;
			}
		});
		
		Preference set_new_lock_number_preference = findPreference("secret_number");
		set_new_lock_number_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(SET_NEW_LOCK_NUMBER);
				// Returning false reports the click as not handled, so the preference's default
				// click handling still runs.
				return false;
			}
		});
		
		CheckBoxPreference notification_cb = (CheckBoxPreference)findPreference("notification");
		if(!BaseApplication.getInstance().IsOtherFunctionReleasePurchased()){
			// setChecked also persists the value, so a notification setting saved earlier is
			// stored as off when not purchased.
			notification_cb.setChecked(false);
			notification_cb.setEnabled(false);
		}
		notification_cb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				if(newValue != null){
					 // newValue is the box's new state: true shows the notification, false removes
					 // it, and returning true lets the new state be saved.
					 boolean flag = (Boolean)newValue;
					 if(flag){
						 NotificationSetting.sendNotification(getApplicationContext());
					 }else{
						 NotificationSetting.cancelNotification(getApplicationContext());
					 }
					 result = true;
				}
				return result;
			}
		});
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than the two here keep the superclass result.
		Dialog dialog = super.onCreateDialog(id);
		
		if(id == INPUT_LOCK_NUMBER){
			dialog = getInputLockNumberDialogView();
		}else if(id == SET_NEW_LOCK_NUMBER){
			dialog = getNewInputLockNumberDialogView();
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialogs are cached after first creation, so input left from the previous showing is
		// cleared here before each display.
		if(id == INPUT_LOCK_NUMBER){
			EditText num = (EditText)dialog.findViewById(R.id.input_lock_number);
			num.setText("");
			TextView wrong_number_text = (TextView)dialog.findViewById(R.id.wrong_number_text);
			wrong_number_text.setVisibility(View.INVISIBLE);
		}else if(id == SET_NEW_LOCK_NUMBER){
			EditText cur_number = (EditText)dialog.findViewById(R.id.cur_number);
			EditText new_number = (EditText)dialog.findViewById(R.id.new_number);
			EditText new_number_c = (EditText)dialog.findViewById(R.id.new_number_c);
			TextView error        = (TextView)dialog.findViewById(R.id.error_text);
			cur_number.setText("");
			new_number.setText("");
			new_number_c.setText("");
			error.setText("");
		}
	}
	
	/**
	 * Builds the lock entry dialog and stores its input and warning views in fields; the keypad
	 * listener and the text watcher rely on those fields, so this must run before any keypad
	 * press.
	 */
	private Dialog getInputLockNumberDialogView(){
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_lock_number_input);
		
		mInputLockNumber = (EditText)dialog.findViewById(R.id.input_lock_number);
		mInputLockNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Any edit, including the clear and back buttons, hides the wrong-number warning.
				wrongNumberText.setVisibility(View.INVISIBLE);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// Assigned after the watcher is attached but before any text can change, so the watcher
		// never sees it null.
		wrongNumberText = (TextView)dialog.findViewById(R.id.wrong_number_text);
		
		Button button[] = new Button[NUMBER_BUTTON.length];
		for(int i = 0;i < NUMBER_BUTTON.length;i++){
			button[i] = (Button)dialog.findViewById(NUMBER_BUTTON[i]);
			button[i].setOnClickListener(numberButtonOnClickListener);
		}
		
		Button clear = (Button)dialog.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInputLockNumber.setText("");					
			}
		});
		
		Button back = (Button)dialog.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends a DEL key-down so the field removes one character before the cursor, like
				// a backspace.
				mInputLockNumber.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}
		});
		
		Button ok = (Button)dialog.findViewById(R.id.lock_number_input_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingPreferenceActivty.this);
				String lock_number = pref.getString("secret_number", "8888");
				String input_number = mInputLockNumber.getText().toString();
				// Example: with no stored number, typing 8888 matches the default and checks the
				// box; typing 1234 fails.
				if(input_number.equals(lock_number)){
					cbp.setChecked(true);
					dismissDialog(INPUT_LOCK_NUMBER);
				}else{					
					// Clearing comes first because setText fires the watcher, which hides the
					// warning; making it visible afterwards keeps it shown.
					mInputLockNumber.setText("");
					wrongNumberText.setVisibility(View.VISIBLE);
				}
			}
		});
		
		Button cancel = (Button)dialog.findViewById(R.id.lock_number_input_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog(INPUT_LOCK_NUMBER);		
			}
		});
		return dialog;
	}
	
	/**
	 * Builds the change-number dialog; its views are looked up on each OK press rather than kept
	 * in fields.
	 */
	private Dialog getNewInputLockNumberDialogView(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_new_lock_number);
		
		Button ok = (Button)dialog.findViewById(R.id.new_lock_number_input_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText cur_number = (EditText)dialog.findViewById(R.id.cur_number);
				EditText new_number = (EditText)dialog.findViewById(R.id.new_number);
				EditText new_number_c = (EditText)dialog.findViewById(R.id.new_number_c);
				TextView error        = (TextView)dialog.findViewById(R.id.error_text);
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SettingPreferenceActivty.this);
				String lock_number = p.getString("secret_number", "8888");
				String input_cur_number = cur_number.getText().toString();
				String input_new_number = new_number.getText().toString();
				String input_new_number_c = new_number_c.getText().toString();
							
				// Checks run in order (current number, then a length of exactly four characters,
				// then the confirmation match), and the first failure picks error1, error2 or
				// error3. Example: correct current number and new "123" gives error2 even when the
				// confirmation also reads "123".
				if(input_cur_number.equals(lock_number)){
					if(input_new_number.length() == 4){
						if(input_new_number.equals(input_new_number_c)){
							SharedPreferences.Editor edit = p.edit();
							edit.putString("secret_number", input_new_number);
							// commit writes synchronously, so the entry dialog reads the new
							// number on its next OK press.
							edit.commit();
							dialog.dismiss();
						}else{
							error.setText(getString(R.string.new_lock_number_error3));
							error.setVisibility(View.VISIBLE);
						}
					}else{
						error.setText(getString(R.string.new_lock_number_error2));
						error.setVisibility(View.VISIBLE);
					}
				}else{
					error.setText(getString(R.string.new_lock_number_error1));
					error.setVisibility(View.VISIBLE);
				}				
			}
		});
		
		Button cancel = (Button)dialog.findViewById(R.id.new_lock_number_input_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog(SET_NEW_LOCK_NUMBER);		
			}
		});
		return dialog;
	}
	
	/**
	 * Initialized with the instance, before onCreate, so the keypad loop can attach it.
	 */
	private View.OnClickListener numberButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Button b = (Button)v;
			mInputLockNumber.append(b.getText());
		}
	};
}
