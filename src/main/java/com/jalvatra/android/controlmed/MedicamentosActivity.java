/*
 * Lists pill box entries and lets the user add, edit or delete them. onCreate and onRestart both
 * call cargar(null), so the list reloads whenever the screen returns, including after
 * AgregarMedicamentoActivity closes. Edits and additions go to AgregarMedicamentoActivity, an edit
 * carrying the row as a JSON string extra. A delete is confirmed first and then sent through
 * cargar with the entry's ID, so removal and reload happen in one request.
 * pastilleroResponseHandler removes the loading overlay and rebuilds the adapter from RESULTS.
 */
package com.jalvatra.android.controlmed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.adapters.PastilleroAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pill box. PastilleroAdapter hands its rows' edit and delete taps to editMed and borrarMed.
 * With an EQUIPO extra it shows that team owner's entries, read only.
 */
public class MedicamentosActivity extends AppCompatActivity {

    private ConstraintLayout root;
    private RelativeLayout loading;
    private ListView listView;
    UserPreferences prefs;
    /**
     * Null when there is no EQUIPO extra; cargar then uses the stored user ID.
     */
    String equipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicamentos);

        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }

        root = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);
        prefs = new UserPreferences(this);
        equipo = getIntent().getStringExtra("EQUIPO");
        // INVISIBLE, not GONE, hides the add button but keeps its space in the layout.
        if (equipo != null) findViewById(R.id.btn_agregar).setVisibility(View.INVISIBLE);

        cargar(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Passing null reloads without deleting anything.
        cargar(null);
    }

    public void goBack(View v) {
        finish();
    }

    public void agregar(View v) {
        startActivity(new Intent(this, AgregarMedicamentoActivity.class));
    }

    public void editMed(JSONObject json) {
        Intent intent = new Intent(this, AgregarMedicamentoActivity.class);
        // The whole row is passed as a string, so AgregarMedicamentoActivity receives every field
        // the server sent for it.
        intent.putExtra("JSON", json.toString());
        startActivity(intent);
    }

    public void borrarMed(final JSONObject json) {
        // Only Aceptar triggers the delete; Cancelar gets a null listener, so the dialog just
        // closes.
        UiUtils.showAceptanceAlert(this, "ALERTA", "¿Desea eliminar este medicamento?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A row without an ID key throws JSONException here, which is logged, and no
                    // request is sent.
                    cargar(json.getString("ID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * getPastillero deletes deleteId first when it is given, then lists the entries.
     */
    private void cargar(String deleteId) {
        loading = UiUtils.showLoadingDataDialog(this, root, "Cargando...");
        // With EQUIPO set, deletes and listings both target that owner rather than the stored
        // user.
        ServerClient.getPastillero(equipo == null ? prefs.getUserId() : equipo, deleteId, null, pastilleroResponseHandler);
    }

    AsyncHttpResponseHandler pastilleroResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            if (!ServerClient.validateResponse(MedicamentosActivity.this, responseBody))
                return;

            try {
                JSONArray array = new JSONObject(new String(responseBody, "UTF-8")).getJSONArray("RESULTS");
                if (array.length() > 0) {
                    JSONObject[] rows = new JSONObject[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        rows[i] = array.getJSONObject(i);
                    }
                    // equipo is handed to the adapter with the rows; the empty-list adapter gets
                    // only the activity.
                    listView.setAdapter(new PastilleroAdapter(MedicamentosActivity.this, rows, equipo));
                } else {
                    // An empty result still swaps in a fresh adapter, so a deleted last entry
                    // disappears from the screen.
                    listView.setAdapter(new PastilleroAdapter(MedicamentosActivity.this));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            root.removeView(loading);
            // After a failure, including a failed delete request, the list keeps its old rows.
            UiUtils.showErrorAlert(MedicamentosActivity.this, R.string.error_label, R.string.server_error_msg);
        }
    };
}
