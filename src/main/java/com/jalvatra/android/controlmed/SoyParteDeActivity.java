/*
 * Shows the list of entries the server returns for the current user, and lets the user add one
 * through a dialog. Both onCreate and onRestart call cargar, which puts up a loading overlay and
 * requests the list. historyResponseHandler turns the RESULTS array into rows for
 * SoyParteDeAdapter. agregar opens a dialog whose save button sends the two typed fields.
 * saveEquipoRespondeHandler shows the server's RESULT text, and once the user acknowledges it,
 * closes the dialog and reloads the list. Every request shares root and the loading field, so only
 * the most recent overlay is tracked.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.adapters.SoyParteDeAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoyParteDeActivity extends AppCompatActivity
{
    /**
     * Container that every loading overlay is added to and removed from. It is set in onCreate
     * before the first cargar.
     */
    private ConstraintLayout root;
    /**
     * The activity itself, kept so the anonymous handlers and listeners can pass it wherever a
     * Context or Activity is needed.
     */
    private Activity context;

    private ListView listView;
    /**
     * Overlay of the latest request. Each new request removes the previous overlay before creating
     * its own, so only one is tracked at a time.
     */
    private RelativeLayout loading;

    /**
     * Replaced by each reply that parses. It keeps its earlier value when RESULTS is missing or
     * not an array.
     */
    private JSONArray resultArray = null;

    /**
     * Supplies the user id sent with both the list request and the save request.
     */
    UserPreferences prefs;

    /**
     * The add dialog from the latest agregar call, kept as a field so the save handler can close
     * it after the server confirms.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soy_parte_de);

        try
        {
            // getSupportActionBar returns null under a theme without an action bar, and the
            // resulting NullPointerException is ignored so the screen still loads.
            getSupportActionBar().hide();
        }
        catch (NullPointerException e)
        {}

        context = this;
        root = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);

        // Must be created before cargar, which reads the user id from it.
        prefs = new UserPreferences(context);

        cargar();
    }

    public void goBack(View v)
    {
        finish();
    }

    @Override
    protected void onRestart() {
        // Runs when the user returns from another activity, so the list is fetched again and
        // reflects changes made elsewhere.
        super.onRestart();

        cargar();
    }

    /**
     * Every load replaces the loading overlay in root and keeps it in `loading`. Both handler
     * callbacks remove it before anything else, so it never stays on screen after a reply.
     */
    public void cargar()
    {
        root.removeView(loading);
        loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
        ServerClient.getSoyParteDe(prefs.getUserId(), historyResponseHandler);
    }

    AsyncHttpResponseHandler historyResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);

            // validateResponse inspects the raw body first. When it returns false the handler
            // stops and the list keeps its previous adapter.
            if(!ServerClient.validateResponse(context, responseBody)){
                return;
            }

            try
            {
                String response = new String(responseBody, "UTF-8");

                JSONObject responseObj = new JSONObject(response);
                // getJSONArray throws when RESULTS is missing or not an array. The catch below
                // only prints the error, so the list stays as it was.
                resultArray = responseObj.getJSONArray("RESULTS");
                if(resultArray.length() > 0)
                {
                    // Copies the array into a plain JSONObject[] for the adapter; for example,
                    // three results fill rows[0] to rows[2].
                    JSONObject[] rows = new JSONObject[resultArray.length()];
                    for(int i=0; i<resultArray.length(); i++)
                    {
                        rows[i] = resultArray.getJSONObject(i);
                    }

                    SoyParteDeAdapter adapter = new SoyParteDeAdapter(context, rows);
                    listView.setAdapter(adapter);
                }
                else
                {
                    // With zero results the one-argument constructor is used, so the list is still
                    // replaced rather than left showing the previous rows.
                    SoyParteDeAdapter adapter = new SoyParteDeAdapter(context);
                    listView.setAdapter(adapter);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            root.removeView(loading);
            // On a failed request only the error alert appears; the list keeps what it showed
            // before.
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    /**
     * Each call builds a new dialog and overwrites the dialog field, so the save handler closes
     * only the most recent one.
     */
    public void agregar(View v)
    {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_equipo_agregar);
        dialog.setTitle("");
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back or an outside touch won't close it. It closes through the cancel
        // button or a confirmed save.
        dialog.setCancelable(false);
        dialog.show();

        final TextView lblCedula = dialog.findViewById(R.id.field_cedula);
        final TextView lblCodigo = dialog.findViewById(R.id.field_codigo);

        Button btnCancelar = dialog.findViewById(R.id.btn_cancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ImageButton btnGuardar = dialog.findViewById(R.id.btn_guardar);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty; text made only of spaces still passes. The dialog
                // stays open while the request is sent.
                if(!lblCedula.getText().toString().equals("") && !lblCodigo.getText().toString().equals(""))
                {
                    // Swaps in a sending overlay, which saveEquipoRespondeHandler removes when the
                    // reply arrives.
                    root.removeView(loading);
                    loading = UiUtils.showLoadingDataDialog(context, root, "Enviando...");
                    ServerClient.saveSoyParteDe(prefs.getUserId(),lblCedula.getText().toString(), lblCodigo.getText().toString(), saveEquipoRespondeHandler);
                }
                else
                {
                    UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos para poder continuar.");
                }
            }
        });
    }

    AsyncHttpResponseHandler saveEquipoRespondeHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);

            if(!ServerClient.validateResponse(context, responseBody)){
                return;
            }

            try
            {
                String response = new String(responseBody, "UTF-8");

                final JSONObject responseObj = new JSONObject(response);
                // Without RESULT nothing is shown and the dialog stays open, so the user can retry
                // or cancel.
                if(responseObj.has("RESULT"))
                {
                    UiUtils.showInfoDialog(context, "ACTUALIZADO", responseObj.getString("RESULT"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // The dialog is closed before the reload, and cargar puts its own
                            // overlay over the refreshed list.
                            dialog.dismiss();
                            cargar();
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
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };
}
