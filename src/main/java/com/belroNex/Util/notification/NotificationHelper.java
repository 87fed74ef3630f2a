/*
 * Creates notification builders that work across Android versions. On Android O and later it first
 * registers the low-importance channel and ties the builder to that channel's ID. Earlier versions
 * get a builder without a channel.
 */
package com.belroNex.Util.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

    private static final String NOTIFICATION_CHANNEL_NAME = "Fleetline";
    private static final String NOTIFICATION_CHANNEL_ID = "belroNex";

    public static NotificationCompat.Builder getBuilder(Context context) {
        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = createChannel(context);
            // When the notification service is unavailable, no channel is created and the caller
            // gets a null builder, so callers must check the result.
            if (channel_id == null) return null;
            builder = new NotificationCompat.Builder(context, channel_id);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    @TargetApi(26)
    @NonNull
    private static synchronized String createChannel(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int importance = NotificationManager.IMPORTANCE_LOW;
        final NotificationChannel mChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
        // Configure the notification channel.
        mChannel.enableLights(true);
        mChannel.setLightColor(android.graphics.Color.BLUE);
        if (mNotificationManager == null) return null;
        mNotificationManager.createNotificationChannel(mChannel);
        return NOTIFICATION_CHANNEL_ID;
    }
}
