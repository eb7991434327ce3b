/*
 * Posts and removes the app's status-bar notifications. One ongoing notification with id 2 reopens
 * the app through its launch intent, and the one-argument cancelNotification removes it.
 * Registration notifications use the package name as tag with id 1. So each package has at most
 * one, a repeat for the same package replaces it, and the two-argument cancelNotification removes
 * it.
 */
package zaldenix.android.app.appsboxcore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import zaldenix.android.app.appsboxcore.common.CommonUtil;

public class NotificationSetting {

    public static void sendNotification(Context context) {

        NotificationManager manager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent action_intent = CommonUtil.getLaunchIntent(context);
        // With request code 0 and no flags, repeated calls reuse the same PendingIntent for the
        // launch intent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, action_intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context.getApplicationContext());
        builder.setContentIntent(pi);
        builder.setTicker(context.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.notifi_icon);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.notification_msg));

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        builder.setLargeIcon(largeIcon);
        // Ongoing, so the user cannot swipe it away; it stays until cancelNotification(Context) is
        // called.
        builder.setOngoing(true);
        builder.setNumber(0);
        manager.notify(2, builder.build());

    }

    public static void sendSelectRegistNotification(Context context, String packageName,
            String appName) {
        SharedPreferences defaultPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor defaultPreferencesEditor = defaultPreferences.edit();
        // A stored counter, starting at 1, gives each registration notification its own
        // PendingIntent request code. Under FLAG_UPDATE_CURRENT a shared code would overwrite the
        // "package" extra of earlier notifications, because extras are not part of PendingIntent
        // matching.
        int cnt = defaultPreferences.getInt("notification_count", 1);
        NotificationManager manager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();

        Intent action_intent = new Intent(context.getPackageName() + ".ACTION_REGIST");
        action_intent.putExtra("package", packageName);
        action_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context,cnt, action_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context.getApplicationContext());
        builder.setContentIntent(pi);
        builder.setTicker(context.getString(R.string.app_name) + context.getString(R.string.regist_ticker_text));
        builder.setSmallIcon(R.drawable.notifi_add_app);
        builder.setContentTitle(appName);
        builder.setContentText(context.getString(R.string.regist_notification_msg));

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.add_app);
        // The add_app bitmap is scaled to the system app icon size before it becomes the large
        // icon.
        int iconSize = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
        largeIcon = Bitmap.createScaledBitmap(largeIcon, iconSize, iconSize, false);
        builder.setLargeIcon(largeIcon);
        // Tapping the notification removes it.
        builder.setAutoCancel(true);
        manager.notify(packageName, 1, builder.build());

        // The counter advances after posting and wraps before overflow. A stored 5 is used as code
        // 5 and saved as 6, while Integer.MAX_VALUE - 1 is used and then saved as 1.
        cnt++;
        if(cnt == Integer.MAX_VALUE){
            cnt = 1;
        }
        defaultPreferencesEditor.putInt("notification_count", cnt);
        defaultPreferencesEditor.commit();
    }
    
    public static void cancelNotification(Context context) {

        NotificationManager manager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(2);
    }
    
    public static void cancelNotification(Context context,String pkgName) {

        NotificationManager manager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(pkgName,1);
    }

}
