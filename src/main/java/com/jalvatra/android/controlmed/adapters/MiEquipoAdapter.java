/*
 * ListView adapter for the members of the user's team, where each JSONObject becomes a row with a
 * name and a delete button. The two-argument constructor shows members. The one-argument
 * constructor shows a single unbound row of an empty-state layout. Delete asks for confirmation,
 * then sends the current user's id and the member's ID to the server. The reply handler shows the
 * RESULT text and calls IntegrantesMiEquipoActivity.cargar to reload, so the context must be that
 * activity. Unlike the history adapters, this one has no switch that hides the delete button.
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

import com.jalvatra.android.controlmed.IntegrantesMiEquipoActivity;
import com.jalvatra.android.controlmed.R;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MiEquipoAdapter extends ArrayAdapter<JSONObject>
{
    private Activity context;
    private int layoutResourceId;
    /**
     * getCount reads this array's length. In empty mode it holds one null slot.
     */
    public JSONObject data[] = null;
    /**
     * Set only by the one-argument constructor, which makes getView skip binding.
     */
    private boolean empty;

    public MiEquipoAdapter(Activity context, JSONObject[] data)
    {
        super(context, R.layout.row_mi_equipo, data);

        this.context = context;
        this.layoutResourceId = R.layout.row_mi_equipo;
        this.data = data;
    }

    public MiEquipoAdapter(Activity context){
        // A one-slot array makes the list show exactly one placeholder row.
        super(context, R.layout.row_mi_equipo_empty, new JSONObject[1]);
        this.context = context;
        this.layoutResourceId = R.layout.row_mi_equipo_empty;

        data = new JSONObject[1];

        empty = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        RowHolder holder = null;

        // Inflates only when nothing is recycled, and stores the holder in the tag for later
        // binds.
        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RowHolder();

            holder.nombre = row.findViewById(R.id.lbl_nombre);
            holder.eliminar = row.findViewById(R.id.btn_eliminar);

            row.setTag(holder);
        }
        else
        {
            // One layout per adapter, so the recycled tag is a RowHolder of this class.
            holder = (RowHolder) row.getTag();
        }

        if(empty)
        {
            return row;
        }

        // Declared final so the delete listener captures this member's object.
        final JSONObject json = data[position];
        try
        {
            // Created on every bind. The user id is read from it only when a delete is confirmed.
            final UserPreferences prefs = new UserPreferences(context);

            // A missing NOMBRE throws JSONException, which skips attaching the listener for this
            // row.
            holder.nombre.setText(json.getString("NOMBRE"));
            // Replaces any listener from a recycled row, so the delete targets the member now
            // shown.
            holder.eliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.showAceptanceAlert(context, "ALERTA", "\u00bfDesea eliminar este usuario de su equipo?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Both the owner's id and the member's ID go to the server. A
                                // missing ID only prints the error, and no request is sent.
                                ServerClient.deleteMiEquipo(prefs.getUserId (), json.getString("ID"), deleteHistoryResponseHandler);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        // The cancel choice only closes the alert.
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
        // One in empty mode, otherwise the number of members given.
        return data.length;
    }

    /**
     * Shared by all rows' delete requests, despite its name.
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
                    // When the message is acknowledged, the context is cast to
                    // IntegrantesMiEquipoActivity and cargar reloads the members.
                    UiUtils.showInfoDialog(context, "ACTUALIZADO", responseObj.getString("RESULT"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            ((IntegrantesMiEquipoActivity) context).cargar();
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

            // A failed request shows the generic error, and the list is left unchanged.
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };


    /**
     * Cached views of one row, stored in its tag.
     */
    private static class RowHolder
    {
        TextView nombre;
        ImageView eliminar;
    }
}
