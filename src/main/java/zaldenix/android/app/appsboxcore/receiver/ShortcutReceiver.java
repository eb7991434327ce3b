/*
 * Forwards a shortcut broadcast to the app's launch activity, copying the "path" extra across
 * unchanged, so a missing extra arrives as null.
 */
package zaldenix.android.app.appsboxcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zaldenix.android.app.appsboxcore.common.CommonUtil;

public class ShortcutReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String shortcutPath = intent.getStringExtra("path");
		
		Intent startIntent = CommonUtil.getLaunchIntent(context);
		startIntent.putExtra("path", shortcutPath);
		context.startActivity(startIntent);
	}
}
