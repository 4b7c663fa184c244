/*
 * Hub for the user's health controls that also lists today's therapies fetched from the server. An
 * optional EQUIPO extra selects whose data is shown, and abrir forwards it to each sub-screen, so
 * the whole section stays on the same person. cargar runs from onCreate and again from onRestart,
 * so the list is refreshed after returning from any sub-screen. It shows a loading overlay, and
 * terapiasResponseHandler removes it and fills the list from the RESULTS array.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.adapters.PastilleroHoyAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's controls and today's therapies. With an EQUIPO extra it shows that team owner's.
 */
public class MisControlesActivity extends AppCompatActivity {

    private Activity context;
    private ConstraintLayout root;
    private RelativeLayout loading;
    private ListView listView;
    UserPreferences prefs;
    /**
     * Null without an EQUIPO extra; both cargar and abrir check it before using it.
     */
    String equipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_controles);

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

    public void presion(View v) {
        abrir(PresionArterialActivity.class);
    }

    public void colesterol(View v) {
        abrir(ColesterolActivity.class);
    }

    public void azucar(View v) {
        abrir(AzucarActivity.class);
    }

    public void medicamentos(View v) {
        abrir(MedicamentosActivity.class);
    }

    private void abrir(Class<?> screen) {
        Intent intent = new Intent(context, screen);
        // Forwarding the extra keeps a team owner's view consistent; without it the sub-screen
        // would fall back to the stored user's own data.
        if (equipo != null) intent.putExtra("EQUIPO", equipo);
        startActivity(intent);
    }

    public void cargar() {
        loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
        // getTerapiasHoy gets the team owner's ID when EQUIPO is set, otherwise the stored user
        // ID.
        ServerClient.getTerapiasHoy(equipo == null ? prefs.getUserId() : equipo, terapiasResponseHandler);
    }

    AsyncHttpResponseHandler terapiasResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The overlay is removed before validation, so it goes away on rejected or unparseable
            // replies as well.
            root.removeView(loading);
            if (!ServerClient.validateResponse(context, responseBody))
                return;

            try {
                JSONArray array = new JSONObject(new String(responseBody, "UTF-8")).getJSONArray("RESULTS");
                // When RESULTS has rows they are copied into a JSONObject[] for
                // PastilleroHoyAdapter; two rows give an array of length 2.
                if (array.length() > 0) {
                    JSONObject[] rows = new JSONObject[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        rows[i] = array.getJSONObject(i);
                    }
                    listView.setAdapter(new PastilleroHoyAdapter(context, rows));
                } else {
                    // An empty result installs an adapter built with the context only, which
                    // clears earlier rows.
                    listView.setAdapter(new PastilleroHoyAdapter(context));
                }
            } catch (Exception e) {
                // A missing RESULTS key or a malformed body ends here and leaves the list as it
                // was.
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
