/*
 * Builds the notification that keeps a service in the foreground, and starts or stops that state.
 * buildNotification registers a high-importance channel on Android 8.0 and later before building,
 * because the builder refers to that channel by ID. It also sets a tap action that opens
 * HomeActivity. startForegroundNotification posts the notification under id 1879, and
 * stopForegroundService ends foreground mode and removes it.
 */
package com.ixtazo.mn.yhp.service.image;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.menu.HomeActivity;

public class ForegroundNotifier {

    public Notification buildNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String ID = "notification_channel_id_01";
        String NAME = "大家乐";
        // From Android 12 every PendingIntent must declare its mutability, hence FLAG_IMMUTABLE
        // there; older versions use FLAG_ONE_SHOT, so that intent fires only once.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 123, new Intent(context, HomeActivity.class),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);

        /*
         * 在Android进行通知处理，首先需要重系统哪里获得通知管理器NotificationManager，它是一个系统Service。
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = null;
            // Creating a channel whose ID already exists does not add a second one, so repeated
            // builds reuse the same channel.
            mChannel = new NotificationChannel(ID, NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("大家乐助手通知");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, ID);
        mBuilder.setSmallIcon(R.drawable.app_icon_s);
        mBuilder.setContentTitle("助手正在运行中，关闭可能导致闪退");
        mBuilder.setContentText("点击此处可进行关闭");

        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(pendingIntent);

        mBuilder.setAutoCancel(true);
        Notification notification = mBuilder.build();
        return notification;
    }


    public void stopForegroundService(Service service) {
        try {
            //停止前台服务--参数：表示是否移除之前的通知
            service.stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the service in the foreground with the notification built above.
     */
    public static void startForegroundNotification(Service service, Context context) {
        service.startForeground(1879, new ForegroundNotifier().buildNotification(context));
    }
}
