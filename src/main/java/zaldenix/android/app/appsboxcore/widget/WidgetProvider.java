/*
 * Refreshes the home-screen widgets on each update broadcast and removes the stored preference of
 * each widget that is deleted.
 */
package zaldenix.android.app.appsboxcore.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import zaldenix.android.app.appsboxcore.common.CommonUtil;
import zaldenix.android.app.appsboxcore.common.PreferenceUtil;

public class WidgetProvider extends AppWidgetProvider {



	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		// The given ids are not used; reloadWidget is called once with -1.
		CommonUtil.reloadWidget(context,-1);
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		PreferenceUtil preferenceUtil = new PreferenceUtil(context);
		final int N = appWidgetIds.length;

	    for (int i=0; i<N; i++) {
	        int appWidgetId = appWidgetIds[i];
	        // Deleting widget 7, for example, removes the key preference_app_widget_id_7.
	        preferenceUtil.remove("preference_app_widget_id_" + appWidgetId);
	    }
	}
}
