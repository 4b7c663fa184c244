/*
 * Turns a service request into a single reminder notification: onHandleIntent takes the MSG extra,
 * or a fixed default text when it is absent, and sendNotification builds and posts it. Tapping the
 * notification opens MainActivity and dismisses it. On Android 8 and later a high-importance
 * channel is registered before posting, because notifications on those versions need a channel.
 * Any exception while building or posting is only logged, and no notification appears.
 */
package com.jalvatra.android.controlmed.utils;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.jalvatra.android.controlmed.MainActivity;
import com.jalvatra.android.controlmed.R;

/**
 * Each intent is handled in turn on a worker thread, and the service stops itself once the queue
 * is empty, which is why the foreground notification is detached rather than removed.
 */
public class AlarmService extends IntentService {
    /**
     * Fetched again on every sendNotification call and read only inside it.
     */
    private NotificationManager alarmNotificationManager;

    public AlarmService() {
        // The name passed here is used for the worker thread.
        super("AlarmService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent.hasExtra("MSG")) {
            sendNotification(intent.getStringExtra("MSG"));
        } else {
            sendNotification("Tiene una terapia pendiente!");
        }
    }

    /**
     * Post a reminder notification with the given message that opens the main screen.
     */
    private void sendNotification(String msg) {
        Log.d("AlarmService", "Preparing to send notification...: " + msg);
        try {
            alarmNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Request code 0 with the same target Intent makes every reminder share one
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes it in place instead of creating a
            // new one.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder alarmNotificationBuilder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String CHANNEL_ID = "my_channel_01";
                CharSequence name = getString(R.string.app_name);
                // Repeated calls with the same id keep a single channel; the system only updates
                // the name of an existing channel, so the importance set here takes effect only
                // when the channel is first created.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                alarmNotificationManager.createNotificationChannel(mChannel);

                alarmNotificationBuilder =
                        new NotificationCompat.Builder(this, CHANNEL_ID)
                                .setContentTitle("Control Medico")
                                .setSmallIcon(R.drawable.logocontrolmed)
                                .setSound(soundUri)
                                .setChannelId(CHANNEL_ID)
                                .setAutoCancel(true)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(msg))
                                .setContentText(msg);
            } else {
                // Before Android 8 there are no channels, so the channel id is ignored and the
                // sound set on the builder applies directly.
                alarmNotificationBuilder =
                        new NotificationCompat.Builder(this, "my_channel_01")
                                .setContentTitle("Control Medico")
                                .setSmallIcon(R.drawable.logocontrolmed)
                                .setSound(soundUri)
                                .setChannelId("my_channel_01")
                                .setAutoCancel(true)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(msg))
                                .setContentText(msg);
            }

            alarmNotificationBuilder.setContentIntent(contentIntent);
            // Fixed id 1 makes each new reminder replace the previous one instead of stacking.
            // AlarmReceiver starts this service in the foreground on Android 8 and later, so the
            // reminder is posted as its foreground notification, then detached to stay shown
            // after the service stops.
            startForeground(1, alarmNotificationBuilder.build());
            // DETACH takes the service out of the foreground state but leaves the notification on
            // screen.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            Log.d("AlarmService", "Notification sent.");
        } catch (Exception e) {
            Log.e("Error AlarmService", String.valueOf(e));
        }
    }
}
