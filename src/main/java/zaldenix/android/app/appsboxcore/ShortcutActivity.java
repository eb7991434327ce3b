/*
 * Forwards a shortcut launch: finishes itself at once and starts the app's launch intent carrying
 * the same "path" extra, single-top so an existing top instance receives it as a new intent.
 */
package zaldenix.android.app.appsboxcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import zaldenix.android.app.appsboxcore.common.CommonUtil;

public class ShortcutActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
		String shortcutPath = getIntent().getStringExtra("path");
		Intent startIntent = CommonUtil.getLaunchIntent(this);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startIntent.putExtra("path", shortcutPath);
		startActivity(startIntent);	
	}
}
