/*
 * Shows blood pressure readings filtered by an optional date range. The desde and hasta fields
 * start empty and are set only through elegirFecha's date picker; picking a date just stores it
 * and updates its label. buscar sends the current range to the server and is also run from
 * onCreate and onRestart, so the dates picked survive a return from the add screen.
 * historyResponseHandler removes the loading overlay and fills the list, and ingresarRegistro
 * opens the entry screen, forwarding EQUIPO when it is set.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.adapters.PresionAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blood pressure history between two picked dates. With an EQUIPO extra it shows that team
 * owner's readings, and new readings go to that owner.
 */
public class PresionArterialActivity extends AppCompatActivity {

    private Activity context;
    private ConstraintLayout root;
    private RelativeLayout loading;
    private ListView listView;
    private TextView desdeLbl;
    private TextView hastaLbl;
    /**
     * yyyy-MM-dd, empty until a date is picked: no bound.
     */
    private String desde = "";
    private String hasta = "";
    UserPreferences prefs;
    /**
     * Null when the EQUIPO extra is absent; both buscar and ingresarRegistro check it.
     */
    String equipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presion_arterial);

        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }

        context = this;
        root = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);
        desdeLbl = findViewById(R.id.lbl_fechaInicio);
        hastaLbl = findViewById(R.id.lbl_fechaFinal);
        prefs = new UserPreferences(context);
        equipo = getIntent().getStringExtra("EQUIPO");

        // The first load sends both bounds empty, so no date filter is applied.
        buscar(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        buscar(null);
    }

    public void goBack(View v) {
        finish();
    }

    public void chooseDesde(View v) {
        elegirFecha(true);
    }

    public void chooseHasta(View v) {
        elegirFecha(false);
    }

    private void elegirFecha(final boolean esDesde) {
        // The picker always opens on today's date, not on the date chosen earlier.
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, hence month + 1: day 7 of month index 0 gives
                // a fecha ending in "-01-07" and the label "07/01/" followed by the year.
                String fecha = String.format("%d-%02d-%02d", year, month + 1, day);
                String label = String.format("%02d/%02d/%d", day, month + 1, year);
                // The same listener serves both bounds; esDesde, captured at open time, picks
                // which field and label to update.
                if (esDesde) {
                    desde = fecha;
                    desdeLbl.setText(label);
                } else {
                    hasta = fecha;
                    hastaLbl.setText(label);
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void buscar(View v) {
        loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
        // Both bounds are sent even when one is still empty, leaving that side unbounded.
        ServerClient.getHistoryPresion(equipo == null ? prefs.getUserId() : equipo, desde, hasta, historyResponseHandler);
    }

    public void ingresarRegistro(View v) {
        Intent intent = new Intent(context, AgregarRegistroPresionActivity.class);
        // The extra is forwarded so a new reading goes to the owner whose history is shown.
        if (equipo != null) intent.putExtra("EQUIPO", equipo);
        startActivity(intent);
    }

    AsyncHttpResponseHandler historyResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            if (!ServerClient.validateResponse(context, responseBody))
                return;

            try {
                JSONArray array = new JSONObject(new String(responseBody, "UTF-8")).getJSONArray("RESULTS");
                if (array.length() > 0) {
                    JSONObject[] rows = new JSONObject[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        rows[i] = array.getJSONObject(i);
                    }
                    // equipo goes to the adapter together with the rows; the empty-list adapter
                    // receives only the context.
                    listView.setAdapter(new PresionAdapter(context, rows, equipo));
                } else {
                    // An empty result clears rows left over from a previous range.
                    listView.setAdapter(new PresionAdapter(context));
                }
            } catch (Exception e) {
                // A missing RESULTS key or a malformed body is only logged, and the previous list
                // stays.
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
