/*
 * Keeps the stored app database, cached icon bitmaps, notifications and widgets in step with
 * package broadcasts. A removal drops cached bitmaps, the stored rows unless the user chose to
 * keep them, and the package's notification, then reloads widgets. Any other non-update action
 * clears bitmaps for the package's launcher activities and may post a notification offering to
 * register the new app. An update of another package matches stored entries against the new
 * launcher activities and repoints those whose activity vanished. An update of this app itself
 * reposts the standing notification.
 */
package zaldenix.android.app.appsboxcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.NotificationSetting;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.AppCommonData;
import zaldenix.android.app.appsboxcore.common.BaseApplication;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	PreferenceUtil preferenceUtil = new PreferenceUtil(context);
    	
        final String action = intent.getAction();
        // The data string has the form "package:<name>", so stripping the prefix leaves the bare
        // package name used as the key for database and notification lookups.
        final String packageName = intent.getDataString().replaceFirst("package:", "");

		// During an update the system also sends removed and added broadcasts with EXTRA_REPLACING
		// set; those are ignored and only ACTION_PACKAGE_REPLACED is acted on, so an update never
		// deletes stored rows.
		final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if (!replacing) {
	        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
	        	LayerDB db = LayerDB.getInstance(context);
	        	List<App> appList = db.getApps(packageName);
	        	
	            for (App app : appList) {
	    			Log.i("remove", app.getPackage_name()+"."+app.getActivity_name());
	    			// Bitmap cache keys join package and activity with a dot, so package "com.x"
	    			// with activity "com.x.Main" gives the key "com.x.com.x.Main".
	    			BaseApplication.removeCacheBitmap(app.getPackage_name()+"."+app.getActivity_name());
				}
				
				
				// Stored rows survive an uninstall only when "leave_app_when_uninstall" is set;
				// cached bitmaps and the notification are cleared either way.
				if (!preferenceUtil.getBoolean("leave_app_when_uninstall", false)) {
					db.delete_app(packageName);
				}
				
            	NotificationSetting.cancelNotification(context, packageName);
				
				CommonUtil.reloadWidget(context, -1);
	        } else {
	        	// Every action other than a removal is treated as an install here.
	        	List<App> appList = getLauncherApp(context, packageName);
	        	for (App app : appList) {
	    			BaseApplication.removeCacheBitmap(app.getPackage_name()+"."+app.getActivity_name());
				}
	        	
	        	// When "select_regist_dialog" is off and the package is not yet registered, the
	        	// user is asked by notification to register it; the return is taken even when no
	        	// launcher activity resolves and no notification is posted.
	        	if (!preferenceUtil.getBoolean("select_regist_dialog", false)) {
		        	LayerDB db = LayerDB.getInstance(context);
					if (!db.isRegistApp(packageName)) {
						App app = getApp(context, packageName);
						if (app != null) {
							NotificationSetting.sendSelectRegistNotification(context, app.getPackage_name(), app.getAppName());
						}
						
						return;	// 選択を促す通知を表示したら終わり
					}
	        	}
			
	        }
		
		} else {
			if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				// Only updates of other packages touch stored entries; updates of this app fall
				// through to the notification branch.
				if (!packageName.equals(context.getPackageName())) {
					LayerDB db = LayerDB.getInstance(context);
					List<App> curApplist = db.getApps(packageName);
					List<App> appList = getLauncherApp(context, packageName);
					
					
					// First pass: each stored entry whose activity still exists in the new version
					// has its bitmap cleared and is dropped from curApplist. After a removal i is
					// decremented so the element that shifted into slot i is not skipped: with
					// stored [A, B] and A matched, A is removed at i=0, i becomes -1, and the loop
					// moves on to B at index 0.
					for (int i = 0; i < curApplist.size(); i++) {
						App curApp = curApplist.get(i);
						
						int j = 0;
						for (; j < appList.size(); j++) {
							App app = appList.get(j);
							if (curApp.equals(app)) {
								BaseApplication.removeCacheBitmap(app.getPackage_name()+"."+app.getActivity_name());
								break;
							}
						}
						
						// j stops short of appList.size() only when the inner loop broke on a
						// match.
						if (j != appList.size()) {
							curApplist.remove(curApp);
							i--;
						}
					}
					
					
					// The entries left are those whose activity vanished in the update. Each is
					// repointed to the first launcher activity of the new version, if it has one.
					for (int i = 0; i < curApplist.size(); i++) {
						App curApp = curApplist.get(i);
						BaseApplication.removeCacheBitmap(curApp.getPackage_name()+"."+curApp.getActivity_name());
						
						// ネームを書き換え
						if (appList.size() != 0) {
							App app = appList.get(0);
							curApp.setActivity_name(app.getActivity_name());
							db.updateAppActivityName(curApp);
						}
					}
					
					// Widgets reload only when the new version has at least one launcher activity.
					if (appList.size() != 0) {
						CommonUtil.reloadWidget(context, -1);
					}
				
				} else {
					// This app itself was updated: reposts the standing notification under the
					// same conditions as BootReceiver.
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					boolean blNotification = preferences.getBoolean("notification", true);
		        	if (blNotification == true && BaseApplication.getInstance().IsOtherFunctionReleasePurchased()) {
		            	NotificationSetting.sendNotification(context);
					}
				}
			}
		}
    }
    
    /**
     * Resolves the best-matching launcher activity of the package and builds an App with its
     * label, package and activity name; returns null when the package has none.
     */
    private App getApp(Context context, String packageName) {
        PackageManager pManager = context.getPackageManager();
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setPackage(packageName);
        ResolveInfo ri = pManager.resolveActivity(i, 0);
        App app = null;
        
        if (ri != null) {
            app = new App();
            app.setAppName(ri.loadLabel(pManager).toString());
            app.setPackage_name(ri.activityInfo.packageName);
            app.setActivity_name(ri.activityInfo.name);
        }

        return app;
    }
    
	/**
	 * Builds one App per launcher activity of the package, each carrying its ResolveInfo in
	 * AppCommonData; returns an empty list, never null, when nothing matches.
	 */
	private List<App> getLauncherApp(Context context, String packageName) {
        PackageManager pManager = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);

        final List<ResolveInfo> appNameList = pManager.queryIntentActivities(intent, 0);

		List<App> appList = new ArrayList<App>();
        if (appNameList != null) {
			for (ResolveInfo rInfo : appNameList) {
                App app = new App();
                AppCommonData commData = new AppCommonData();
                commData.setResolveInfo(rInfo);
                app.setCommonData(commData);
                app.setPackage_name(rInfo.activityInfo.packageName);
                app.setActivity_name(rInfo.activityInfo.name);
                appList.add(app);
			}
        }
        
        return appList;
    }
}
