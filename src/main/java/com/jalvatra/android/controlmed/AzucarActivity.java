/*
 * Shows a user's sugar readings fetched from the server for an optional date range, lets the user
 * share them as plain text, opens the screen for adding a reading, and edits the sugar reminder
 * schedule. Every server call goes through ServerClient with one of three AsyncHttpResponseHandler
 * fields: buscar pairs with historyResponseHandler, configRecordatorio with recordatorioHandler,
 * and the reminder dialog's save button with recordatorioSaveHandler. Each call first puts a
 * loading overlay in the loading field, and each handler removes it before doing anything else.
 * The history reply is kept in resultArray so enviarReporte can rebuild the same list as text.
 * When the EQUIPO extra is present, the screen queries that id instead of the stored user id.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.adapters.AzucarAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.CustomTimePickerDialog;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.jalvatra.android.controlmed.utils.AlarmReceiver;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzucarActivity extends AppCompatActivity {

    private ConstraintLayout root;
    private Activity context;
    private ListView listView;
    private TextView desdeLbl;
    private TextView hastaLbl;
    private ImageButton btnConfigurarRecordatorio;
    /**
     * Range limits sent with every history query, as year-month-day strings set by chooseDesde and
     * chooseHasta. They stay empty until a date is picked, and the empty strings are sent as they
     * are.
     */
    private String desde = "";
    private String hasta = "";
    /**
     * Id from the EQUIPO extra. When it is null the stored user id is queried. When it is set, it
     * is passed to the adapter and to the add screen, and the reminder button is hidden.
     */
    String equipo;
    /**
     * Last RESULTS array from a history reply. It is null until the first reply parses, and
     * enviarReporte treats null the same as an empty list.
     */
    private JSONArray resultArray;
    UserPreferences prefs;
    /**
     * Overlay added to root by the latest showLoadingDataDialog call. Each response handler
     * removes this one from root, so it must be set just before the request it covers.
     */
    private RelativeLayout loading;
    /**
     * Reminder editor built in recordatorioHandler. It is held as a field because
     * recordatorioSaveHandler closes it after a successful save.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_azucar);
        // getSupportActionBar returns null when the theme has no action bar; the catch lets the
        // screen open either way.
        try {
            getSupportActionBar().hide();
        } catch(NullPointerException e){}
        context = this;
        root = findViewById(R.id.contentLayout);
        prefs = new UserPreferences(context);
        listView = findViewById(R.id.listView);
        desdeLbl = findViewById(R.id.lbl_fechaInicio);
        hastaLbl = findViewById(R.id.lbl_fechaFinal);
        btnConfigurarRecordatorio = findViewById(R.id.btn_recordatorio);
        equipo = getIntent().getStringExtra("EQUIPO");
        // INVISIBLE rather than GONE keeps the button's space in the layout. The reminder calls
        // below always use the stored user id, not equipo.
        if(equipo!=null) btnConfigurarRecordatorio.setVisibility(View.INVISIBLE);
        // Loads the history at once with empty date limits.
        buscar(null);
    }

    public void goBack(View v){
        this.finish();
    }

    @Override
    protected void onRestart() {
        // onRestart runs when the activity returns from being stopped, for example after the add
        // screen opened by ingresarRegistro closes, so the list is fetched again and picks up
        // changes made there.
        super.onRestart();
        buscar(null);
    }

    public void chooseDesde(View v){
        // getCurrentFocus returns null when no view has focus. The exception that follows is
        // caught, and the picker still opens.
        try{
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch(Exception e){
            e.printStackTrace();
        }
        // The picker opens on today's date.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this,
                DatePickerDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Builds zero-padded parts. monthOfYear is zero-based, so index 8 goes
                        // through the else branch and becomes "09", while index 9 becomes "10".
                        // Day 5 becomes "05".
                        String d;
                        if(dayOfMonth>9){
                            d = String.valueOf(dayOfMonth);
                        } else{
                            d = "0" + dayOfMonth;
                        }
                        String m;
                        if(monthOfYear>=9){
                            m = String.valueOf(monthOfYear+1);
                        } else{
                            m = "0" + (monthOfYear+1);
                        }
                        // Stored as year-month-day for the server and shown as day/month/year.
                        // Nothing is fetched here; the new range is applied only when buscar runs
                        // next.
                        desde = year + "-" + m + "-" + d;
                        desdeLbl.setText(d + "/" + m + "/" + year);
                    }
                }, year, month, day);
        dialog.show();
    }

    public void chooseHasta(View v){
        try{
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch(Exception e){
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this,
                DatePickerDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Same padding as chooseDesde; only the target field and label differ.
                        String d;
                        if(dayOfMonth>9){
                            d = String.valueOf(dayOfMonth);
                        } else{
                            d = "0" + dayOfMonth;
                        }
                        String m;
                        if(monthOfYear>=9){
                            m = String.valueOf(monthOfYear+1);
                        } else{
                            m = "0" + (monthOfYear+1);
                        }
                        hasta = year + "-" + m + "-" + d;
                        hastaLbl.setText(d + "/" + m + "/" + year);
                    }
                }, year, month, day);
        dialog.show();
    }

    public void enviarReporte(View v){
        // resultArray reflects the last successful history reply, so the report matches the list
        // on screen. With no reply yet, or an empty one, an alert is shown instead.
        if(resultArray==null || resultArray.length()==0){
            UiUtils.showErrorAlert(context, "Alerta",
                    "No tienes resultados para enviar.");
            return;
        }
        // One reading a line, as the list shows it.
        try {
            StringBuilder reporte = new StringBuilder("Registros de Azucar\n");
            for(int i=0; i<resultArray.length(); i++){
                JSONObject json = resultArray.getJSONObject(i);
                // getInt throws a JSONException if any AZUCAR value is not an integer. The
                // exception is caught below, and then no share sheet opens.
                reporte.append(json.getString("FECHA")).append(" - ").append(json.getString("HORA"))
                        .append(": ").append(json.getInt("AZUCAR")).append(" mg/dl\n");
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "Reporte de Azucar");
            send.putExtra(Intent.EXTRA_TEXT, reporte.toString());
            // createChooser asks each time which app that accepts plain-text ACTION_SEND should
            // receive the report.
            startActivity(Intent.createChooser(send, "Enviar reporte"));
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    public void buscar(View v){
        // The overlay goes into the loading field before the request so historyResponseHandler can
        // remove it.
        loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
        // desde and hasta are sent as they stand, as empty strings until a date is chosen.
        ServerClient.getHistoryAzucar(equipo==null?prefs.getUserId():equipo, desde, hasta, historyResponseHandler);
    }

    /**
     * Opens the add screen; when it closes, onRestart reloads the list.
     */
    public void ingresarRegistro(View v){
        Intent intent = new Intent(context, AgregarRegistroAzucarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(equipo!=null) intent.putExtra("EQUIPO", equipo);
        startActivity(intent);
    }

    public void configRecordatorio(View v){
        loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
        // The reminder is always read for the stored user id with type AZUCAR, and the reply goes
        // to recordatorioHandler.
        ServerClient.getRecordatorio("AZUCAR", Integer.parseInt(prefs.getUserId()), recordatorioHandler);
    }

    AsyncHttpResponseHandler historyResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The overlay is removed before validation so it does not stay up when
            // validateResponse rejects the body.
            root.removeView(loading);
            // When validateResponse returns false, this handler stops and the list keeps its
            // previous adapter.
            if(!ServerClient.validateResponse(context, responseBody)) return;

            try {
                String backJson = new String(responseBody, "UTF-8");
                JSONObject result = new JSONObject(backJson);
                JSONArray tempArray = result.getJSONArray("RESULTS");
                 // resultArray is replaced even when the array is empty, so enviarReporte then
                 // reports that there is nothing to send.
                 resultArray=tempArray;
                if(tempArray.length()>0){
                    // The adapter takes a plain JSONObject array, so each entry is copied out of
                    // the JSONArray.
                    JSONObject[] resultsArray = new JSONObject[tempArray.length()];
                    for(int i=0; i<tempArray.length(); i++){
                        resultsArray[i] = tempArray.getJSONObject(i);
                    }

                    AzucarAdapter adapter = new AzucarAdapter(context, resultsArray,
                            equipo);
                    listView.setAdapter(adapter);
                } else {
                    // The no-data constructor is used when there are no readings.
                    AzucarAdapter adapter = new AzucarAdapter(context);
                    listView.setAdapter(adapter);
                }
            } catch(Exception e){
                // A parse error is logged, and the list keeps its previous adapter.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // On a network or HTTP failure the overlay is removed and a generic server error alert
            // is shown; the list is unchanged.
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    AsyncHttpResponseHandler recordatorioHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            if(!ServerClient.validateResponse(context, responseBody)) return;

            try {
                String backJson = new String(responseBody, "UTF-8");
                JSONObject result = new JSONObject(backJson);
                JSONArray resultsArray = result.getJSONArray("RESULTS");
                // Only the first reminder in RESULTS is edited.
                JSONObject resultObject = resultsArray.getJSONObject(0);

                dialog = new Dialog(context);
                dialog.setContentView(R.layout.dialog_recordatorio2);
                dialog.setTitle("");
                // The transparent window background leaves only the layout's own shape visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dialog cannot be dismissed with Back. Only Cancelar, or the info dialog
                // after a successful save, closes it. It is kept in a field so
                // recordatorioSaveHandler can reach it. It is shown once every part is set up, so
                // a reply that fails to parse leaves no dialog without its Cancelar.
                dialog.setCancelable(false);

                Log.d("paso", String.valueOf(resultsArray));
                // tipo is read from the reply and sent back unchanged on save.
                String tipo = resultObject.getString("TIPO");
                // Each value sits in a one-element array because the anonymous listeners below can
                // only capture effectively final locals. Writing to index 0 lets them change the
                // value that the save button later reads.
                final String[] recordatorio = {resultObject.getString("RECORDATORIO")};
                final String[] desde = {resultObject.getString("DESDE")};
                final String[] hasta = {resultObject.getString("HASTA")};
                final String[] hora1 = {resultObject.getString("HORA1")};
                final String[] hora2 = {resultObject.getString("HORA2")};

                final ImageButton btnDesde = dialog.findViewById(R.id.btn_desde);
                final ImageButton btnHasta = dialog.findViewById(R.id.btn_hasta);
                final ImageButton btnHora1 = dialog.findViewById(R.id.btn_hora1);
                final ImageButton btnHora2 = dialog.findViewById(R.id.btn_hora2);
                final ImageButton btnSegundaHora = dialog.findViewById(R.id.btn_segunda_hora);
                final LinearLayout segundaHora = dialog.findViewById(R.id.segunda_hora);

                TextView texto_informativo = dialog.findViewById(R.id.texto_informativo);
                texto_informativo.setText("Codimed le ayudará a mantener al\ndía la toma de su Azucar");

                final TextView lblDesde = dialog.findViewById(R.id.lbl_fechaInicio);
                lblDesde.setText(desde[0]);
                final TextView lblHasta = dialog.findViewById(R.id.lbl_fechaFinal);
                lblHasta.setText(hasta[0]);

                final TextView lblHora1 = dialog.findViewById(R.id.lbl_hora1);
                if(!hora1[0].equals("")){
                    // HORA1 holds a 24-hour time as an HHMM number. "1430" gives hour 14 and
                    // minute 30, shown as "02:30 p.m". "0905" parses to 905, which gives hour 9
                    // and minute 5.
                    lblHora1.setText(formatHora2(Integer.parseInt(hora1[0])/100, Integer.parseInt(hora1[0])%100));
                }
                final TextView lblHora2 = dialog.findViewById(R.id.lbl_hora2);
                // An empty HORA2 leaves the label with its layout text.
                if(!hora2[0].equals("")){
                    lblHora2.setText(formatHora2(Integer.parseInt(hora2[0])/100, Integer.parseInt(hora2[0])%100));
                }

                final ImageButton btnRecordatorioR = dialog.findViewById(R.id.btn_check_r);
                final ImageButton btnRecordatorioRR = dialog.findViewById(R.id.btn_check_rr);

                // RECORDATORIO "1" and "2" each light one of the two bullets. Any other value
                // leaves both as the layout draws them, and save then sends that value unchanged.
                if(recordatorio[0].equals("1")){
                    btnRecordatorioR.setImageResource(R.drawable.bullet_on);
                } else if(recordatorio[0].equals("2")){
                    btnRecordatorioRR.setImageResource(R.drawable.bullet_on);
                }

                //---------------------BOTON DESDE----------------------------
                btnDesde.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        Calendar cal = Calendar.getInstance();
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog dialog = new DatePickerDialog(context,
                                DatePickerDialog.THEME_HOLO_LIGHT,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        String d;
                                        if(dayOfMonth>9){
                                            d = String.valueOf(dayOfMonth);
                                        } else{
                                            d = "0" + dayOfMonth;
                                        }
                                        String m;
                                        if(monthOfYear>=9){
                                            m = String.valueOf(monthOfYear+1);
                                        } else{
                                            m = "0" + (monthOfYear+1);
                                        }
                                        // Same zero padding as chooseDesde. The value goes to
                                        // desde[0], which the save button reads, and not to the
                                        // activity's desde field.
                                        desde[0]=year + "-" + m + "-" + d;
                                        lblDesde.setText(d + "/" + m + "/" + year);
                                    }
                                }, year, month, day);
                        // The minimum date is now minus one second, so today stays selectable and
                        // earlier days are blocked.
                        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                        dialog.show();
                    }
                });

                //---------------------BOTON HASTA----------------------------
                btnHasta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        Calendar cal = Calendar.getInstance();
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog dialog = new DatePickerDialog(context,
                                DatePickerDialog.THEME_HOLO_LIGHT,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        String d;
                                        if(dayOfMonth>9){
                                            d = String.valueOf(dayOfMonth);
                                        } else{
                                            d = "0" + dayOfMonth;
                                        }
                                        String m;
                                        if(monthOfYear>=9){
                                            m = String.valueOf(monthOfYear+1);
                                        } else{
                                            m = "0" + (monthOfYear+1);
                                        }
                                        // Written to hasta[0] for the save button; the activity's
                                        // hasta field is untouched.
                                        hasta[0]=year + "-" + m + "-" + d;
                                        lblHasta.setText(d + "/" + m + "/" + year);
                                    }
                                }, year, month, day);
                        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                        dialog.show();
                    }
                });

                //---------------------BOTON HORA1----------------------------
                btnHora1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selecthora writes the picked time into hora1[0] as HHMM and updates the
                        // label.
                        selecthora(lblHora1, hora1);
                    }
                });

                //---------------------BOTON HORA2----------------------------
                btnHora2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selecthora(lblHora2, hora2);
                    }
                });

                //---------------------BOTON recordatorio----------------------------
                btnRecordatorioR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The two buttons act as a radio pair: turning one bullet on turns the
                        // other off.
                        recordatorio[0]="1";
                        btnRecordatorioRR.setImageResource(R.drawable.bullet_off);
                        btnRecordatorioR.setImageResource(R.drawable.bullet_on);
                    }
                });
                btnRecordatorioRR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        recordatorio[0]="2";
                        btnRecordatorioR.setImageResource(R.drawable.bullet_off);
                        btnRecordatorioRR.setImageResource(R.drawable.bullet_on);
                    }
                });

                // A stored second time other than "" or "0" opens the second-time section at once
                // and hides the button that reveals it.
                if(!hora2[0].equals("") && !hora2[0].equals("0")){
                    segundaHora.setVisibility(View.VISIBLE);
                    btnSegundaHora.setVisibility(View.GONE);
                }
                btnSegundaHora.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Revealing the section does not set hora2; it keeps its loaded value
                        // until a time is picked.
                        segundaHora.setVisibility(View.VISIBLE);
                        btnSegundaHora.setVisibility(View.GONE);
                    }
                });

                Button btnCancelar = dialog.findViewById(R.id.btn_cancelar);
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelar closes without saving. The picked values live only in this
                        // dialog's arrays and are dropped.
                        dialog.dismiss();
                    }
                });

                ImageButton btnGuardar = dialog.findViewById(R.id.btn_guardar);
                btnGuardar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Save needs both dates and a first time, and "0" counts as no time. The
                        // second time is optional.
                        if(desde[0].equals("") || hasta[0].equals("") ||
                                hora1[0].equals("0") || hora1[0].equals("")){
                            UiUtils.showErrorAlert(context, "Alerta",
                                    "Debes llenar todos los campos para poder continuar.");
                            return;
                        }

                        // Compares the date strings, so two identical strings are rejected.
                        if(desde[0].equals(hasta[0])){
                            UiUtils.showErrorAlert(context, "Alerta", "Las fechas de desde y hasta no deben ser las mismas");
                            return;
                        }

                        loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
                        // hora2[0] is sent even when the second section was never opened. The
                        // reply goes to recordatorioSaveHandler, which closes this dialog on
                        // success.
                        ServerClient.saveRecordatorio(tipo, Integer.parseInt(prefs.getUserId()),
                                desde[0], hasta[0], hora1[0], hora2[0], recordatorio[0], recordatorioSaveHandler);
                    }
                });
                dialog.show();

            } catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    AsyncHttpResponseHandler recordatorioSaveHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            if(!ServerClient.validateResponse(context, responseBody)) return;

            try {
                String backJson = new String(responseBody, "UTF-8");
                JSONObject result = new JSONObject(backJson);
                // The info dialog is shown only when the reply has RESULT. Without it nothing is
                // shown and the reminder dialog stays open.
                if(result.has("RESULT")){
                    UiUtils.showInfoDialog(context, "ACTUALIZADO", result.getString("RESULT"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The listener's own dialog parameter shadows the field, so
                                    // the qualified name is needed to close the reminder editor.
                                    AzucarActivity.this.dialog.dismiss();
                                }
                            });
                }

            } catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // On failure the reminder editor stays open with its values, so the user can try again
            // or cancel.
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    /**
     * Shows a time picker for one reminder slot and hands the chosen time to formatHora, which
     * fills both the label and hora[0]. The picker starts at the current hour. Its starting minute
     * is CustomTimePickerDialog.getRoundedMinute applied to the current minute plus 15.
     */
    private void selecthora(final TextView txtHora, final String[] hora){
        try{
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch(Exception e){
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        TimePickerDialog timeDialog = new CustomTimePickerDialog(context,
                new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                formatHora(hourOfDay, minute, txtHora, hora);
            }
        }, hour, CustomTimePickerDialog.getRoundedMinute(min+15), false);
        timeDialog.show();
    }

    /**
     * Writes the time twice: hora[0] gets a four-digit 24-hour string for the server, and the
     * label gets 12-hour text. 9:05 gives "0905" and "09:05 a.m". 0:15 gives "0015" and "00:15
     * a.m", since hour 0 stays 0 after % 12. 12:40 gives "1240" and "12:40 p.m".
     */
    private void formatHora(int hour, int min, TextView txtHora, String[] hora){
        // Hours 12 to 23 are p.m.
        String ampm = hour>11?" p.m":" a.m";
        String hora24;
        if(hour>9){
            hora24 = String.valueOf(hour);
        } else{
            hora24 = "0" + hour;
        }
        if(hour!=12) hour = hour%12;
        String minuto;
        if(min>9){
            minuto = String.valueOf(min);
        } else{
            minuto = "0" + min;
        }
        String hora12;
        if(hour>9){
            hora12 = String.valueOf(hour);
        } else{
            hora12 = "0" + hour;
        }
        hora[0] = hora24 + minuto;
        txtHora.setText(hora12 + ":" + minuto + ampm);
    }

    /**
     * Gives the same 12-hour text as formatHora without the 24-hour string, for times loaded from
     * the server. Hour 13 and minute 7 give "01:07 p.m".
     */
    private String formatHora2(int hour, int min){
        String ampm = hour>11?" p.m":" a.m";
        if(hour!=12) hour = hour%12;
        String minuto;
        if(min>9){
            minuto = String.valueOf(min);
        } else{
            minuto = "0" + min;
        }
        String hora12;
        if(hour>9){
            hora12 = String.valueOf(hour);
        } else{
            hora12 = "0" + hour;
        }
        return hora12 + ":" + minuto + ampm;
    }

    /**
     * Schedules two alarms for a reminder record. One fires once, five minutes before FECHA plus
     * HORA. The other fires at that time, repeating every ten minutes when RECORDATORIO is 2 and
     * firing once otherwise. Both broadcast to AlarmReceiver with the MSG text.
     */
    private void createAlert(JSONObject result, AlarmManager alarmManager,
                             SimpleDateFormat dateFormatter) throws JSONException {

        // Request codes come from the record ID: ID 7 gives 72 for the main alarm and 74 for the
        // early one. Distinct codes keep the two PendingIntents apart, since both wrap the same
        // Intent.
        int id = result.getInt("ID") * 10 + 2;
        int recordatorio = result.getInt("RECORDATORIO");
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.putExtra("MSG", "Hora de tomar su registro de Azucar");
        Calendar calAlarm = Calendar.getInstance();
        try{
            // FECHA is parsed with the caller's formatter, and HORA is HHMM, so 1430 sets 14:30.
            // If parsing throws, the calendar keeps the current time.
            calAlarm.setTime(dateFormatter.parse(result.getString("FECHA")));
            int hora = result.getInt("HORA");
            calAlarm.set(Calendar.HOUR_OF_DAY, hora/100);
            calAlarm.set(Calendar.MINUTE, hora%100);
        } catch(Exception e){
            e.printStackTrace();
        }
        long time = calAlarm.getTimeInMillis();
        long interval = 1000 * 60 * 10; //cada 10 minutos
        int timeID = id + 2;
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same code and updates its
        // extras. Setting an alarm with the same PendingIntent replaces the earlier one, so
        // scheduling a record again does not stack alarms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time - (1000 * 60 * 5),
                PendingIntent.getBroadcast(context, timeID, myIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        if (recordatorio==2) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time,
                    interval, PendingIntent.getBroadcast(context, id,
                            myIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time,
                    PendingIntent.getBroadcast(context, id, myIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Cancels both alarms createAlert sets by rebuilding PendingIntents with the same request
     * codes. The Intent lacks the MSG extra, but PendingIntent matching ignores extras, so the
     * cancel still reaches the scheduled alarms.
     */
    private void removeAlert(JSONObject result, AlarmManager alarmManager) throws JSONException{

        int id = result.getInt("ID") * 10 + 2;
        int timeID = id + 2;
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        alarmManager.cancel(PendingIntent.getBroadcast(context, id, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        alarmManager.cancel(PendingIntent.getBroadcast(context, timeID, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
