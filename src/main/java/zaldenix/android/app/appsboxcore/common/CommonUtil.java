/*
 * Gathers app-wide helpers for screen orientation, launcher queries, widget refresh, launch
 * intents and database backup. The launcher queries list every activity that answers ACTION_MAIN
 * with CATEGORY_LAUNCHER. They return them either as a map keyed by package plus activity name, or
 * as App objects sorted with the newest install first. exportData copies the database file to a
 * fixed backup path on external storage, and importData copies it back. After an import,
 * importData clears LayerDB's context, removes the stored preference of each WidgetProvider
 * instance and asks WidgetService to reload with layer id -1.
 */
package zaldenix.android.app.appsboxcore.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.bean.App;
import zaldenix.android.app.appsboxcore.bean.AppCommonData;
import zaldenix.android.app.appsboxcore.widget.WidgetProvider;
import zaldenix.android.app.appsboxcore.widget.WidgetService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 共通のツールクラス
 * 
 */
public class CommonUtil {

	/**
	 * activityの画面回転方向を制御するための関数<br>
	 * 制御する時にはこの関数にmOrientationラジオボタンの状態を渡す<br>
	 * 状態は表示したい方向指定いて渡すこと<br>
	 * ラジオボタンが選択していない場合は、mOrientaionadio=falseを渡す（端末通りに表示）<br>
	 * 
	 * @param activity
	 *            画面回転方向を制御したいActivity
	 * @param mOrientationRadio
	 *            現在の画面方向に固定するかどうか
	 */
	public static void setFixOrientation(Activity activity,
			boolean mOrientationRadio) {
		// When true, the activity is locked to the orientation it has right now. If the
		// configuration reports neither landscape nor portrait, no orientation is requested and
		// the previous setting stays. False hands rotation back to the device.
		if (mOrientationRadio) {
			Configuration config = activity.getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// 画面縦向き
				// 画面縦向を縦向きに固定
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			}
		} else {
			// 端末画面方向に合わせて自動切替
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * launcherアプリ情報map
	 * 
	 * @param context
	 *            Context
	 * @return launcherアプリ情報map
	 */
	public static Map<String, ResolveInfo> getLauncherAppResolveInfo(
			Context context) {
		// The key joins the package name, a dot and the activity name, so package "a.b" with
		// activity "a.b.Main" gives "a.b.a.b.Main". Two results with the same key keep only the
		// later one.
		Map<String, ResolveInfo> app_map = new HashMap<String, ResolveInfo>();
		PackageManager pManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Flags 0 applies no extra match filtering, so the map holds every launcher activity the
		// query returns.
		List<ResolveInfo> appNameList = pManager.queryIntentActivities(intent,
				0);
		for (ResolveInfo rInfo : appNameList) {
			app_map.put(rInfo.activityInfo.packageName + "."
					+ rInfo.activityInfo.name, rInfo);
		}
		return app_map;
	}

	/**
	 * launcherアプリリスト
	 * 
	 * @param context
	 *            Context
	 * @return launcherアプリリスト
	 */
	public static List<App> getLauncherAppList(Context context) {
		// The list is wrapped so that single add and get calls synchronize on the wrapper.
		// getLauncherApp then fills it and sorts it in place.
		List<App> app_list = Collections
				.synchronizedList(new ArrayList<App>());
		getLauncherApp(context, app_list, null);
		return app_list;
	}

	/**
	 * Orders by install date, newest first. Dates 2000 and 1000 give -1, so 2000 sorts first, and
	 * equal dates give 0. Because Collections.sort is stable, apps installed at the same time keep
	 * their query order.
	 */
	private static Comparator<App> mAppInstallTimeComparator = new Comparator<App>() {

		@Override
		public int compare(App arg0, App arg1) {
			long time0 = arg0.getInstallDate();
			long time1 = arg1.getInstallDate();
			return time0 > time1 ? -1 : time0 < time1 ? 1 : 0;
		}
	};

	/**
	 * Appends to the caller's list rather than replacing it. A null packageName queries all
	 * launcher activities, and a non-null one restricts the intent to that package. The final sort
	 * reorders the whole list, including entries that were already in it.
	 */
	private static void getLauncherApp(Context context, List<App> app_list,
			String packageName) {
		PackageManager pManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		if (packageName != null)
			intent.setPackage(packageName);
		List<ResolveInfo> appNameList = pManager.queryIntentActivities(intent,
				0);
		for (ResolveInfo rInfo : appNameList) {
			App app = new App();
			AppCommonData commData = new AppCommonData();
			commData.setResolveInfo(rInfo);
			app.setCommonData(commData);

			app.setPackage_name(rInfo.activityInfo.packageName);
			app.setActivity_name(rInfo.activityInfo.name);
			// firstInstallTime comes from the package's PackageInfo. If the package is not found,
			// the stack trace is printed and the app is still added with whatever install date App
			// holds by default.
			try {
				app.setInstallDate(pManager.getPackageInfo(
						app.getPackage_name(),
						PackageManager.GET_META_DATA).firstInstallTime);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// All apps are added first and the list is sorted once at the end, rather than sorting
			// on each insert.
			app_list.add(app);
		}
		// 降順
		Collections.sort(app_list, mAppInstallTimeComparator);
	}

	/**
	 * launcherアプリリスト
	 * 
	 * @param context
	 *            Context
	 * @param packageName
	 *            パッケージ名前
	 * @param all_app_list
	 *            launcherアプリリスト
	 */
	public static void getLauncherAppList(Context context, String packageName,
			List<App> all_app_list) {
		// Shares getLauncherApp with the one-argument overload, but fills and re-sorts the
		// caller's list, for example to add one package's activities to an existing list.
		getLauncherApp(context, all_app_list, packageName);
	}

	/**
	 * ウィジェットのレイヤーを強制的に再読み込み
	 * 
	 * @param context
	 *            Context
	 * @param layer_id
	 *            LAYER_ID レイヤーのID
	 */
	public static void reloadWidget(Context context, int layer_id) {
		// The layer id travels to WidgetService as the int extra "layer_id". importData passes -1
		// here.
		Intent intent = new Intent(context, WidgetService.class);
		intent.putExtra("layer_id", layer_id);
		context.startService(intent);
	}

	/**
	 * The annotation only silences lint. It does not guard the call on older platform levels.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static int launcherLargeIconSize(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getLauncherLargeIconSize();
	}
	
	/**
	 * Requires this package to have a launch intent: a null result from getLaunchIntentForPackage
	 * would throw at getComponent.
	 */
	public static Intent getLaunchIntent(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(context
				.getPackageName());
		ComponentName component = launchIntent.getComponent();
		// A new intent is built that keeps only the component, so extras or flags on the package's
		// own launch intent are dropped. NEW_TASK lets a non-activity context start it.
		Intent rIntent = new Intent();
		rIntent.setAction(Intent.ACTION_MAIN);
		rIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		rIntent.setComponent(component);
		rIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return rIntent;
	}

	/**
	 * データエクスポート
	 * 
	 * @param context
	 *            Context
	 * @return 成功した場合true
	 */
	public static boolean exportData(Context context) {
		// SDカードのパス
		String pathSd = Environment.getExternalStorageDirectory().getPath()
				+ "/AppsBox";

		// The backup directory is created on demand. If mkdirs fails, the export stops with false
		// before any file is opened.
		File filePathToSaved = new File(pathSd);
		if (!filePathToSaved.exists()) {
			if (!filePathToSaved.mkdirs()) {
				return false;
			}
		}

		// データベースのパス
		String fileDb = context.getDatabasePath(LayerDB.getDBName()).getPath();

		// SDカードをデータベースのパスを指定
		String fileSd = pathSd + "/appsbox.bak";
		FileChannel channelSource = null;
		FileChannel channelTarget = null;
		try {
			// The source is opened first, so a missing database file throws FileNotFoundException
			// before the backup file is created or truncated.
			channelSource = new FileInputStream(fileDb).getChannel();
			channelTarget = new FileOutputStream(fileSd).getChannel();
			// Copies from position 0 for the source's full size in a single transferTo call.
			// FileOutputStream has already truncated any older backup.
			channelSource.transferTo(0, channelSource.size(), channelTarget);
		} catch (FileNotFoundException e) {

			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// A return inside finally overrides the try's outcome, so a close failure turns even a
			// completed copy into false.
			try {
				if (channelSource != null) {
					channelSource.close();
				}
				if (channelTarget != null) {
					channelTarget.close();
				}
			} catch (IOException e) {
				// クローズに失敗した場合は失敗扱い
				return false;
			}
		}

		return true;
	}

	/**
	 * データインポート
	 * 
	 * @param context
	 *            Context
	 * @return 成功した場合true
	 */
	public static boolean importData(Context context) {
		// SDカードのパス
		String pathSd = Environment.getExternalStorageDirectory().getPath()
				+ "/AppsBox";

		// データベースのパス
		String fileDb = context.getDatabasePath(LayerDB.getDBName()).getPath();

		// SDカードをデータベースのパスを指定
		String fileSd = pathSd + "/appsbox.bak";
		FileChannel channelSource = null;
		FileChannel channelTarget = null;
		try {
			// The backup is opened before the database. If no backup exists, the method fails here
			// and the current database is left untouched. Opening the database output stream at
			// the next line truncates it.
			channelSource = new FileInputStream(fileSd).getChannel();
			channelTarget = new FileOutputStream(fileDb).getChannel();
			channelSource.transferTo(0, channelSource.size(), channelTarget);
			// The old connection is closed: the next getInstance opens the new database.
			LayerDB.clearContext();
			
			// 元の状態をキャンセル
            PreferenceUtil preferenceUtil = new PreferenceUtil(context);
            // Each widget's preference key is the prefix plus its id, so widgets 3 and 7 lose
            // "preference_app_widget_id_3" and "preference_app_widget_id_7". No widgets gives an
            // empty array and nothing is removed.
            AppWidgetManager manager=AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, WidgetProvider.class);
            int[] appWidgetIds=manager.getAppWidgetIds(cn);
            for(int appWidgetId:appWidgetIds){
            	preferenceUtil.remove(Constants.PREFERENCE_APP_WIDGET_ID_KEY_PREFIX
                        +appWidgetId);
            }
            
            // Runs only after a successful copy and cleanup. Any IOException above skips both the
            // preference removal and the reload.
            CommonUtil.reloadWidget(context, -1);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// As in exportData, a close failure returns false even though the database has already
			// been replaced.
			try {
				if (channelSource != null) {
					channelSource.close();
				}
				if (channelTarget != null) {
					channelTarget.close();
				}
			} catch (IOException e) {
				// クローズに失敗した場合は失敗扱い
				return false;
			}
		}

		return true;

	}

}
