/*
 * Feeds a list with the teams the user belongs to, one row per JSON object, or with a single
 * placeholder row when built with the no-data constructor. getView inflates or recycles a row,
 * shows its NOMBRE field and wires two buttons: one opens MisControlesActivity for the row's ID,
 * the other asks for confirmation and posts a leave request through ServerClient. The shared
 * deleteHistoryResponseHandler checks the reply. Once the user dismisses the result dialog, it has
 * the hosting SoyParteDeActivity reload its list.
 */
package com.jalvatra.android.controlmed.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.android.controlmed.MisControlesActivity;
import com.jalvatra.android.controlmed.R;
import com.jalvatra.android.controlmed.SoyParteDeActivity;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SoyParteDeAdapter extends ArrayAdapter<JSONObject> {

    private Activity context;
    private int layoutResourceId;
    /**
     * getCount reads this array's length directly, so this field, not the superclass list, decides
     * how many rows the list shows.
     */
    public JSONObject data[];
    /**
     * True only after the placeholder constructor; getView then returns the row without binding
     * anything.
     */
    private boolean empty;

    public SoyParteDeAdapter(Activity context, JSONObject[] data){
        super(context, R.layout.row_soy_parte_de, data);

        this.context = context;
        this.layoutResourceId = R.layout.row_soy_parte_de;
        this.data = data;
    }

    /**
     * Placeholder mode: a single null slot makes getCount return 1, so the list shows exactly one
     * row of the empty layout.
     */
    public SoyParteDeAdapter(Activity context){
        super(context, R.layout.row_soy_parte_de_empty, new JSONObject[1]);

        this.context = context;
        this.layoutResourceId = R.layout.row_soy_parte_de_empty;
        this.data = new JSONObject[1];
        empty = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        // A new row has its views looked up once and cached in a RowHolder set as its tag. A
        // recycled row reads that tag back and skips the lookups.
        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RowHolder();
            holder.nombre = row.findViewById(R.id.lbl_nombre);
            holder.eliminar = row.findViewById(R.id.btn_eliminar);
            holder.ver = row.findViewById(R.id.btn_ver);

            row.setTag(holder);
        }
        else
        {
            holder = (RowHolder)row.getTag();
        }

        // The placeholder's only slot is null, so returning here keeps data[0] from being read.
        if(empty)
            return row;

        final JSONObject json = data[position];

        try {
            final UserPreferences preferences = new UserPreferences(context);

            // A missing NOMBRE key jumps to the outer catch before either listener is set.
            holder.nombre.setText(json.getString("NOMBRE"));


            // Listeners are set on every bind, not only on inflation, so a recycled row acts on
            // the json of its current position.
            holder.eliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UiUtils.showAceptanceAlert(context,
                            "ALERTA",
                            "¿Ya no deseas ser parte de este equipo?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The request is posted asynchronously on confirmation.
                                        // Its reply goes to the adapter-wide
                                        // deleteHistoryResponseHandler, not back to this row.
                                        ServerClient.deleteSoyParteDe(preferences.getUserId(), json.getString("ID"), deleteHistoryResponseHandler);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                // The cancel choice runs no code.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            });

            holder.ver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(context, MisControlesActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The row's ID is passed to the next screen as the EQUIPO extra.
                        intent.putExtra("EQUIPO", json.getString("ID"));
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

    /**
     * One handler serves every row, because its callbacks read nothing row-specific.
     */
    AsyncHttpResponseHandler deleteHistoryResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            // validateResponse has already shown an alert for an ERROR reply or an unreadable
            // body, so this only stops.
            if(!ServerClient.validateResponse(context, responseBody))
                return;

            try {
                String data = new String(responseBody, "UTF-8");
                JSONObject json = new JSONObject(data);

                // Without a RESULT key the reply is dropped silently and the list is not reloaded.
                if(json.has("RESULT")){

                    UiUtils.showInfoDialog(context,
                            "ACTUALIZADO",
                            json.getString("RESULT"),
                            new DialogInterface.OnClickListener() {
                                // The reload runs only after the dialog is acknowledged, and it
                                // casts the context, so this path needs the adapter to have been
                                // built with a SoyParteDeActivity.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ((SoyParteDeActivity) context).cargar();

                                }
                            });

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Network and HTTP failures show a generic server error, and no reload is attempted.
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }

    };

    private static class RowHolder
    {
        TextView nombre;

        ImageView eliminar;
        ImageView ver;

    }

    /**
     * Overridden so the count always follows the data field, which gives 1 in placeholder mode.
     */
    @Override
    public int getCount() {
        return data.length;
    }
}
