/*
 * Reposts the app's standing notification when this broadcast arrives, but only if the
 * "notification" preference is on and the other-function purchase check passes.
 */
package zaldenix.android.app.appsboxcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import zaldenix.android.app.appsboxcore.NotificationSetting;
import zaldenix.android.app.appsboxcore.common.BaseApplication;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference counts as enabled, so the notification is sent until the user turns
		// it off.
		boolean flag = preferences.getBoolean("notification", true);

		if (flag == true && BaseApplication.getInstance().IsOtherFunctionReleasePurchased()) {
			NotificationSetting.sendNotification(context);
		}
	}
}
