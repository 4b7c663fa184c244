package com.jalvatra.android.controlmed.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Receives alarm broadcasts and passes the optional "MSG" text on to AlarmService, which posts the
 * reminder.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Create intent to start service.
            Intent alarmServiceIntent = new Intent(context, AlarmService.class);
            // Add extra data to pass to service.
            if (intent.hasExtra("MSG")) {
                Log.d("MSG", "Se encontro el MSG.");
                alarmServiceIntent.putExtra("MSG", intent.getStringExtra("MSG"));
            }
            // Start intent.
            // Below method is to support Android version 8 or higher versions.

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // We start a foreground service.
                Log.d("servicio", "startForegroundService");
                // From Android 8 a plain startService from the background can be refused, so the
                // foreground variant is used there.
                ContextCompat.startForegroundService(context, alarmServiceIntent);
            } else {
                // We start a normal service.
                Log.d("servicio", "startService");
                context.startService(alarmServiceIntent);
            }
        } catch (Exception e) {
            // Any failure is only logged, so a bad broadcast never crashes the app.
            Log.e("Error AlarmReceiver", String.valueOf(e));
        }
    }
}
