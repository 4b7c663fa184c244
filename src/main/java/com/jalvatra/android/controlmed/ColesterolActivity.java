/*
 * Shows a user's cholesterol history, shares it as a plain-text report, and edits a reminder
 * schedule through a dialog. Each server call follows the same pattern: a loading overlay is added
 * to root, a ServerClient method runs with one of the handler fields, and that handler removes the
 * overlay and checks the reply with ServerClient.validateResponse before parsing it. The date
 * fields desde and hasta are filled by the pickers and read by buscar. The list reply is kept in
 * resultArray so enviarReporte can build its report from it. The reminder dialog keeps its edits
 * in one-element arrays until its save button sends them through saveRecordatorio.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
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

import com.jalvatra.android.controlmed.adapters.ColesterolAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.CustomTimePickerDialog;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.jalvatra.android.controlmed.utils.AlarmReceiver;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen runs in one of two modes. When an "EQUIPO" extra is present, that value replaces the
 * logged-in user id for lookups and is passed on to the list adapter and the add-record screen,
 * and the reminder button is hidden.
 */
public class ColesterolActivity extends AppCompatActivity {

    /**
     * Holds this activity, kept as a field so that anonymous listeners and handlers can pass it as
     * their Context.
     */
    private Activity context;
    private ListView listView;
    private TextView desdeLbl;
    private TextView hastaLbl;
    /**
     * Search bounds in yyyy-MM-dd form. They stay empty strings until a picker sets them, and
     * buscar sends them as they are.
     */
    private String desde = "";
    private String hasta = "";
    UserPreferences prefs;
    /**
     * The last RESULTS array the history handler parsed. enviarReporte reads it, and it is
     * replaced on every successful reply, including an empty one.
     */
    private JSONArray resultArray;
    private ImageButton btnConfigurarRecordatorio;
    /**
     * The reminder dialog currently built. It is a field so that the save handler's info dialog
     * can close it after the server acknowledges the save.
     */
    Dialog dialog;
    /**
     * The overlay from the most recent showLoadingDataDialog call. Every handler's onSuccess and
     * onFailure removes it from root.
     */
    private RelativeLayout loading;
    private ConstraintLayout root;
    /**
     * The value of the "EQUIPO" intent extra, or null when the screen was opened without it.
     */
    String equipo;


    /**
     * Binds the views, applies the "EQUIPO" mode, and loads the history at once with both date
     * bounds still empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colesterol);

        // getSupportActionBar returns null when the theme has no action bar. The catch lets the
        // screen open anyway.
        try{
            getSupportActionBar().hide();
        }catch (NullPointerException e){}
        context = this;
        root = findViewById(R.id.contentLayout);
        prefs = new UserPreferences(context);

        listView = findViewById(R.id.listView);
        desdeLbl = findViewById(R.id.lbl_fechaInicio);
        hastaLbl = findViewById(R.id.lbl_fechaFinal);
        btnConfigurarRecordatorio = findViewById(R.id.btn_recordatorio);
        equipo = getIntent().getStringExtra("EQUIPO");
        if (equipo != null){
            btnConfigurarRecordatorio.setVisibility(View.INVISIBLE);
        }
        buscar(null);
    }

    public void goBack(View view){
        finish();
    }

    /**
     * Reloads the list each time the activity comes back to the front, so a record added in
     * AgregarRegistroColesterolActivity appears without a manual search.
     */
    protected void onRestart(){
        super.onRestart();
        buscar(null);
    }

    /**
     * Opens a date picker at today's date and stores the picked day as the lower search bound. The
     * list does not reload until buscar runs.
     */
    public void chooseDesde(View view){
        try{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }catch(Exception e){
            e.printStackTrace();
        }
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Zero-pads the day. For example, day 5 becomes "05" and day 12 stays
                        // "12".
                        String day = "01";
                        if (dayOfMonth > 9){
                            day = String.valueOf(dayOfMonth);
                        }else{
                            day = "0"+dayOfMonth;
                        }
                        String month = "01";
                        // monthOfYear is zero-based, so index 9 or higher is a two-digit month.
                        // Index 2 becomes "03" and index 10 becomes "11".
                        if (monthOfYear >= 9){
                            month = String.valueOf(monthOfYear+1);
                        }else{
                            month = "0"+(monthOfYear+1);
                        }
                        // The field holds the value in yyyy-MM-dd form for the server, while the
                        // label shows it as dd/MM/yyyy.
                        desde = (year + "-" + month + "-" + day);
                        desdeLbl.setText(day+"/"+month+"/"+year);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Same flow as chooseDesde, but it fills the upper bound hasta and its label.
     */
    public void chooseHasta(View view){
        try{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }catch(Exception e){
            e.printStackTrace();
        }
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        String day = "01";
                        if (dayOfMonth > 9){
                            day = String.valueOf(dayOfMonth);
                        }else{
                            day = "0"+dayOfMonth;
                        }
                        String month = "01";
                        if (monthOfYear >= 9){
                            month = String.valueOf(monthOfYear+1);
                        }else{
                            month = "0"+(monthOfYear+1);
                        }
                        hasta = (year + "-" + month + "-" + day);
                        hastaLbl.setText(day+"/"+month+"/"+year);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Shares the current results through the system share sheet. It requires a non-empty
     * resultArray. A record missing any of the six keys it reads stops the loop with a
     * JSONException, and then no share sheet opens.
     */
    public void enviarReporte(View view){
        if(resultArray == null || resultArray.length() == 0){
            UiUtils.showErrorAlert(context, "Alerta", "No tienes resultados para enviar.");
            return;
        }
        // One reading a line, as the list shows it.
        try{
            StringBuilder reporte = new StringBuilder("Registros de Colesterol\n");
            for(int i=0; i < resultArray.length(); i++){
                JSONObject json = resultArray.getJSONObject(i);
                reporte.append(json.getString("FECHA")).append(" - ").append(json.getString("HORA"))
                        .append(": Colesterol ").append(json.getInt("COLESTEROL")).append(" ").append(json.getString("TIPOCOLESTEROL"))
                        .append(", Trigliceridos ").append(json.getInt("TRIGLICERIDOS")).append(" ").append(json.getString("TIPOTRIGLICERIDOS"))
                        .append("\n");
            }
            // ACTION_SEND with text/plain plus a chooser lets any app that accepts text, such as
            // mail or chat, receive the report.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "Reporte de Colesterol");
            send.putExtra(Intent.EXTRA_TEXT, reporte.toString());
            startActivity(Intent.createChooser(send, "Enviar reporte"));
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Adds the loading overlay and requests the history for the current bounds. The view parameter
     * lets a layout button call it directly.
     */
    public void buscar(View v){
        loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
        // The "EQUIPO" value takes priority, and the logged-in user id is used only when it is
        // absent.
        ServerClient.getHistoryColesterol(equipo == null ? prefs.getUserId() : equipo, desde, hasta, historyResponseHandler);
    }

    /**
     * Opens the add-record screen and forwards the "EQUIPO" value so the new record belongs to the
     * same subject the list shows.
     */
    public void ingresarRegistro(View view){
        Intent i = new Intent(context, AgregarRegistroColesterolActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (equipo != null){
            i.putExtra("EQUIPO",equipo);
        }
        this.startActivity(i);
    }

    /**
     * Parses the history reply into the list adapter. Any parse error is only printed, so the list
     * keeps its previous adapter.
     */
    AsyncHttpResponseHandler historyResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            // validateResponse returns false for a rejected reply. The handler stops there, and
            // the overlay is already gone.
            if(!ServerClient.validateResponse(context, responseBody)){
                return;
            }
            try{
                String resultJson = new String(responseBody, "UTF-8");
                JSONObject jsonObject = new JSONObject(resultJson);
                JSONArray array = jsonObject.getJSONArray("RESULTS");
                // Stored before the length check, so an empty result also clears what
                // enviarReporte would send.
                resultArray = array;
                // The records are copied into a plain array because the data constructor of
                // ColesterolAdapter takes JSONObject[]. With no records, the adapter is built with
                // only the context.
                if(array.length() > 0){
                    JSONObject[] lista = new JSONObject[array.length()];
                    for(int i=0; i < array.length(); i++){
                        lista[i] = array.getJSONObject(i);
                    }
                    ColesterolAdapter adapter = new ColesterolAdapter(context, lista, equipo);
                    listView.setAdapter(adapter);
                }else{
                    ColesterolAdapter adapter = new ColesterolAdapter(context);
                    listView.setAdapter(adapter);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };
    /**
     * Fetches the "COLESTEROL" reminder settings for the logged-in user. Integer.parseInt expects
     * a numeric user id and throws NumberFormatException otherwise.
     */
    public void configRecordatorio(View v){
        loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
        ServerClient.getRecordatorio("COLESTEROL", Integer.parseInt(prefs.getUserId()), recordatorioHandler);
    }

    /**
     * Builds the reminder dialog from the first entry of RESULTS. The dialog is filled with the
     * saved dates, times and mode and wired so its buttons edit local state until save.
     */
    AsyncHttpResponseHandler recordatorioHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            if(!ServerClient.validateResponse(context, responseBody)){
                return;
            }
            try{
                String resultJson = new String(responseBody, "UTF-8");
                JSONObject jobj = new JSONObject(resultJson);
                JSONArray jarr = jobj.getJSONArray("RESULTS");
                // Only the first reminder record is used. An empty RESULTS throws here and the
                // dialog is never shown.
                final JSONObject rObj =jarr.getJSONObject(0);

                dialog =  new Dialog(context);
                dialog.setContentView(R.layout.dialog_recordatorio2);
                dialog.setTitle("");

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dialog is not cancelable, so it closes only through the cancel button or
                // after a successful save is acknowledged. It is shown once every part is set up,
                // so a reply that fails to parse leaves no dialog without its cancel button.
                dialog.setCancelable(false);

                final String tipo = rObj.getString("TIPO");
                // One-element arrays serve as mutable holders. The anonymous listeners below can
                // only capture effectively final locals, but they can still write element 0.
                final String [] recordatorio = {rObj.getString("RECORDATORIO")};
                final String [] desdeStr = {rObj.getString("DESDE")};
                final String [] hastaStr = {rObj.getString("HASTA")};
                final String [] hora1 = {rObj.getString("HORA1")};
                final String [] hora2 = {rObj.getString("HORA2")};

                ImageButton btnFDesde = dialog.findViewById(R.id.btn_desde);
                ImageButton btnFHasta = dialog.findViewById(R.id.btn_hasta);
                ImageButton btnHora1 = dialog.findViewById(R.id.btn_hora1);
                ImageButton btnHora2 = dialog.findViewById(R.id.btn_hora2);
                final ImageButton btnAddHora2 = dialog.findViewById(R.id.btn_segunda_hora);
                final LinearLayout llHora2 = dialog.findViewById(R.id.segunda_hora);
                TextView text = dialog.findViewById(R.id.texto_informativo);
                text.setText("Codimed le ayudará a mantener al\nd\u00EDa la toma de su Colesterol");

                final TextView lblfdesde = dialog.findViewById(R.id.lbl_fechaInicio);
                lblfdesde.setText(desdeStr[0]);
                final TextView lblfhasta = dialog.findViewById(R.id.lbl_fechaFinal);
                lblfhasta.setText(hastaStr[0]);
                final TextView lblh1 = dialog.findViewById(R.id.lbl_hora1);
                // Times are stored as an integer string of hours times 100 plus minutes. "1405"
                // divides into 14 and 5 and displays as "02:05 p.m". An empty string leaves the
                // label as the layout sets it.
                if(!hora1[0].equals("")){
                    lblh1.setText(formatHora2(Integer.parseInt(hora1[0])/100, Integer.parseInt(hora1[0])%100));
                }
                final TextView lblh2 = dialog.findViewById(R.id.lbl_hora2);
                if(!hora2[0].equals("")){
                    lblh2.setText(formatHora2(Integer.parseInt(hora2[0])/100, Integer.parseInt(hora2[0])%100));
                }
                final ImageButton recordatorioR = dialog.findViewById(R.id.btn_check_r);
                final ImageButton recordatorioRR = dialog.findViewById(R.id.btn_check_rr);
                // "1" and "2" select one of two radio-like image buttons. Any other value leaves
                // both in their layout state. In createAlert, a value of 2 means a repeating
                // alarm.
                if(recordatorio[0].equals("1")){
                    recordatorioR.setImageResource(R.drawable.bullet_on);
                }else if(recordatorio[0].equals("2")){
                    recordatorioRR.setImageResource(R.drawable.bullet_on);
                }
                // Picks the reminder start date into desdeStr[0] and its label. The owning dialog
                // is not touched until save.
                btnFDesde.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        final Calendar c = Calendar.getInstance();
                        int mYear = c.get(Calendar.YEAR);
                        int mMonth = c.get(Calendar.MONTH);
                        int mDay = c.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int dayOfMonth) {
                                        String day = "01";
                                        if (dayOfMonth > 9){
                                            day = String.valueOf(dayOfMonth);
                                        }else{
                                            day = "0"+dayOfMonth;
                                        }
                                        String month = "01";
                                        if (monthOfYear >= 9){
                                            month = String.valueOf(monthOfYear+1);
                                        }else{
                                            month = "0"+(monthOfYear+1);
                                        }
                                        desdeStr[0] = (year + "-" + month + "-" + day);
                                        lblfdesde.setText(day+"/"+month+"/"+year);
                                    }
                                }, mYear, mMonth, mDay);
                        // Setting the minimum date to the current time limits the choice to today
                        // onward, so a reminder range cannot start in the past.
                        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                        datePickerDialog.show();

                    }
                });
                // Same as the start picker, but it writes hastaStr[0] and has the same lower
                // limit.
                btnFHasta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        final Calendar c = Calendar.getInstance();
                        int mYear = c.get(Calendar.YEAR);
                        int mMonth = c.get(Calendar.MONTH);
                        int mDay = c.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int dayOfMonth) {
                                        String day = "01";
                                        if (dayOfMonth > 9){
                                            day = String.valueOf(dayOfMonth);
                                        }else{
                                            day = "0"+dayOfMonth;
                                        }
                                        String month = "01";
                                        if (monthOfYear >= 9){
                                            month = String.valueOf(monthOfYear+1);
                                        }else{
                                            month = "0"+(monthOfYear+1);
                                        }
                                        hastaStr[0] = (year + "-" + month + "-" + day);
                                        lblfhasta.setText(day+"/"+month+"/"+year);
                                    }
                                }, mYear, mMonth, mDay);
                        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                        datePickerDialog.show();
                    }
                });
                // Both time buttons share selecthora. They pass their own label and holder so the
                // picked time goes to the matching slot.
                btnHora1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selecthora(lblh1, hora1);
                    }
                });
                btnHora2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selecthora(lblh2, hora2);
                    }
                });
                // Choosing one mode turns the other bullet off, so at most one appears selected.
                // The holder records the choice for save.
                recordatorioR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recordatorio[0] ="1";
                        recordatorioRR.setImageResource(R.drawable.bullet_off);
                        recordatorioR.setImageResource(R.drawable.bullet_on);
                    }
                });
                recordatorioRR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recordatorio[0] = "2";
                        recordatorioR.setImageResource(R.drawable.bullet_off);
                        recordatorioRR.setImageResource(R.drawable.bullet_on);
                    }
                });
                // Both "" and "0" in hora2 mean no second time. With any other value, the second
                // row opens already expanded and the add button is hidden.
                if(!hora2[0].equals("") && !hora2[0].equals("0")){
                    llHora2.setVisibility(View.VISIBLE);
                    btnAddHora2.setVisibility(View.GONE);
                }
                // Reveals the second time row only once. The button hides itself, and nothing in
                // the dialog collapses the row again.
                btnAddHora2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        llHora2.setVisibility(View.VISIBLE);
                        btnAddHora2.setVisibility(View.GONE);
                    }
                });

                Button btnCancelarDialog = dialog.findViewById(R.id.btn_cancelar);
                btnCancelarDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Validates the fields in order and only then sends the save. The dialog stays
                // open during the request and is closed by the success handler.
                ImageButton btnGuardarDialog = dialog.findViewById(R.id.btn_guardar);
                btnGuardarDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The start date, end date and first time are required, and a first time
                        // of "0" counts as unset. The second time may stay empty. For example, a
                        // first time of "" shows the fill-all-fields alert.
                        if(desdeStr[0].equals("") || hastaStr[0].equals("") || hora1[0].equals("0") || hora1[0].equals("")){
                            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos para poder continuar.");
                        }
                        else if(desdeStr[0].equals(hastaStr[0])) {
                            UiUtils.showErrorAlert(context, "Alerta", "Las fechas de desde y hasta no deben ser las mismas");
                        }
                        else{
                            // The overlay goes into the activity's root, not the dialog, and
                            // recordatorioSaveHandler removes it.
                            loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
                            ServerClient.saveRecordatorio(tipo, Integer.parseInt(prefs.getUserId()), desdeStr[0], hastaStr[0], hora1[0], hora2[0], recordatorio[0], recordatorioSaveHandler);
                        }

                    }
                });
                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    /**
     * Handles the save reply. Only a reply with a RESULT key triggers the confirmation. A valid
     * reply without it leaves the reminder dialog open with no message.
     */
    AsyncHttpResponseHandler recordatorioSaveHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            if(!ServerClient.validateResponse(context, responseBody)){
                return;
            }
            try{
                String resultJson = new String(responseBody, "UTF-8");
                JSONObject jsonObject = new JSONObject(resultJson);
                // RESULT is shown as the message text, so the wording of the confirmation comes
                // from the server.
                if (jsonObject.has("RESULT")){
                    UiUtils.showInfoDialog(context, "ACTUALIZADO", jsonObject.getString("RESULT"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Qualified with ColesterolActivity.this because the listener's own
                            // parameter named dialog hides the field holding the reminder dialog.
                            ColesterolActivity.this.dialog.dismiss();

                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    /**
     * Hides the keyboard and opens a time picker that starts at the current hour. The chosen time
     * goes through formatHora into the given label and holder.
     */
    private void selecthora(final TextView txtHora, final String[] hora){
        try{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }catch(Exception e){
            e.printStackTrace();
        }
        TimePickerDialog mTimePicker;
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        // The initial minute is the current minute plus 15, passed through getRoundedMinute.
        mTimePicker = new CustomTimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                formatHora(selectedHour, selectedMinute, txtHora, hora);
            }
        }, mHour, CustomTimePickerDialog.getRoundedMinute(mMinute + 15), false);
        mTimePicker.show();
    }

    /**
     * Writes two forms of the same time. The holder gets a 24-hour "HHmm" string for the server,
     * and the label gets a 12-hour text. Hour 0 with minute 7 gives "0007" and "00:07 a.m". Hour
     * 12 gives "12:.. p.m".
     */
    private void formatHora(int selectedHour, int selectedMinute, TextView txtHora, String[] hora){
        String ampm = " a.m";
        if(selectedHour > 11){
            ampm = " p.m";
        }
        // The 24-hour hour string is taken before the modulo, so the stored value keeps 13 to 23
        // while the label shows 1 to 11.
        String hour = selectedHour > 9 ? String.valueOf(selectedHour) : "0"+selectedHour;
        if(selectedHour != 12){
            selectedHour %= 12;
        }
        String minute = selectedMinute > 9 ? String.valueOf(selectedMinute) : "0"+selectedMinute;
        String h = selectedHour > 9 ? String.valueOf(selectedHour) : "0"+selectedHour;
        // Both parts are two digits, so the stored value always has four characters, for example
        // 9:30 becomes "0930". formatHora2 parses that back as 930.
        hora[0] = hour+minute;
        txtHora.setText(h+":"+minute+ampm);

    }

    /**
     * Turns a stored hour and minute into the label text used when the dialog opens. The text
     * matches formatHora's output for the same time, for example 21 and 0 give "09:00 p.m".
     */
    private String formatHora2(int hour, int minute){
        String ampm = " a.m";
        if(hour > 11){
            ampm = " p.m";
        }
        if(hour != 12){
            hour %= 12;
        }
        String m = minute > 9 ? String.valueOf(minute) : "0"+minute;
        String h = hour > 9 ? String.valueOf(hour) : "0"+hour;
        return h+":"+m+ampm;
    }

    /**
     * Schedules two broadcasts to AlarmReceiver for one reminder record: a single alarm five
     * minutes early and a main alarm at FECHA plus HORA. The main alarm repeats every ten minutes
     * when RECORDATORIO is 2.
     */
    private void createAlert(JSONObject jsonObject, AlarmManager am, SimpleDateFormat sdf)throws JSONException{
        int id = jsonObject.getInt("ID");
        int INTER_COL_REC = 10;//Interval in minutes for Colesterol recurrent
        int LEAD_TIME_COL = 5;//Lead time in minutes for Colesterol
        int ALARM_INTENT_COL = 2; //Colesterol Alarm code for intent pending
        int ALARM_INTENT_COL_REC = 2; //Offset of the lead-time alarm code for intent pending
        // The record id times 10 plus 2 gives the main alarm's request code, and adding 2 more
        // gives the lead alarm's code. Id 7 gives codes 72 and 74.
        int alarmId = id*10 + ALARM_INTENT_COL;
        int recordatorio = jsonObject.getInt("RECORDATORIO");

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("MSG", "Hora de tomar su registro de Colesterol");

        Calendar calendar = Calendar.getInstance();

        // HORA uses the same hours times 100 plus minutes form, so 830 sets 08:30. If parsing
        // fails, the calendar keeps the current time and the alarms are set relative to now.
        try{
            Date date = sdf.parse(jsonObject.getString("FECHA"));
            calendar.setTime(date);
            int hora = jsonObject.getInt("HORA");
            calendar.set(Calendar.HOUR_OF_DAY, hora/100);
            calendar.set(Calendar.MINUTE, hora%100);
        }catch (Exception e){
            e.printStackTrace();
        }

        long time = calendar.getTimeInMillis();

        // Define leadtime alarm
        long time_leadtime = time - (LEAD_TIME_COL * 60000);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for an identical request code and intent,
        // so scheduling the same record again replaces its alarm instead of adding one.
        am.set(AlarmManager.RTC_WAKEUP, time_leadtime,
                PendingIntent.getBroadcast(context, alarmId + ALARM_INTENT_COL_REC, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // Only RECORDATORIO 2 repeats. Every other value, including 1, schedules one main alarm.
        if (recordatorio == 2) {
            //insistence repeating every INTER_COL_REC minutes
            am.setRepeating(AlarmManager.RTC_WAKEUP, time,
                    (INTER_COL_REC) * 60000,
                    PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        } else{
            am.set(AlarmManager.RTC_WAKEUP, time,
                    PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }

    }

    /**
     * Cancels both alarms createAlert set for this record id. It rebuilds the same request codes,
     * 10 times the id plus 2 and that plus 2.
     */
    private void removeAlert(JSONObject jsonObject, AlarmManager am)throws JSONException{
        int id = jsonObject.getInt("ID");
        int ALARM_INTENT_COL = 2; //Colesterol Alarm code for intent pending
        int ALARM_INTENT_COL_REC = 2; //Offset of the lead-time alarm code for intent pending

        int alarmId = id*10 + ALARM_INTENT_COL;

        Intent intent = new Intent(context, AlarmReceiver.class);
        // AlarmManager matches alarms by request code and intent filter, and extras are ignored.
        // That is why this intent can cancel alarms even though it has no "MSG" extra.
        am.cancel(PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        am.cancel(PendingIntent.getBroadcast(context, alarmId + ALARM_INTENT_COL_REC, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
