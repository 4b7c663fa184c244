/*
 * Lists today's therapies, each with its time and a check button. Tapping the check asks for
 * confirmation, reports the therapy done to the server through ServerClient, and marks the row
 * done without waiting for the reply. One response handler shared by all rows shows the server's
 * RESULT text, or asks the hosting MisControlesActivity to reload after a failure or an invalid
 * reply. A second constructor builds a one-row placeholder from an empty-state layout.
 */
package com.jalvatra.android.controlmed.adapters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.android.controlmed.MisControlesActivity;
import com.jalvatra.android.controlmed.R;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.jalvatra.android.controlmed.utils.AlarmReceiver;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PastilleroHoyAdapter extends ArrayAdapter<JSONObject> {
    private Activity context;
    private int layoutResourceId;
    public JSONObject data[];
    /**
     * Set only by the placeholder constructor. When it is true, getView returns the inflated row
     * without reading data.
     */
    private boolean empty;

    public PastilleroHoyAdapter(Activity context, JSONObject[] data) {
        super(context, R.layout.row_pastillero_hoy, data);
        this.context = context;
        layoutResourceId = R.layout.row_pastillero_hoy;
        this.data = data;
    }

    /**
     * One null entry makes getCount return 1, so exactly one empty-state row is shown.
     */
    public PastilleroHoyAdapter(Activity context) {
        super(context, R.layout.row_pastillero_hoy_empty, new JSONObject[1]);
        this.context = context;
        layoutResourceId = R.layout.row_pastillero_hoy_empty;
        this.data = new JSONObject[1];
        empty = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final RowHolder holder;

        if (convertView == null) {
            row = context.getLayoutInflater().inflate(layoutResourceId,
                    parent, false);

            holder = new RowHolder();
            holder.hora = row.findViewById(R.id.lbl_hora);
            holder.terapia = row
                    .findViewById(R.id.lbl_terapia);
            // This is done only when the row is inflated, since the holder's views stay with the
            // recycled row. The placeholder row skips it.
            if (!empty) {
                holder.terapia.setSelected(true);
            }
            holder.check = row.findViewById(R.id.btn_check);
            row.setTag(holder);
        } else {
            holder = (RowHolder) row.getTag();
        }

        if (empty) {
            return row;
        }

        final JSONObject json = data[position];
        try {
            // HORA is an hhmm number: 1430 splits into 14 and 30, which formatHora turns into
            // "02:30 p.m".
            holder.hora.setText(formatHora(json.getInt("HORA") / 100, json.getInt("HORA") % 100));
            // TERAPIA may carry HTML markup. fromHtml parses it, and toString keeps only the plain
            // text.
            holder.terapia.setText(Html.fromHtml(json.getString("TERAPIA")).toString());
            // Both branches set the image and the enabled state, so a recycled row never keeps
            // another record's done state.
            if (json.getInt("LISTO") == 1) {
                holder.check.setImageResource(R.drawable.checkmiscontroleshoy);
                holder.check.setEnabled(false);
            } else {
                holder.check.setImageResource(R.drawable.bullet_off);
                holder.check.setEnabled(true);
            }

            // A new listener is set on every bind, capturing this position's json and holder.
            holder.check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The second listener handles cancel and does nothing, leaving the row as it
                    // was.
                    UiUtils.showAceptanceAlert(context, "ALERTA", "¿Marcar esta terapia como completada?", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // ID and TIPO identify the therapy to the server, and the shared
                                // handler receives the reply.
                                ServerClient.terapiaCompletada(json.getString("ID"), json.getString("TIPO"), tratamientoResponseHandler);
                                // The row's data is marked done too, so the row still shows
                                // it when it is bound again.
                                json.put("LISTO", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The row is marked done at once, before the server replies. A failed
                            // or refused reply reloads the list, which shows the server's state.
                            holder.check.setImageResource(R.drawable.checkmiscontroleshoy);
                            holder.check.setEnabled(false);
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return row;

    }

    private static class RowHolder {
        TextView hora;
        TextView terapia;
        ImageView check;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    /**
     * Converts a 24-hour hour and minute into 12-hour text with both parts zero-padded to two
     * digits. Hours above 11 get p.m, and hour 12 stays 12 while other hours take hora % 12. For
     * example, 9,5 gives "09:05 a.m", 12,0 gives "12:00 p.m" and 0,15 gives "00:15 a.m".
     */
    private String formatHora(int hora, int minuto) {
        String horaTxt;
        String minutoTxt;
        String meridiano;

        meridiano = hora > 11 ? " p.m" : " a.m";
        hora = hora == 12 ? hora : hora % 12;

        minutoTxt = (minuto > 9) ? String.valueOf(minuto) : "0" + minuto;
        horaTxt = (hora > 9) ? String.valueOf(hora) : "0" + hora;
        return horaTxt + ":" + minutoTxt + meridiano;
    }

    private void removeAlert(JSONObject json, AlarmManager alarmManager)
            throws JSONException {
        int id = json.getInt("ID");
        String tipo = json.getString("TIPO");
        int requestCode;
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Request code encodes the id and the alarm type in its last digit
        if (tipo.equals("Pastillero_Calendario")) {
            requestCode = id * 10 + 1;
        } else {
            requestCode = id * 10 + 2;
        }
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Shows the server's RESULT text if one is present. Nothing else changes in the list unless
     * the request fails or is refused.
     */
    AsyncHttpResponseHandler tratamientoResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            // validateResponse decides whether the body is acceptable, and when it is not,
            // cargar() reloads the list. The cast requires the adapter to be built with a
            // MisControlesActivity.
            if (!ServerClient.validateResponse(context, responseBody)) {
                ((MisControlesActivity) context).cargar();
                return;
            }

            try {
                // Decoding and parsing errors land in the catch below and are only printed, and
                // the row stays marked done.
                String stringResponse = new String(responseBody, "UTF-8");

                JSONObject jsonResponse = new JSONObject(stringResponse);

                if (jsonResponse.has("RESULT"))
                    UiUtils.showInfoDialog(context,
                            "",
                            Html.fromHtml(
                                    jsonResponse.getString("RESULT")).toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            // The same cast applies here, so any other activity type throws ClassCastException
            // when a request fails.
            UiUtils.showErrorAlert(context, R.string.error_label,
                    R.string.server_error_msg);
            ((MisControlesActivity) context).cargar();
        }
    };
}
