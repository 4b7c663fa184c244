/*
 * Shows a list of news items for the stored user. onCreate puts a loading overlay on the root
 * layout and starts the server request. Later, listResponseHandler removes that overlay, turns the
 * "RESULTS" array into JSONObjects and hands them to a NoticiasAdapter on the list view. The
 * fields are set in onCreate before the request starts, so the callback can rely on them.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.adapters.NoticiasAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticiasActivity extends AppCompatActivity {

    private Activity context;
    private ConstraintLayout root;
    private RelativeLayout loading;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticias);

        // Ocultar la barra superior con el titulo de la aplicacion
        try { getSupportActionBar().hide(); }
        catch (NullPointerException npe) {}

        // Obtener los componentes del layout especificado
        this.context = this;
        this.root = findViewById(R.id.contentLayout);
        this.listView = findViewById(R.id.listView);
        // The returned overlay is kept in a field so that either callback can remove it from root.
        this.loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");

        UserPreferences prefs = new UserPreferences(context);
        ServerClient.getNoticias(prefs.getUserId(), listResponseHandler);
    }


    AsyncHttpResponseHandler listResponseHandler = new AsyncHttpResponseHandler() {
        @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // The overlay is removed first, so it disappears even when validation or parsing stops
            // the method early.
            root.removeView(loading);

            if (!ServerClient.validateResponse(context, response)) return;
            try {
                String body = new String(response, "UTF-8");
                JSONArray array = new JSONObject(body).getJSONArray("RESULTS");

                // The rows are copied into a plain array for the adapter. An empty "RESULTS" array
                // gives an array of length 0 and an empty list.
                JSONObject[] objects = new JSONObject[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    objects[i] = array.getJSONObject(i);
                }

                NoticiasAdapter adapter = new NoticiasAdapter(context, objects);
                listView.setAdapter(adapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            error.printStackTrace();
        }
    };


    /**
     * Takes a View so it can serve as a click handler. It only finishes the activity.
     */
    public void goBack(View view) {
        finish();
    }

}
