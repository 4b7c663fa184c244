/*
 * Shows the stored user's notifications as a list. onCreate covers the root layout with a loading
 * overlay and asks the server for the notifications, passing a false flag. When the response
 * arrives, listResponseHandler drops the overlay, checks the response, copies the "RESULTS" array
 * into JSONObject[] and sets a NotificacionesAdapter on the list view. All fields are set before
 * the request, so the callback can use them.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.adapters.NotificacionesAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificacionesActivity extends AppCompatActivity {

    private Activity context;
    private ConstraintLayout root;
    private RelativeLayout loading;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificaciones);

        // Ocultar la barra superior con el titulo de la aplicacion
        try { getSupportActionBar().hide(); }
        catch (NullPointerException npe) {}

        // Obtener los componentes del layout especificado
        this.context = this;
        this.root = findViewById(R.id.contentLayout);
        this.listView = findViewById(R.id.listView);
        // Kept so that both the success and the failure path can take the overlay off root.
        this.loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");

        UserPreferences prefs = new UserPreferences(context);
        // The false flag is passed to ServerClient unchanged.
        ServerClient.getNotificaciones(prefs.getUserId(), false, listResponseHandler);
    }

    AsyncHttpResponseHandler listResponseHandler = new AsyncHttpResponseHandler() {
        @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // Done before validation, so the overlay never stays on screen after a reply.
            root.removeView(loading);

            if (!ServerClient.validateResponse(context, response)) return;
            try {
                String body = new String(response, "UTF-8");
                JSONArray array = new JSONObject(body).getJSONArray("RESULTS");

                // Sized from the array, so 0 results gives an empty adapter, not an error.
                JSONObject[] objects = new JSONObject[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    objects[i] = array.getJSONObject(i);
                }

                NotificacionesAdapter adapter = new NotificacionesAdapter(context, objects);
                listView.setAdapter(adapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Unlike the news screen, this callback shows an alert but does not print the error.
        @Override public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    public void goBack(View view) {
        finish();
    }

}
