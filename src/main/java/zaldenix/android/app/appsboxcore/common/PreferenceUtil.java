/*
 * Wraps the context's default SharedPreferences. Each getter returns the caller's default when the
 * key is missing, and each writer opens and commits its own editor.
 */
package zaldenix.android.app.appsboxcore.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences, the same ones the settings screen writes. A put is
 * committed at once, so the next read sees it.
 */
public class PreferenceUtil {

	private final SharedPreferences mPreferences;

	public PreferenceUtil(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit writes synchronously on the calling thread, and its success result is ignored;
		// BillingCheckLoader calls this from its background thread.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public void putFloat(String key, float value) {
		mPreferences.edit().putFloat(key, value).commit();
	}

	public void remove(String key) {
		// After a remove, reads return the caller's default again.
		mPreferences.edit().remove(key).commit();
	}
}
