/*
 * Redraws the home-screen widgets of WidgetProvider and handles taps on them. Each intent first
 * reads every placed widget ID; a tap intent then opens either the activity for the tapped folder
 * or the folder picker. After that, every intent starts a worker thread that rebuilds the widgets.
 * For each widget, the thread maps the widget ID to a layer ID through preferences, loads that
 * layer from LayerDB, renders its icon into a bitmap and binds a click PendingIntent that sends a
 * tap intent back to this service. A static lock stops these worker threads from running their
 * update loops at the same time.
 */
package zaldenix.android.app.appsboxcore.widget;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import zaldenix.android.app.appsboxcore.LayerDB;
import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;
import zaldenix.android.app.appsboxcore.folderselect.SelectWidgetFolderActivity;

public class WidgetService extends IntentService {

	/** ウィジェットの更新を排他的にする **/
	private static Object lock = new Object();

	private boolean isTouch;

	/** アイコンのDPI **/
	private int mIconDpi;

	/**
	 * このサービスを呼び出す1つの方法は
	 * Context.startService(Context, Intent) によってサービスが新規に宣言されるとき。
	 */
	public WidgetService() {
		super("WidgetService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
		// With no intent there is nothing to handle or redraw, so the service stops at once.
		if (intent == null) {
			stopSelf();
			return;
		}

		final Context context = getApplicationContext();

		final AppWidgetManager manager = AppWidgetManager.getInstance(this);
		final ComponentName cn = new ComponentName(this, WidgetProvider.class);
		final int[] id_array = manager.getAppWidgetIds(cn);

		// ウィジェットのIDsがない場合は終了
		if (id_array == null || id_array.length == 0) {
			stopSelf();
			return;
		}

		// 指定されているレイヤーIDを取得（指定がない場合は-1)
		final int layer_id = intent.getIntExtra("layer_id", -1);

		// ウィジェットがタップされた場合
		if ((getPackageName() + ".ACTION_WIDGET_TOUCH").equals(intent.getAction())) {
			// ウィジェットIDを取得
			final int widget_id = intent.getIntExtra("widget_id", -1);

			// A tap intent carries the layer bound to that widget; if the database has no such
			// layer, the widget is sent to the picker to choose a folder instead.
			final LayerDB db = LayerDB.getInstance(context);
			final Layers layer = db.getLayers(layer_id);
			if (layer != null) {
				// フォルダが選択されている場合
				Intent popupIntent = new Intent(getPackageName() + ".ACTION_WIDGET");
				// NEW_TASK is required because the activity is started from a service context, not
				// from an activity.
				popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				popupIntent.putExtra("layer_id", layer_id);
				popupIntent.putExtra("widget_id", widget_id);
				startActivity(popupIntent);

			} else {
				// フォルダ選択Activityを呼び出す
				Intent pickerIntent = new Intent(context, SelectWidgetFolderActivity.class);
				pickerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The picker gets the standard app widget ID extra so it knows which widget to
				// bind.
				pickerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
				startActivity(pickerIntent);
			}
		}

		// DPIを取得
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// getLauncherLargeIconDensity exists only from API 11, hence the guard and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mIconDpi = activityManager.getLauncherLargeIconDensity();
		}

		// ウィジェットの更新はスレッドで実行
		new Thread() {
			public void run() {
				synchronized (lock) {

					// プリファレンスユーティリティ
					final PreferenceUtil prefs = new PreferenceUtil(context);

					// ウィジェット描画準備
					final Canvas canvas = new Canvas();

					// 全ウィジェットを更新
					for (final int widget_id : id_array) {

						// Layer bound to this widget, stored under a per-widget preference key; -1
						// when no binding is stored.
						final int tmp_layer_id = prefs.getInt("preference_app_widget_id_" + widget_id, -1);

						// ボタンタッチからの更新の場合は、指定されているウィジェットのみを更新
						// ボタンタッチからでない場合は、-1なので、全てのウィジェットが更新されます。
						if (layer_id != -1 && tmp_layer_id != layer_id) continue;

						// ウィジェットのRemoteViewsを生成
						// 初期設定
						RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.home_widget);

						// ウィジェットフォルダの情報を取得
						final LayerDB db = LayerDB.getInstance(context);
						final Layers layer = db.getLayers(tmp_layer_id);
						if (layer != null) {
							// アイコンサイズを算出
							float dimension = getResources().getDimension(android.R.dimen.app_icon_size);
							int largeIconSize;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								largeIconSize = CommonUtil.launcherLargeIconSize(context);
							} else {
								largeIconSize = 0;
							}
							// Takes the larger of the system app icon size and the launcher's
							// large icon size; e.g. 48 px against 72 px gives icon_size 72 and
							// overlay_size 108.
							if (largeIconSize > dimension) {
								dimension = largeIconSize;
							}
							int icon_size = (int) dimension;
							int overlay_size = (int) (icon_size * 1.5f);

							// アイコンを生成
							Layers.createIcon(context, db, layer, null, canvas, overlay_size, icon_size, mIconDpi);

							Bitmap bitmap = Bitmap.createBitmap(icon_size, icon_size, Bitmap.Config.ARGB_8888);
							canvas.setBitmap(bitmap);

							// Scales the layer's icon to fill the whole icon_size square bitmap.
							Drawable layer_icon = new BitmapDrawable(getResources(), layer.getIcon());
							layer_icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
							layer_icon.draw(canvas);

							// ウィジェットをクリックした時に呼び出されるintent
							Intent clickIntent = new Intent(context, WidgetService.class);
							clickIntent.setAction(getPackageName() + ".ACTION_WIDGET_TOUCH");
							clickIntent.putExtra("layer_id", tmp_layer_id);
							clickIntent.putExtra("widget_id", widget_id);
							// Using the widget ID as the request code keeps one PendingIntent per
							// widget; extras are ignored when PendingIntents are matched, so a
							// shared code would let widgets overwrite each other's layer and
							// widget IDs. FLAG_CANCEL_CURRENT replaces any earlier one with these
							// extras.
							PendingIntent clickPendingIntent = PendingIntent.getService(context, widget_id, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							// リモートViewにPendingIntentを設定
							remoteViews.setOnClickPendingIntent(R.id.widgetRoot, clickPendingIntent);

							// 生成したアイコンを設定
							remoteViews.setImageViewBitmap(R.id.widgetIcon, bitmap);

							remoteViews.setTextViewText(R.id.widgetLabel, layer.getLayer_name());

						} else {
							// ウィジェットをクリックした時に呼び出されるintent
							Intent clickIntent = new Intent(context, SelectWidgetFolderActivity.class);
							clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
							// Unbound or missing folder: a tap goes straight to the picker
							// activity instead of through this service.
							PendingIntent clickPendingIntent = PendingIntent.getActivity(context, widget_id, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							// リモートViewにPendingIntentを設定
							remoteViews.setOnClickPendingIntent(R.id.widgetRoot, clickPendingIntent);

							remoteViews.setImageViewResource(R.id.widgetIcon, R.drawable.droid_uninstall);

							remoteViews.setTextViewText(R.id.widgetLabel, getString(R.string.not_found_widget_folder));
						}

						// ウィジェットを更新する
						manager.updateAppWidget(widget_id, remoteViews);
					}
					// サービスを終了
					WidgetService.this.stopSelf();
				}
			}
		}.start();
	}
}
