/*
 * Shows the members of a team as a list fetched from the server. onCreate reads an optional EQUIPO
 * extra and calls cargar, and onRestart calls it again, so the list is reloaded each time the
 * screen comes back into view. cargar covers the layout with a loading overlay and asks the server
 * for that team, or for the stored user's own team when there is no extra. equipoResponseHandler
 * removes the overlay and fills the list from the reply's RESULTS array. The loading field is
 * shared between cargar and the handler, and the handler removes whichever overlay was stored
 * last.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.adapters.MiEquipoAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The members of the user's team. MiEquipoAdapter calls cargar after a removal.
 */
public class IntegrantesMiEquipoActivity extends AppCompatActivity {

    private Activity context;
    private ConstraintLayout root;
    private RelativeLayout loading;
    private ListView listView;
    UserPreferences prefs;
    /**
     * Null when the intent has no EQUIPO extra; cargar then falls back to the stored user ID.
     */
    String equipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integrantes_mi_equipo);

        // getSupportActionBar returns null when the theme has no action bar, and the catch turns
        // the hide into a no-op in that case.
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }

        context = this;
        root = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);
        prefs = new UserPreferences(context);
        equipo = getIntent().getStringExtra("EQUIPO");

        cargar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        cargar();
    }

    public void goBack(View v) {
        finish();
    }

    public void cargar() {
        // The overlay must be stored before the request starts, because both handler callbacks
        // remove it through this field.
        loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
        // The team ID wins when present: with EQUIPO set the stored user ID is not consulted at
        // all.
        ServerClient.getMiEquipo(equipo == null ? prefs.getUserId() : equipo, equipoResponseHandler);
    }

    AsyncHttpResponseHandler equipoResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The overlay is removed before validation, so it also disappears when the reply is
            // rejected or fails to parse.
            root.removeView(loading);
            // A rejected reply returns here and leaves whatever adapter the list already had.
            if (!ServerClient.validateResponse(context, responseBody))
                return;

            try {
                // A missing RESULTS key or a body that is not JSON throws, and the catch below
                // only logs it, so the list keeps its previous contents.
                JSONArray array = new JSONObject(new String(responseBody, "UTF-8")).getJSONArray("RESULTS");
                if (array.length() > 0) {
                    // The rows are copied into a plain array because MiEquipoAdapter takes
                    // JSONObject[]; a RESULTS array of 3 objects gives rows[0..2].
                    JSONObject[] rows = new JSONObject[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        rows[i] = array.getJSONObject(i);
                    }
                    listView.setAdapter(new MiEquipoAdapter(context, rows));
                } else {
                    // An empty RESULTS array still replaces the adapter, so stale rows from an
                    // earlier load are cleared.
                    listView.setAdapter(new MiEquipoAdapter(context));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // On a network or HTTP failure the list is left untouched and only the error alert is
            // shown.
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };
}
