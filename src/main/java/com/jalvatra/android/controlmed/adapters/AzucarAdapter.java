/*
 * ListView adapter for blood sugar history, where each JSONObject becomes a row with date and
 * time, a value in mg/dl and a delete button. The three-argument constructor shows real rows. The
 * one-argument constructor shows a single row of an empty-state layout and binds nothing to it.
 * Tapping delete asks for confirmation, then sends the row's ID to the server. The reply handler
 * shows the RESULT text and calls AzucarActivity.buscar(null) to reload, so the context passed in
 * must be an AzucarActivity.
 */
package com.jalvatra.android.controlmed.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.android.controlmed.AzucarActivity;
import com.jalvatra.android.controlmed.R;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class AzucarAdapter extends ArrayAdapter<JSONObject>
{
    private Activity context;
    private int layoutResourceId;
    /**
     * getCount reads this array's length. In empty mode it holds one null slot.
     */
    public JSONObject data[] = null;
    /**
     * Set only by the one-argument constructor, which makes getView return the inflated
     * placeholder without binding it.
     */
    private boolean empty;
    /**
     * When non-null, rows hide their delete button. Only the three-argument constructor sets it.
     */
    String equipo;

    public AzucarAdapter(Activity context, JSONObject[] data, String equipo)
    {
        super(context, R.layout.row_history_azucar, data);

        this.context = context;
        this.layoutResourceId = R.layout.row_history_azucar;
        this.data = data;
        this.equipo = equipo;
    }

    public AzucarAdapter(Activity context){
        // A one-slot array gives a count of 1, so the placeholder row appears.
        super(context, R.layout.row_history_azucar_empty, new JSONObject[1]);
        this.context = context;
        this.layoutResourceId = R.layout.row_history_azucar_empty;

        data = new JSONObject[1];

        empty = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        RowHolder holder = null;

        // A new row is inflated only when no recycled view is given. Its holder is stored as the
        // tag so later binds skip findViewById.
        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RowHolder();

            holder.fecha = row.findViewById(R.id.lbl_fecha);
            holder.azucar = row.findViewById(R.id.lbl_azucar);
            holder.eliminar = row.findViewById(R.id.btn_eliminar);

            row.setTag(holder);
        }
        else
        {
            // One adapter uses a single layout, so every recycled row's tag is a RowHolder of this
            // class.
            holder = (RowHolder) row.getTag();
        }

        if(empty)
        {
            return row;
        }

        // Declared final so the click listeners capture this row's object.
        final JSONObject json = data[position];
        try
        {
            // For example, AZUCAR 110 shows "110 mg/dl". A missing key throws JSONException, which
            // skips the rest of the binding for this row.
            holder.fecha.setText(json.getString("FECHA") + " - " + json.getString("HORA"));
            holder.azucar.setText(json.getInt("AZUCAR") + " mg/dl");
            if(equipo != null)
            {
                // Only hides the button; the listener below is still attached.
                holder.eliminar.setVisibility(View.INVISIBLE);
            }
            // A listener is attached on every bind and replaces the one from the recycled row, so
            // a tap deletes the entry now shown.
            holder.eliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.showAceptanceAlert(context, "ALERTA", "\u00bfDesea eliminar este registro?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The ID is read when the user confirms, from the object captured
                                // at bind time.
                                ServerClient.deleteHistoryAzucar(json.getString("ID"), deleteHistoryResponseHandler);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        // The negative choice does nothing beyond closing the alert.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return row;
    }

    public int getCount()
    {
        // Counts the stored array, which in empty mode is the single placeholder slot.
        return data.length;
    }

    /**
     * One handler per adapter, shared by every row's delete request.
     */
    AsyncHttpResponseHandler deleteHistoryResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            // A body rejected by validateResponse ends handling without a message or reload.
            if(!ServerClient.validateResponse(context, responseBody)){
                return;
            }


            try {
                String response = new String(responseBody, "UTF-8");

                JSONObject responseObj = new JSONObject(response);
                if(responseObj.has("RESULT"))
                {
                    // After the user acknowledges the message, the context is cast to
                    // AzucarActivity and buscar(null) reloads the history.
                    UiUtils.showInfoDialog(context, "", responseObj.getString("RESULT"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            ((AzucarActivity) context).buscar(null);
                        }
                    });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            // A failed delete shows the generic error, and the list is left unchanged.
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };


    /**
     * Caches the row's views; it is stored as the row's tag.
     */
    private static class RowHolder
    {
        TextView fecha;
        TextView azucar;
        ImageView eliminar;
    }
}
