/*
 * Lets the user record a cholesterol and a triglyceride reading, each with its unit, plus a date
 * and time, and send them to the server. onCreate builds four spinners: two value lists from 0 to
 * 200 and two unit lists that share valuesTiposAnalisis. Their listeners write the matching
 * fields. onCreate also sets fecha and hora to the current moment through formatFecha and
 * formatHora, which the date and time dialogs call again later. guardar runs valida, shows a
 * loading view and passes everything to ServerClient.saveRegistroColesterol. The reply reaches
 * responseHandler, which removes the loading view, shows the result and resets spinners.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import org.json.JSONObject;

public class AgregarRegistroColesterolActivity extends AppCompatActivity {
    /**
     * Offsets between spinner position and value: position p (p ≥ 1) of a value list means its
     * minimum plus p - 1.
     */
    private static final int MIN_COLESTEROL = 0;
    private static final int MIN_CAMPO2 = 0;
    private static final int MIN_TRIGLICERIDOS = 0;

    /**
     * Numeric readings, written only by the spinner listeners; each stays 0 until its listener
     * fires, and valida treats 0 as missing.
     */
    private int colesterol;
    /**
     * Unit text taken from valuesTiposAnalisis by the unit spinner's listener; tipoTrigliceridos
     * below works the same way.
     */
    private String tipoColesterol;
    private int trigliceridos;
    private String tipoTrigliceridos;

    /**
     * hora holds the 24-hour hour followed by two-digit minutes (for example "1407"), which
     * guardar reads back as a number; fecha holds year-month-day with a two-digit month and day.
     */
    private String hora, fecha;

    private Activity context;
    private ConstraintLayout root;

    private Spinner spinnerColesterol, spinnerTipoColesterol,
        spinnerTigliceridos, spinnerTipoTrigliceridos;

    private TextView fechalbl, horalbl;

    /**
     * View returned by UiUtils.showLoadingDataDialog in guardar; both callbacks of responseHandler
     * remove it from root.
     */
    private RelativeLayout loading;

    /**
     * Team id from the "EQUIPO" intent extra; when the extra is absent it is null, and guardar
     * sends the user id in its place.
     */
    String equipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_registro_colesterol);

        // Unit choices shared by both unit spinners. Their listeners index this same array by
        // position, so position 0 is "mg/dl" and position 1 is "mmo/L".
        String[] valuesTiposAnalisis = {"mg/dl", "mmo/L"};

        // getSupportActionBar returns null when the theme has no action bar, and the resulting
        // NullPointerException is swallowed.
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }

        // Touching the layout hides the soft keyboard; returning false leaves the event to be
        // handled by the views as usual.
        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus is null when no view has focus; the exception this throws is
                    // only printed.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        context = this;
        root = findViewById(R.id.contentLayout);

        spinnerColesterol = findViewById(R.id.spinner_colesterol);
        spinnerTipoColesterol = findViewById(R.id.spinner_tipoColesterol);
        spinnerTigliceridos = findViewById(R.id.spinner_trigliceridos);
        spinnerTipoTrigliceridos = findViewById(R.id.spinner_tipoTrigliceridos);

        fechalbl = findViewById(R.id.lbl_fecha);
        horalbl = findViewById(R.id.lbl_hora);

        equipo = getIntent().getStringExtra("EQUIPO");

        /*****************************************************
         * Spinner con cantidades campo 1
         ***************************************************/
        //Valores de colesterol (la primera opcion queda vacia)
        int size = 202;
        // Index 0 holds a blank entry and index i shows MIN_COLESTEROL + i - 1, so 202 entries
        // cover 0 to 200.
        String[] valuesColesterol = new String[size];
        valuesColesterol[0] = "";
        for (int i=1; i < size; i++) {
            valuesColesterol[i] = String.valueOf(MIN_COLESTEROL + (i - 1));
        }

        //Adaptador para spinner de colesterol
        ArrayAdapter<String> adapterColesterol = new ArrayAdapter<>(context,
                R.layout.spinner_colesterol, valuesColesterol);
        adapterColesterol.setDropDownViewResource(R.layout.spinner_colesterol);
        spinnerColesterol.setAdapter(adapterColesterol);

        // Listener para spinner de colesterol
        spinnerColesterol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the position back to a value: position 1 gives 0 and position 121 gives
                // 120; the blank position 0 also gives MIN_COLESTEROL.
                colesterol = (position != 0) ? MIN_COLESTEROL + (position-1) : MIN_COLESTEROL;
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects position 1, the value 0, which valida rejects, so the user has to pick at
        // least 1 before saving.
        spinnerColesterol.setSelection(1, false);

        /***********************************************************************
         * Spinner Tipo Colesterol
         **********************************************************************/
        //Adaptador para spinner de tipo de unidades colesterol
        ArrayAdapter<String> adapterTipoColesterol = new ArrayAdapter<>(context,
                R.layout.spinner_tipo_colesterol, valuesTiposAnalisis);
        adapterTipoColesterol.setDropDownViewResource(R.layout.spinner_tipo_colesterol);
        spinnerTipoColesterol.setAdapter(adapterTipoColesterol);

        // Listener para spinner de tipo de unidades colesterol
        spinnerTipoColesterol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same array the adapter displays, so the stored unit is
                // exactly the text shown.
                tipoColesterol = valuesTiposAnalisis[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects "mg/dl"; false only turns off the animation.
        spinnerTipoColesterol.setSelection(0, false);


        /*****************************************************
         * Spinner con cantidades campo 2
         ***************************************************/
        //Valores de trigliceridos (la primera opcion queda vacia)
        int sizeTrigliceridos = 202;
        // Built like the cholesterol list: blank at index 0, then values 0 to 200 in 202 entries.
        String[] valuesTrigliceridos = new String[sizeTrigliceridos];
        valuesTrigliceridos[0] = "";
        for (int i=1; i < sizeTrigliceridos; i++) {
            valuesTrigliceridos[i] = String.valueOf(MIN_TRIGLICERIDOS + (i - 1));
        }

        //Adaptador para spinner de trigliceridos
        ArrayAdapter<String> adapterTrigliceridos = new ArrayAdapter<>(context,
                R.layout.spinner_colesterol, valuesTrigliceridos);
        adapterTrigliceridos.setDropDownViewResource(R.layout.spinner_colesterol);
        spinnerTigliceridos.setAdapter(adapterTrigliceridos);

        // Listener para spinner de trigliceridos
        spinnerTigliceridos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same mapping as for cholesterol: position p gives MIN_TRIGLICERIDOS + p - 1, and
                // 0 for the blank entry.
                trigliceridos = (position != 0) ? MIN_TRIGLICERIDOS + (position-1) : MIN_TRIGLICERIDOS;
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects position 1, the value 0, which valida rejects until another value is picked.
        spinnerTigliceridos.setSelection(1, false);

        /***********************************************************************
         * Spinner Tipo Trigliceridos
         **********************************************************************/
        //Adaptador para spinner de tipo de unidades trigliceridos
        ArrayAdapter<String> adapterTipoTrigliceridos = new ArrayAdapter<>(context,
                R.layout.spinner_tipo_colesterol, valuesTiposAnalisis);
        adapterTipoTrigliceridos.setDropDownViewResource(R.layout.spinner_tipo_colesterol);
        spinnerTipoTrigliceridos.setAdapter(adapterTipoTrigliceridos);

        // Listener para spinner de tipo de unidades trigliceridos
        spinnerTipoTrigliceridos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the unit text for triglycerides from the shared array.
                tipoTrigliceridos = valuesTiposAnalisis[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerTipoTrigliceridos.setSelection(0, false);

        // Starts fecha and hora at the current date and time, so those two checks in valida pass
        // without the pickers being opened.
        Calendar calendarL = Calendar.getInstance();
        int year = calendarL.get(Calendar.YEAR);
        int mes = calendarL.get(Calendar.MONTH);
        int dia = calendarL.get(Calendar.DATE);

        int hora = calendarL.get(Calendar.HOUR_OF_DAY);
        int minutos = calendarL.get(Calendar.MINUTE);

        formatFecha(year,mes,dia);
        formatHora(hora,minutos);
    }

    /**
     * Builds fecha for the server and the day/month/year label. The month is zero-based, as
     * Calendar and DatePicker give it, so month 2 and day 5 become "03" and "05"; month 9 or more
     * already has two digits after adding one.
     */
    private void formatFecha(int year, int month, int dayOfMonth) {
        String dia, mes;

        if (dayOfMonth > 9)
            dia = String.valueOf(dayOfMonth);
        else
            dia = "0" + dayOfMonth;

        if (month >= 9)
            mes = String.valueOf(month+1);
        else
            mes = "0" + (month + 1);

        fecha = year + "-" + mes + "-" + dia;

        fechalbl.setText(dia + "/" + mes + "/" + year);
    }

    /**
     * Stores the 24-hour time in hora and shows a 12-hour label. For 14:07, amPm becomes " p.m",
     * the stored string is "1407", hour becomes 2 and the label reads "02:07 p.m". Midnight shows
     * "00" and noon keeps 12.
     */
    private void formatHora(int hour, int minute) {
        String hora, minutos;
        String amPm;

        if(hour > 11)
            amPm = " p.m";
        else
            amPm = " a.m";

        if (hour >= 9)
            hora = String.valueOf(hour);
        else
            hora = "0" + hour;

        // hour is reduced to the 12-hour clock only after the 24-hour string is built; 12 is left
        // alone so noon shows 12, while 0 stays 0.
        if(hour != 12)
            hour = hour % 12;

        if (minute > 9)
            minutos = String.valueOf(minute);
        else
            minutos = "0" + minute;

        String horaLabel;
        if (hour > 9)
            horaLabel = String.valueOf(hour);
        else
            horaLabel = "0" + hour;

        // The local hora shadows the field, so this. is needed to store the result.
        this.hora = hora+minutos;
        horalbl.setText(horaLabel + ":" + minutos + amPm);
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * When a check fails, nothing is sent and only valida's alert appears.
     */
    public void guardar(View v) {
        if (valida()) {
            loading = UiUtils.showLoadingDataDialog(context, root, "Enviando...");
            UserPreferences pref = new UserPreferences(context);

            // Splits the stored time as a number: "1407" gives 14 hours and 7 minutes. fechaHora
            // is then "14:7:00", because the parts are not padded.
            int minutes = (Integer.parseInt(hora) % 100);
            int hours = Integer.parseInt(hora) / 100;

            String fechaHora = hours + ":" + minutes + ":" + "00";

            String equipoId = equipo;
            if(equipoId == null)
                equipoId = pref.getUserId();

            // Both readings are sent as ints, each alongside the unit string exactly as the
            // spinner displays it.
            ServerClient.saveRegistroColesterol(equipoId, pref.getUserId(), fecha,
                    fechaHora, colesterol, tipoColesterol, trigliceridos, tipoTrigliceridos, responseHandler);
        }
    }

    /**
     * A single handler is created with the activity and shared by every guardar call.
     */
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The loading view is removed before validation, so it disappears even when
            // validateResponse rejects the body.
            root.removeView(loading);
            if (!ServerClient.validateResponse(context, responseBody)) {
                return;
            }

            try {
                String response = new String(responseBody, "UTF-8");
                JSONObject object = new JSONObject(response);

                // Shows the server's "RESULT" text if present. The spinners are then reset to the
                // value 0 for cholesterol, "mg/dl" for its unit, and the value 0 for
                // triglycerides; a parse error is only printed.
                if(object.has("RESULT"))
                    UiUtils.showInfoDialog(context, "", object.getString("RESULT"));

                spinnerColesterol.setSelection(1, false);
                spinnerTipoColesterol.setSelection(0, false);
                spinnerTigliceridos.setSelection(1, false);
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // On any HTTP failure the status and body are ignored and a generic server error is
            // shown.
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label,
                    R.string.server_error_msg);
        }
    };

    private boolean valida() {
        boolean isOk = true;

        // Either reading at 0, which includes the preselected start value, fails here; fecha and
        // hora are already set by onCreate.
        if (colesterol == 0 || tipoColesterol.equals("") || trigliceridos == 0 ||
                tipoTrigliceridos.equals("") || fecha == null || hora == null) {
            isOk = false;
        }

        if (!isOk) {
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos para poder continuar.");
        }

        return isOk;
    }

    /**
     * Hides the keyboard and opens a date picker that starts at today rather than at the date
     * already chosen; the picked date goes through formatFecha.
     */
    public void chooseFecha(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Calendario para obtener fecha & hora
        Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);

        //Creo el Datepickerdialog
        DatePickerDialog datetimepickerdialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        formatFecha(year, month, dayOfMonth);
                    }
        }, year, month, day);

        datetimepickerdialog.show();
    }

    /**
     * Opens a 12-hour time picker (false means not 24-hour view) at the current time; the picked
     * time replaces hora and the label through formatHora.
     */
    public void chooseHora(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Calendario para obtener fecha & hora
        Calendar c = Calendar.getInstance();
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);

        //Crear TimePickerDialog
        final TimePickerDialog timePicker = new TimePickerDialog(context,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        formatHora(hourOfDay, minute);
                    }
                }, hour, minute, false);

        timePicker.show();
    }
}
