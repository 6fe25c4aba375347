/*
 * Builds the ongoing notification shown while the foreground service runs. Each call registers the
 * notification channel before building, and tapping the notification opens HomeActivity.
 */
package com.elsalia.tpms.utility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elsalia.tpms.app.HomeActivity;
import com.elsalia.tpms.app.R;

public class ForegroundNotification {

    /**
     * 创建前台服务的常驻通知消息。
     *
     * @param context Context
     * @return Notification
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification createForegroundNotification(Context context) {

        // The channel gets low importance on Android P and later and minimum importance on older
        // versions. The builder priority below is always PRIORITY_MIN, whatever the channel
        // importance.
        int importance;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            importance = NotificationManager.IMPORTANCE_LOW;
        } else {
            importance = NotificationManager.IMPORTANCE_MIN;
        }

        String channelID = "com.elsalia.tpms.app";
        NotificationChannel channel = new NotificationChannel(channelID, "Beacon Service", importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        assert manager != null;

        // Creating a channel whose ID already exists does not add a second channel, so calling
        // this method on every service start is harmless.
        manager.createNotificationChannel(channel);

        Intent notificationIntent = new Intent(context, HomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call and
        // replaces its extras rather than stacking new intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(context, channelID)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentText(context.getString(R.string.foreground_service_notification_content))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory("service")
            .setContentIntent(pendingIntent)
            .build();
    }
}
