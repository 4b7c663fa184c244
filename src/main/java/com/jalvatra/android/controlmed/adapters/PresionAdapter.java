/*
 * Lists blood-pressure readings as date, time and systolic/diastolic values, each with a delete
 * button. Deleting asks for confirmation and sends the record's ID to the server. After the
 * server's RESULT message is dismissed, the adapter calls buscar(null) on the hosting
 * PresionArterialActivity. When equipo is set, the delete buttons are hidden. A second constructor
 * builds a one-row placeholder from an empty-state layout.
 */
package com.jalvatra.android.controlmed.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.android.controlmed.PresionArterialActivity;
import com.jalvatra.android.controlmed.R;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PresionAdapter extends ArrayAdapter<JSONObject> {
    private Activity context;
    private int layoutResourceId;
    public JSONObject data[];
    /**
     * Set only by the placeholder constructor. When it is true, getView returns the row without
     * reading data.
     */
    private boolean empty;
    /**
     * When non-null, getView hides the delete button of each row it binds.
     */
    String equipo;

    public PresionAdapter(Activity context, JSONObject[] data, String equipo) {
        super(context, R.layout.row_history_presion, data);
        this.context = context;
        layoutResourceId = R.layout.row_history_presion;
        this.data = data;
        this.equipo = equipo;
    }

    /**
     * One null entry makes getCount return 1, so a single empty-state row is shown.
     */
    public PresionAdapter(Activity context) {
        super(context, R.layout.row_history_presion_empty, new JSONObject[1]);
        this.context = context;
        layoutResourceId = R.layout.row_history_presion_empty;
        this.data = new JSONObject[1];
        empty = true;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        if (convertView == null) {
            row = context.getLayoutInflater().inflate(layoutResourceId,
                    parent, false);

            holder = new RowHolder();
            holder.fecha = row.findViewById(R.id.lbl_fecha);
            holder.datos = row.findViewById(R.id.lbl_datos);
            holder.eliminar = row.findViewById(R.id.btn_eliminar);
            row.setTag(holder);
        } else {
            holder = (RowHolder) row.getTag();
        }

        if (empty) {
            return row;
        }

        final JSONObject json = data[position];
        try {
            // FECHA and HORA are shown as given, joined by " - ".
            holder.fecha.setText(json.getString("FECHA") + " - "
                    + json.getString("HORA"));
            String info = "";
            // The arm suffix is added only for a non-empty BRAZO. SISTOLICA 120, DIASTOLICA 80 and
            // BRAZO "X" give "120 / 80 - Brazo X", and an empty BRAZO gives "120 / 80".
            if (!json.getString("BRAZO").equals("")) {
                info = " - Brazo " + json.getString("BRAZO");
            }
            holder.datos.setText(json.getInt("SISTOLICA") + " / "
                    + json.getInt("DIASTOLICA") + info);
            // INVISIBLE keeps the button's space. The listener below is still attached, but an
            // invisible view receives no taps.
            if (equipo != null) {
                holder.eliminar.setVisibility(View.INVISIBLE);
            }
            // The listener captures this position's final json, so a recycled row deletes the
            // record it currently shows.
            holder.eliminar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UiUtils.showAceptanceAlert(context, "ALERTA", "¿Desea eliminar este registro?", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The reply goes to the adapter's single shared handler
                                        // below, and the row is not removed here.
                                        ServerClient.deleteHistoryPresion(json.getString("ID"), deleteHistoryResponseHandler);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    );

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

    private static class RowHolder {
        TextView fecha;
        TextView datos;
        ImageView eliminar;
    }

    /**
     * Shared by every delete request. The list is refreshed only after the user dismisses the
     * RESULT dialog; an invalid reply, a body without RESULT, or a failure leaves it as it is.
     */
    AsyncHttpResponseHandler deleteHistoryResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            if (!ServerClient.validateResponse(context, responseBody)) {
                return;
            }
            try {
                String stringResponse = new String(responseBody, "UTF-8");

                JSONObject jsonResponse = new JSONObject(stringResponse);

                // Any follow-up needs a RESULT key. The dialog's button runs buscar(null), which
                // needs the context to be a PresionArterialActivity.
                if (jsonResponse.has("RESULT"))
                    UiUtils.showInfoDialog(context,
                            "",
                            jsonResponse.getString("RESULT"),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((PresionArterialActivity) context)
                                            .buscar(null);
                                }
                            });
            } catch (Exception e) {
                // Decoding and parsing errors are only printed.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            // Showing the error alert is all a failed request does, and the row stays in the list.
            UiUtils.showErrorAlert(context, R.string.error_label,
                    R.string.server_error_msg);
        }
    };

}
