/*
 * Screen for creating or editing one medication schedule entry. It collects the medication, dose,
 * stock count, a start and end date, up to four daily times, a day interval and a reminder mode,
 * and sends them to the server. onCreate starts in create mode, or in edit mode when a JSON extra
 * is present, in which case it fills the fields from that extra. Dialogs and pickers write into
 * the activity's fields, and guardar validates them before calling ServerClient with
 * registerResponseHandler. A loading overlay is added to root before each request and removed by
 * the response handler. createAlert and removeAlert schedule and cancel AlarmManager broadcasts
 * using request codes derived from the entry ID.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.CustomTimePickerDialog;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.jalvatra.android.controlmed.utils.AlarmReceiver;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgregarMedicamentoActivity extends AppCompatActivity {
    private Activity context;

    private AutoCompleteTextView   medicamentoField;
    private Spinner                dosisSpinner;
    private Spinner                inventarioSpinner;
    /**
     * Date in year-MM-dd form as sent to the server, while desdeLbl shows dd/MM/year. It is null
     * until a date is picked or loaded, and valida rejects null.
     */
    private String                 desde;
    private TextView               desdeLbl;
    /**
     * End date in the same year-MM-dd form as desde, shown in hastaLbl as dd/MM/year. It is null
     * until chosen or loaded.
     */
    private String                 hasta;
    private TextView               hastaLbl;
    private ImageButton            btn_agregar_medicamento;
    private ConstraintLayout       root;

    /**
     * Set only from the JSON extra in edit mode or by picking a search result. While it is null,
     * valida blocks saving.
     */
    private String                       medicamentoId;
    /**
     * Frequency spinner position: 0 is every day, 1 is every other day, and position n from 2 on
     * means every n+1 days.
     */
    private int                          frecuencia;
    /**
     * Four time slots as HHmm strings, for example "1405". Unset slots stay null and are sent that
     * way. valida requires slot 0.
     */
    private String []                    hora;
    /**
     * Display text for each slot, such as "02:05 p.m". It starts as empty strings so the frequency
     * dialog labels show blank.
     */
    private String []                    horaLbl;
    /**
     * Reminder mode: 0 until chosen, then 1 or 2 from the reminder dialog.
     */
    private int                          recordatorio;
    private boolean                      isCreate;
    private String                       pastilleroId;
    /**
     * Spinner position, which equals the dose because the items read "0" to "50". A value of 0
     * fails validation.
     */
    private int                          dosis;
    /**
     * Spinner position, which equals the count because the items read "0" to "200".
     */
    private int                          inventario;

    /**
     * Overlay returned by UiUtils.showLoadingDataDialog. The response handlers remove it from
     * root.
     */
    private RelativeLayout               loading;

    /**
     * Parallel to medIds: index i of both lists describes the same search result.
     */
    private ArrayList<String>    meds;
    private ArrayList<Integer>   medIds;

    private int[] dias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_medicamento);

        try {
            // getSupportActionBar returns null when the theme has no action bar. The catch turns
            // that case into a no-op.
            getSupportActionBar().hide();
        }catch (NullPointerException e){

        }

        // Returning false lets the touch continue to the child views after the keyboard is hidden.
        // If nothing has focus, getCurrentFocus is null and the exception is caught.
        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try { // cerrar teclado en caso de estar abierto
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        context = this;
        root = findViewById(R.id.contentLayout);

        medicamentoField = findViewById(R.id.field_medicamento);
        dosisSpinner = findViewById(R.id.spinner_dosis);
        inventarioSpinner = findViewById(R.id.spinner_inventario);
        desdeLbl = findViewById(R.id.lbl_fechaInicio);
        hastaLbl = findViewById(R.id.lbl_fechaFinal);
        btn_agregar_medicamento = findViewById(R.id.btn_agregar_medicamento);

        recordatorio = 0;
        dias = new int[8];
        horaLbl = new String[4]; horaLbl[0] = horaLbl[1] = horaLbl[2] = horaLbl[3] = "";
        // Left null so valida can tell that no first time has been set.
        hora = new String[4];

        meds = new ArrayList<>();
        medIds = new ArrayList<>();

        // The adapters are installed before the JSON prefill so that setSelection has items to
        // select. Passing false to setSelection skips the animation.
        setDosisSpinner();
        setInventarioSpinner();

        if (getIntent().hasExtra("JSON")) {
            try {
                JSONObject json = new JSONObject(getIntent().getStringExtra("JSON"));

                isCreate = false;
                pastilleroId = json.getString("ID");
                medicamentoId = json.getString("MEDICAMENTOID");

                medicamentoField.setText(json.getString("NOMBRE"));
                dosis = json.getInt("DOSIS");
                dosisSpinner.setSelection(dosis, false);
                inventario = json.getInt("INVENTARIO");
                inventarioSpinner.setSelection(inventario, false);
                desde = json.getString("DESDE_F");
                desdeLbl.setText(json.getString("DESDE"));
                hasta = json.getString("HASTA_F");
                hastaLbl.setText(json.getString("HASTA"));
                frecuencia = json.getInt("FRECUENCIA");
                recordatorio = json.getInt("RECORDATORIO");

                // HORA values are HHmm integers: 1405 splits into hour 14 and minute 5. A value of
                // 0 marks an empty slot.
                int hora1 = json.getInt("HORA1");
                int hora2 = json.getInt("HORA2");
                int hora3 = json.getInt("HORA3");
                int hora4 = json.getInt("HORA4");

                // Each non-zero slot is formatted into hora and horaLbl. horas ends as the index
                // of the last non-zero slot plus one, so with slots 1 and 3 set it is 3.
                if(hora1 > 0){
                    formatHora2(hora1 / 100, hora1 % 100, 0, horaLbl, hora);
                    horas=1;
                }

                if(hora2 > 0){
                    formatHora2(hora2 / 100, hora2 % 100, 1, horaLbl, hora);
                    horas=2;
                }

                if(hora3 > 0){
                    formatHora2(hora3 / 100, hora3 % 100, 2, horaLbl, hora);
                    horas=3;
                }

                if(hora4 > 0){
                    formatHora2(hora4 / 100, hora4 % 100, 3, horaLbl, hora);
                    horas=4;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            isCreate = true;
        }
    }

    public void goBack(View v) {
        this.finish();

    }

    public void guardar(View v) {

        // Disabled first so a second tap cannot send a duplicate request. It is re-enabled when
        // validation fails or the server replies.
        btn_agregar_medicamento.setEnabled(false);

        if (valida()) {
            String nombre = medicamentoField.getText().toString();
            // Both callbacks of registerResponseHandler remove this overlay and re-enable the
            // button.
            loading = UiUtils.showLoadingDataDialog(context, root, "Enviando...");

            UserPreferences userPreferences = new UserPreferences(context);

            if (isCreate) { // Save new Medicamento
                // Create and update take the same arguments, and the user id is passed twice. Only
                // update also receives pastilleroId.
                ServerClient.savePastillero(userPreferences.getUserId(), medicamentoId, nombre, desde, hasta, frecuencia, hora[0], hora[1], hora[2], hora[3], userPreferences.getUserId(), recordatorio, dosis, inventario, registerResponseHandler);
            } else { // Edit Medicamento
                ServerClient.updatePastillero(pastilleroId, userPreferences.getUserId(), medicamentoId, nombre, desde, hasta, frecuencia, hora[0], hora[1], hora[2], hora[3], userPreferences.getUserId(), recordatorio, dosis, inventario, registerResponseHandler);
            }
        }else{
            btn_agregar_medicamento.setEnabled(true);
        }
    }

    /**
     * Number of visible time rows in the frequency dialog, from 1 to 4. It persists between dialog
     * openings and only changes on that dialog's Guardar.
     */
    int horas = 1;
    /**
     * Opens a non-cancelable dialog with the frequency spinner and up to four time rows. Edits go
     * into local copies and reach the activity's fields only when Guardar is tapped.
     */
    public void configFrecuencia(View v){

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_frecuencia);
        dialog.setTitle("");
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        dialog.show();

        // One-element arrays let the anonymous listeners below update these locals.
        final int[] frecuenciaVal = {0};

        Spinner frecuenciaSpinner = dialog.findViewById(R.id.spinner_frecuencia);
        // Thirty options. Index i from 2 reads "Cada i+1 días", so index 29 means every 30 days.
        String [] frecuencias = new String[30];

        // Opciones de frecuencia
        frecuencias[0] = "Todos los días";
        frecuencias[1] = "Día por medio";
        for(int i=2; i < 30; i++){
            frecuencias[i] = "Cada " + String.format("%d", i+1) + " días";
        }

        ArrayAdapter<String> freAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, frecuencias);
        frecuenciaSpinner.setAdapter(freAdapter);
        frecuenciaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try { // cerrar teclado en caso de estar abierto
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                frecuenciaVal[0]=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the saved frequency. The selection listener writes the spinner position into
        // frecuenciaVal, which Guardar later copies.
        frecuenciaSpinner.setSelection(frecuencia);

        final int[] dialoghoras = {horas};
        final LinearLayout [] frecuenciasLayout = {dialog.findViewById(R.id.frecuencia1),
                dialog.findViewById(R.id.frecuencia2),
                dialog.findViewById(R.id.frecuencia3),
                dialog.findViewById(R.id.frecuencia4)};

        final TextView [] lblHora = {dialog.findViewById(R.id.lbl_hora1),
                dialog.findViewById(R.id.lbl_hora2),
                dialog.findViewById(R.id.lbl_hora3),
                dialog.findViewById(R.id.lbl_hora4)};

        // dialogHora is a copy of hora, so a time picked here reaches hora only on Guardar, as
        // horas, horaLbl and frecuencia do.
        final String [] dialogHora = hora.clone();
        // Only the first horas rows are made visible and filled from horaLbl. The other rows keep
        // the visibility set in the layout.
        for(int i=0; i<horas; i++){
            frecuenciasLayout[i].setVisibility(View.VISIBLE);
            lblHora[i].setText(horaLbl[i]);
        }

        ImageButton btn_hora1 = dialog.findViewById(R.id.btn_hora1);
        btn_hora1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selecthora writes the chosen time into dialogHora and into this row's label.
                selecthora(0, lblHora[0], dialogHora);
            }
        });
        ImageButton btn_hora2 = dialog.findViewById(R.id.btn_hora2);
        btn_hora2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selecthora(1, lblHora[1], dialogHora);
            }
        });
        ImageButton btn_hora3 = dialog.findViewById(R.id.btn_hora3);
        btn_hora3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selecthora(2, lblHora[2], dialogHora);
            }
        });
        ImageButton btn_hora4 = dialog.findViewById(R.id.btn_hora4);
        btn_hora4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selecthora(3, lblHora[3], dialogHora);
            }
        });

        final Button btn_addHora = dialog.findViewById(R.id.btn_addHora);
        // With all four rows already shown there is no row left to add.
        if(horas == 4)
            btn_addHora.setVisibility(View.GONE);

        btn_addHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialoghoras[0] is both the visible count and the index of the next row to
                // reveal. Starting from 1, a tap shows row 1 and the count becomes 2. Once the
                // count reaches 4 the button is hidden, so the index never passes 3.
                frecuenciasLayout[dialoghoras[0]].setVisibility(View.VISIBLE);
                dialoghoras[0]++;

                if(dialoghoras[0] > 3)
                    btn_addHora.setVisibility(View.GONE);
            }
        });


        // Cancel dismisses without copying back, so frecuencia, hora, horaLbl and horas keep their
        // earlier values.
        Button btn_cancelar = dialog.findViewById(R.id.btn_cancelar);
        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageButton btn_guardar = dialog.findViewById(R.id.btn_guardar);
        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frecuencia = frecuenciaVal[0];
                // hora now refers to the dialog's array, and the next opening clones it again.
                hora = dialogHora;
                horaLbl[0] = lblHora[0].getText().toString();
                horaLbl[1] = lblHora[1].getText().toString();
                horaLbl[2] = lblHora[2].getText().toString();
                horaLbl[3] = lblHora[3].getText().toString();
                horas = dialoghoras[0];

                dialog.dismiss();
            }
        });

    }

    /**
     * Non-cancelable dialog with two mutually exclusive options. The choice is held in
     * dialogRecordatorio until Guardar copies it into recordatorio.
     */
    public void configRecordatorio(View v){

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_recordatorio);
        dialog.setTitle("");
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        dialog.show();

        final int[] dialogRecordatorio = {recordatorio};

        final ImageButton recordatorioR = dialog.findViewById(R.id.btn_check_r);
        final ImageButton recordatorioRR = dialog.findViewById(R.id.btn_check_rr);

        // Only 1 or 2 lights a bullet. With 0, both images stay as the layout defines them.
        if(dialogRecordatorio[0] == 1){
            recordatorioR.setImageResource(R.drawable.bullet_on);
        }else if(dialogRecordatorio[0] == 2){
            recordatorioRR.setImageResource(R.drawable.bullet_on);
        }

        recordatorioR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting one option turns the other bullet off, so exactly one shows as on
                // after any tap.
                dialogRecordatorio[0] = 1;
                recordatorioRR.setImageResource(R.drawable.bullet_off);
                recordatorioR.setImageResource(R.drawable.bullet_on);
            }
        });

        recordatorioRR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRecordatorio[0] = 2;
                recordatorioR.setImageResource(R.drawable.bullet_off);
                recordatorioRR.setImageResource(R.drawable.bullet_on);
            }
        });

        // Closes without touching recordatorio.
        Button btn_cancelar = dialog.findViewById(R.id.btn_cancelar);
        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageButton btn_guardar = dialog.findViewById(R.id.btn_guardar);
        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordatorio=dialogRecordatorio[0];
                dialog.dismiss();
            }
        });
    }


    /**
     * Shows a time picker that starts at the current hour, with the minute set to the current
     * minute plus 15 as rounded by CustomTimePickerDialog.getRoundedMinute. On confirmation,
     * formatHora stores the time in the given array at pos and updates label.
     */
    private void selecthora(final int pos, final TextView label, final String[] hora) {
        try { // cerrar teclado en caso de estar abierto
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new CustomTimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {
                formatHora(hourOfDay, minute, pos, label, hora);
            }
        }, mHour, CustomTimePickerDialog.getRoundedMinute(mMinute + 15), false);
        timePickerDialog.show();
    }


    /**
     * Builds two forms of the time. The stored one is 24-hour HHmm; the label is 12-hour hh:mm
     * with a.m or p.m. For 14:05, hora[pos] is "1405" and the label is "02:05 p.m". For 12:30, the
     * hour is kept at 12, giving "1230" and "12:30 p.m".
     */
    private void formatHora(int hourOfDay, int minute, int pos, TextView label, String [] hora) {
        String meridiano = "";
        // Hours 12 to 23 get p.m, and 0 to 11 get a.m.
        if (hourOfDay > 11) {
            meridiano = " p.m";
        } else {
            meridiano = " a.m";
        }

        String format = "";
        if (hourOfDay > 9) {
            format = String.valueOf(hourOfDay);
        } else {
            format = "0" + hourOfDay;
        }

        // The stored hour was captured in format above, so reducing to 12-hour here only affects
        // the label.
        if (hourOfDay != 12)
            hourOfDay %= 12;

        String formatMinute = "";
        if (minute > 9) {
            formatMinute = String.valueOf(minute);
        } else {
            formatMinute = "0" + minute;
        }

        String format_main = "";
        if (hourOfDay > 9) {
            format_main = String.valueOf(hourOfDay);
        } else {
            format_main = "0" + hourOfDay;
        }

        hora[pos] = format + formatMinute;

        label.setText(format_main + ":" + formatMinute + meridiano);
    }

    /**
     * Same formatting as formatHora, but the label text goes into label[pos] instead of a
     * TextView. onCreate uses it before any dialog exists, and configFrecuencia later copies
     * horaLbl into the dialog labels.
     */
    private void formatHora2(int hourOfDay, int minute, int pos, String [] label, String [] hora) {
        String meridiano = "";
        if (hourOfDay > 11) {
            meridiano = " p.m";
        } else {
            meridiano = " a.m";
        }

        String format = "";
        if (hourOfDay > 9) {
            format = String.valueOf(hourOfDay);
        } else {
            format = "0" + hourOfDay;
        }

        if (hourOfDay != 12)
            hourOfDay %= 12;

        String formatMinute = "";
        if (minute > 9) {
            formatMinute = String.valueOf(minute);
        } else {
            formatMinute = "0" + minute;
        }

        String format_main = "";
        if (hourOfDay > 9) {
            format_main = String.valueOf(hourOfDay);
        } else {
            format_main = "0" + hourOfDay;
        }

        hora[pos] = format + formatMinute;

        label[pos] = format_main + ":" + formatMinute + meridiano;
    }

    /**
     * Opens a date picker that starts at today and stores the chosen date in desde and desdeLbl.
     */
    public void chooseDesde(View v) {

        try { // cerrar teclado en caso de estar abierto
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int YEAR_NOW, MONTH_NOW, DAY_NOW;
        Calendar calendar = Calendar.getInstance();
        YEAR_NOW = calendar.get(Calendar.YEAR);
        MONTH_NOW = calendar.get(Calendar.MONTH);
        DAY_NOW = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, (new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                String dia = "";
                if (day > 9) {
                    dia = String.valueOf(day);
                } else {
                    dia = "0" + day;
                }

                String mes = "";
                // DatePicker months are zero-based. Index 2 becomes "03", and index 9 or more
                // already has two digits once one is added. With day 5 and month index 2, desde
                // ends in "-03-05" and the label starts with "05/03/".
                if (month >= 9) {
                    mes = String.valueOf(month + 1);
                } else {
                    mes = "0" + (month + 1);
                }

                desde = year +"-"+ mes +"-"+ dia;
                desdeLbl.setText(dia + "/" + (mes) + "/" + year);
            }
        }), YEAR_NOW, MONTH_NOW, DAY_NOW);
        // Moving the minimum one second into the past keeps today selectable while earlier days
        // are blocked.
        picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        picker.show();

    }

    /**
     * Sends the typed text, even if empty, to the server search. searchResponse fills the dropdown
     * with the results.
     */
    public void buscarMedicamento(View v){
        String nombre = medicamentoField.getText().toString();
        loading = UiUtils.showLoadingDataDialog(context, root, "Buscando...");

        UserPreferences userPreferences = new UserPreferences(context);
        ServerClient.buscarMedicamento(nombre, userPreferences.getUserId(), searchResponse);
    }

    /**
     * Mirrors chooseDesde but writes hasta and hastaLbl. No check orders hasta after desde; valida
     * only rejects equal dates.
     */
    public void chooseHasta(View v) {
        try { // cerrar teclado en caso de estar abierto
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int YEAR_NOW, MONTH_NOW, DAY_NOW;
        Calendar calendar = Calendar.getInstance();
        YEAR_NOW = calendar.get(Calendar.YEAR);
        MONTH_NOW = calendar.get(Calendar.MONTH);
        DAY_NOW = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, (new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                String dia = "";
                if (day > 9) {
                    dia = String.valueOf(day);
                } else {
                    dia = "0" + day;
                }

                String mes = "";
                if (month >= 9) {
                    mes = String.valueOf(month + 1);
                } else {
                    mes = "0" + (month + 1);
                }

                hasta = year +"-"+ mes +"-"+ dia;
                hastaLbl.setText(dia + "/" + (mes) + "/" + year);
            }
        }), YEAR_NOW, MONTH_NOW, DAY_NOW);
        picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        picker.show();
    }

    /**
     * Search reply: removes the overlay, then parses a JSON object with a RESULTS array. Any parse
     * error shows the generic server error alert.
     */
    AsyncHttpResponseHandler searchResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Removed first so the overlay goes away on every path, including the early return.
            root.removeView(loading);

            // When ServerClient.validateResponse returns false, the handler stops without further
            // parsing.
            if (!ServerClient.validateResponse(context, responseBody))
                return;

            try {
                String responseText = new String(responseBody, "UTF-8");
                // Html.fromHtml decodes HTML entities in the body before the text is parsed as
                // JSON.
                JSONObject response = new JSONObject(Html.fromHtml(responseText).toString());
                handleSearchResults(response);
            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            root.removeView(loading);

            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    /**
     * Save and update reply. Both callbacks remove the overlay and re-enable the save button,
     * undoing what guardar set.
     */
    AsyncHttpResponseHandler registerResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            btn_agregar_medicamento.setEnabled(true);

            if (!ServerClient.validateResponse(context, responseBody))
                return;

            try {
                String responseText = new String(responseBody, "UTF-8");
                JSONObject response = new JSONObject(Html.fromHtml(responseText).toString());
                // A reply without RESULT shows nothing and leaves the screen open. With RESULT,
                // closing the info dialog finishes the activity.
                if (response.has("RESULT")) {
                    UiUtils.showInfoDialog(context, "ACTUALIZADO",
                            response.getString("RESULT"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    finish();
                                }
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            root.removeView(loading);
            btn_agregar_medicamento.setEnabled(true);

            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    /**
     * Fills the dose spinner with "0" to "50". The listener stores the position as dosis.
     */
    private void setDosisSpinner() {
        String [] dosis = new String[51];

        for(int i=0; i<51; i++) {
            dosis[i] = String.format("%d", i);
        }

        ArrayAdapter<String> dosisAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, dosis);
        dosisSpinner.setAdapter(dosisAdapter);
        dosisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try { // cerrar teclado en caso de estar abierto
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AgregarMedicamentoActivity.this.dosis=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fills the stock spinner with "0" to "200". The listener stores the position as inventario.
     */
    private void setInventarioSpinner() {
        String [] inventario = new String[201];

        for(int i=0; i<201; i++) {
            inventario[i] = String.format("%d", i);
        }

        ArrayAdapter<String> inventarioAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, inventario);
        inventarioSpinner.setAdapter(inventarioAdapter);
        inventarioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try { // cerrar teclado en caso de estar abierto
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AgregarMedicamentoActivity.this.inventario=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Clears both lists first so their indexes match only the new results. On an empty result the
     * lists stay empty, and the field keeps its previous adapter and listener.
     */
    private void handleSearchResults(JSONObject response) throws JSONException {
        medIds.clear();
        meds.clear();
        JSONArray resultado = response.getJSONArray("RESULTS");

        if(resultado.length() == 0) {
            UiUtils.showInfoDialog(context, "Busqueda", "Lo sentimos, se encontro ningun medicamento con ese nombre, puedes dejar el nombre completo y lo agregaremos a nuestra base de datos.");
            return;
        }

        for(int i = 0; i < resultado.length(); i++) {
            JSONObject json = resultado.getJSONObject(i);
            meds.add(json.getString("NOMBRE"));
            medIds.add(json.getInt("ID"));
        }

        // Attaches the names as the field's suggestions and opens the dropdown right away.
        ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, meds);
        medicamentoField.setAdapter(arrayAdapter);
        medicamentoField.showDropDown();
        medicamentoField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try { // cerrar teclado en caso de estar abierto
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dropdown shows the filtered names, so the picked name is looked up in meds
                // to find its index into medIds.
                medicamentoId = String.valueOf(medIds.get(meds.indexOf(medicamentoField.getAdapter().getItem(position))));
            }
        });
    }

    /**
     * Requires a picked medication, both dates, the first time slot and a dose above zero. It also
     * rejects equal start and end strings. Each failure shows an alert and returns false.
     */
    private boolean valida() {

        if(medicamentoId == null || desde == null || hasta==null|| hora[0]==null || dosis==0) {
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos para poder continuar.");
            return false;
        }

        // Both strings come from the same year-MM-dd formatting, so equal strings mean the same
        // day.
        if (desde.equals(hasta)) {
            UiUtils.showErrorAlert(context, "Alerta", "Las fechas de desde y hasta no deben ser las mismas");
            return false;
        }

        return true;
    }

    /**
     * Schedules two broadcasts to AlarmReceiver for one dose: a pre-alert and the alert itself. It
     * reads ID, RECORDATORIO, MEDICAMENTO, DOSIS, HORA and FECHA from object. dateFormat must
     * match FECHA.
     */
    private void createAlert(JSONObject object, AlarmManager alarmManager, SimpleDateFormat dateFormat) throws JSONException {
        // request code base: ID * 10 + 1
        int id = (object.getInt("ID") * 10)+1;

        //put recordatorio
        int recordatorio = object.getInt("RECORDATORIO");

        //create receiver intent
        Intent myIntentPreAlert = new Intent(context, AlarmReceiver.class); // receiver
        // Both broadcasts carry this same message. UiUtils.militaryToTime renders the HHmm HORA
        // value.
        myIntentPreAlert.putExtra("MSG", String.format("Hora de tomar %s %s%s a las %s", object.getString("MEDICAMENTO"), object.getString("DOSIS"), " Uds", UiUtils.militaryToTime(object.getInt("HORA"))));

        //get date time
        Date dateAndTime = null;
        Calendar calendar = Calendar.getInstance();
        try {
            // If parsing throws, the calendar keeps whatever it held at that point, starting from
            // the current moment.
            dateAndTime = dateFormat.parse(object.getString("FECHA"));
            calendar.setTime(dateAndTime);

            // HHmm again: 930 sets hour 9 and minute 30.
            int hora = object.getInt("HORA");
            calendar.set(Calendar.HOUR_OF_DAY, hora / 100);
            calendar.set(Calendar.MINUTE, hora % 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is the alert time; the pre-alert below is computed relative to it.
        long dateInMillis = calendar.getTimeInMillis();

        // schedule preAlert
        alarmManager.set(AlarmManager.RTC_WAKEUP, dateInMillis - (5 * 60 * 1000), PendingIntent.getBroadcast(context, id+2, myIntentPreAlert, PendingIntent.FLAG_UPDATE_CURRENT));

        // schedule alert
        if(recordatorio == 2) {
            // Mode 2 repeats the alert every 600000 ms, or ten minutes, until cancelled. Any other
            // mode fires it once.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, dateInMillis, 10 * 60 * 1000, PendingIntent.getBroadcast(context, id, myIntentPreAlert, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateInMillis, PendingIntent.getBroadcast(context, id, myIntentPreAlert, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Rebuilds the same two request codes as createAlert and cancels both. PendingIntent matching
     * ignores extras, so an intent without MSG still matches the ones createAlert scheduled.
     */
    private void removeAlert(JSONObject object, AlarmManager alarmManager) throws JSONException {
        // request code base: ID * 10 + 1
        int id = (object.getInt("ID") * 10)+1;

        //create receiver intent
        Intent myIntentPreAlert = new Intent(context, AlarmReceiver.class); // receiver

        // cancel alert
        alarmManager.cancel(PendingIntent.getBroadcast(context, id, myIntentPreAlert, PendingIntent.FLAG_UPDATE_CURRENT));

        // cancel preAlert
        alarmManager.cancel(PendingIntent.getBroadcast(context, id+2, myIntentPreAlert, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
