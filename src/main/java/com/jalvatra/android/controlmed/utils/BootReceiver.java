/*
 * Re-syncs scheduled alarms with the server: onReceive requests the user's alarms, and the
 * response handler cancels each alarm listed under QUITAR, then schedules each one under AGREGAR.
 * Every alarm uses two AlarmManager slots keyed by request code: its ID for the main reminder and
 * ID + 2 for an early warning five minutes before. Both slots target AlarmReceiver, which passes
 * the MSG text on to AlarmService. onReceive must run first, because it sets the context and
 * pending result that the handler and both helpers read.
 */
package com.jalvatra.android.controlmed.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.jalvatra.android.controlmed.R;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {

    Context context;

    PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is kept because the HTTP response arrives after onReceive has returned.
        // goAsync keeps the broadcast, and so the process, alive until the reply is handled.
        this.context = context;
        // The context is shared with the handler and helpers, while the pending result is finished
        // in onFinish, which runs after either success or failure.
        pendingResult = goAsync();
        String userId = new UserPreferences(context).getUserId();
        ServerClient.getAlarmas(userId, "AGREGAR", responseAlarmaHandler);
    }

    AsyncHttpResponseHandler responseAlarmaHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (!ServerClient.validateResponse(context, responseBody)) {
                return;
            }

            try {
                String response = new String(responseBody, "UTF-8");
                // fromHtml followed by toString strips markup and turns entities into plain
                // characters before JSON parsing.
                JSONObject serverResp =
                        new JSONObject(Html.fromHtml(response).toString());

                // Without RESULT nothing changes. Removals run before additions, so an ID listed
                // under both keys ends up scheduled.
                if (serverResp.has("RESULT")) {
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    JSONArray quitarAlerts = serverResp.getJSONArray("QUITAR");
                    for (int i=0; i < quitarAlerts.length(); i++) {
                        JSONObject alarm = quitarAlerts.getJSONObject(i);
                        removeAlert(alarm, am);
                    }
                    JSONArray agregarAlerts = serverResp.getJSONArray("AGREGAR");
                    for (int i=0; i < agregarAlerts.length(); i++) {
                        JSONObject alarm = agregarAlerts.getJSONObject(i);
                        createAlert(alarm, am, dateFormat);
                    }
                }
            } catch (Exception e) {
                // Any JSON or scheduling error stops the remaining alarms; alarms already set stay
                // set.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }

        @Override
        public void onFinish() {
            // Called once, after the success or failure callback, so the broadcast is released
            // only when the reply has been handled.
            pendingResult.finish();
        }
    };

    private void createAlert(JSONObject alarm, AlarmManager am, SimpleDateFormat dateFormat)
            throws JSONException {
        int id = alarm.getInt("ID");
        int recordatorio = alarm.getInt("RECORDATORIO");
        Intent i = new Intent(context, AlarmReceiver.class);
        String mensaje = alarm.getString("TEXTO");
        int hora = alarm.getInt("HORA");

        Calendar cal = Calendar.getInstance();
        // If FECHA fails to parse, cal keeps the current date and time, so the alarm is set for
        // now.
        try {
            Date fecha = dateFormat.parse(alarm.getString("FECHA"));
            cal.setTime(fecha);
            // HORA is read as HHMM, for example 1430 gives hour 14 and minute 30.
            cal.set(Calendar.HOUR_OF_DAY, hora / 100);
            cal.set(Calendar.MINUTE, hora % 100);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        long time = cal.getTimeInMillis();
        // For TIPO MEDICAMENTO, the time formatted by militaryToTime is appended to the text.
        String msg = alarm.getString("TIPO").equals("MEDICAMENTO") ?
                mensaje + UiUtils.militaryToTime(hora) : mensaje;
        i.putExtra("MSG", msg);

        // Enviar alerta preventiva
        am.set(AlarmManager.RTC_WAKEUP, time - 300000, PendingIntent.getBroadcast(context, id + 2, i, PendingIntent.FLAG_UPDATE_CURRENT));

        // Value 2 repeats the main alarm every 600000 ms, that is ten minutes, until it is
        // cancelled.
        if (recordatorio == 2) { // Si recordatorio está activado se repetira
            // cada 10 minutos
            am.setRepeating(AlarmManager.RTC_WAKEUP, time, 1000 * 60 * 10, PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private void removeAlert(JSONObject alarm, AlarmManager am) throws JSONException {
        int id = alarm.getInt("ID");
        Intent i = new Intent(context, AlarmReceiver.class);
        // Cancelling matches on request code and target component, not extras, so this Intent
        // without MSG still matches the ones created in createAlert.
        am.cancel(PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT));
        am.cancel(PendingIntent.getBroadcast(context, id + 2, i, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
