/*
 * Lets the user record a blood-pressure reading (systolic and diastolic values, arm, date and
 * time) and send it to the server. onCreate fills the three spinners. It also stamps the current
 * date and time into fecha and hora through formatFecha and formatHora, which fill the labels too;
 * the date and time pickers later call the same formatters. The spinner listeners keep sistolica,
 * diastolica and brazo in step with the selections. guardar runs valida, shows a loading overlay
 * over root and hands the values to ServerClient with responseHandler, whose callbacks remove the
 * overlay and, on success, show the server's RESULT and reset the spinners.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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

public class AgregarRegistroPresionActivity extends AppCompatActivity {

    /**
     * Position 1 of each spinner maps to these minimums, so with 182 and 107 entries the systolic
     * list covers 50 to 230 and the diastolic list 30 to 135.
     */
    private static final int MIN_SISTOLICA = 50;
    private static final int MIN_DIASTOLICA = 30;

    private Spinner sistolicaSpinner;
    private Spinner diastolicaSpinner;
    private Spinner brazoSpinner;

    private TextView fechalbl;
    private TextView horalbl;

    /**
     * Holds this activity so the anonymous listeners and responseHandler can pass it to dialogs
     * and ServerClient.
     */
    private Activity context;
    private ConstraintLayout root;
    /**
     * Overlay returned by UiUtils while a save is pending; each callback of responseHandler
     * removes it from root.
     */
    private RelativeLayout loading;

    /**
     * Zero means the empty first spinner entry is selected, which valida rejects.
     */
    private int sistolica;
    private int diastolica;
    /**
     * fecha is year-MM-dd; hora is the 24-hour time as digits, the hour followed by a two-digit
     * minute, e.g. "1405".
     */
    private String fecha;
    private String hora;
    private String brazo;

    /**
     * Id sent by the caller under "EQUIPO"; when it is absent, guardar sends the signed-in user's
     * id in its place.
     */
    String equipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_registro_presion);

        // Activities without an action bar get null here, and the resulting NullPointerException
        // is ignored.
        try{
            getSupportActionBar().hide();
        }catch (NullPointerException ignored){}

        ConstraintLayout contentLayout = findViewById(R.id.contentLayout);
        // Tapping the background closes the keyboard, and returning false leaves the touch
        // unconsumed. getCurrentFocus can be null, which lands in the catch.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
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
        sistolicaSpinner = findViewById(R.id.spinner_sistolica);
        diastolicaSpinner = findViewById(R.id.spinner_diastolica);
        brazoSpinner = findViewById(R.id.spinner_brazo);

        fechalbl = findViewById(R.id.lbl_fecha);
        horalbl = findViewById(R.id.lbl_hora);

        equipo = getIntent().getStringExtra("EQUIPO");

        // Position 0 is an empty entry; position i maps to (i - 1) + minimum value
        String[] itemsSistolica = new String[182];
        itemsSistolica[0] = "";
        for (int i=1; i<182; i++) {
            itemsSistolica[i] = String.valueOf((i-1)+MIN_SISTOLICA);
        }
        ArrayAdapter<String> adapterSistolica = new ArrayAdapter<>(context, R.layout.spinner_item, itemsSistolica);
        sistolicaSpinner.setAdapter(adapterSistolica);

        sistolicaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selected, long l) {
                // For example, position 71 gives 70 + 50 = 120.
                sistolica = selected == 0 ? 0 : (selected-1)+MIN_SISTOLICA;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Preselects position 71, the value 120, without animation.
        sistolicaSpinner.setSelection(71, false);



        String[] itemsDiastolica = new String[107];
        itemsDiastolica[0] = "";
        for (int j=1; j<107; j++) {
            itemsDiastolica[j] = String.valueOf((j-1)+MIN_DIASTOLICA);
        }

        ArrayAdapter<String> adapterDiastolica = new ArrayAdapter<>(context, R.layout.spinner_item, itemsDiastolica);
        adapterDiastolica.setDropDownViewResource (R.layout.spinner_item);

        diastolicaSpinner.setAdapter(adapterDiastolica);

        diastolicaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selected, long l) {
                diastolica = selected == 0 ? 0 : (selected-1)+MIN_DIASTOLICA;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Position 51 is 50 + 30 = 80.
        diastolicaSpinner.setSelection(51, false);

        // Index 0 is an empty choice, so brazo can hold an empty string.
        final String[] itemsBrazoPresion = new String[] { "", "Derecho", "Izquierdo"};
        ArrayAdapter<String> adapterBrazoPresion = new ArrayAdapter<>(context, R.layout.spinner_item2, itemsBrazoPresion);
        adapterBrazoPresion.setDropDownViewResource (R.layout.spinner_item2);
        brazoSpinner.setAdapter(adapterBrazoPresion);

        brazoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                brazo = itemsBrazoPresion[pos];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Seeds fecha and hora with the current moment, so the form can be saved without opening
        // either picker.
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        formatFecha(year, month, day);
        formatHora(hour, minute);
    }

    public void goBack(View view) {
        finish();
    }

    public void guardar(View view) {
        if (valida()){
            loading = UiUtils.showLoadingDataDialog(context, root, "Enviando...");

            UserPreferences userPreferences = new UserPreferences(context);
            // hora holds HHmm; convert it to H:m:00 for the server
            String hour = String.valueOf(Integer.parseInt(hora) / 100) + ":" + String.valueOf(Integer.parseInt(hora) % 100) + ":00";

            // The first argument is equipo or, when that is null, the user id; the user id is
            // always sent as the second argument.
            ServerClient.saveRegistroPresion(equipo == null ? userPreferences.getUserId() : equipo, userPreferences.getUserId(),
                    fecha, hour, sistolica, diastolica, brazo, responseHandler);
        }
    }

    public void chooseFecha(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The dialog opens on today's date each time, not on the date already chosen. Its month is
        // zero-based like Calendar's, which formatFecha expects.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        formatFecha(year, month, dayOfMonth);
                    }
                }, year, month, day);

        datePickerDialog.show();
    }

    public void chooseHora(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The false argument asks for a 12-hour picker; the callback still delivers hour as 0 to
        // 23, which formatHora needs for both hora and the a.m./p.m. label.
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                formatHora(hour, minute);
            }
        }, hour, minute, false);

        timePickerDialog.show();
    }

    /**
     * The month is zero-based, so month >= 9 means the shown month is 10 or more and needs no
     * padding. For example, month index 2 and day 5 give "03" and "05", so fecha becomes
     * year-03-05 and the label reads 05/03/year.
     */
    private void formatFecha(int year, int month, int dayOfMonth) {
        String day = "0";
        String monthNum = "0";

        if (dayOfMonth > 9) {
            day = String.valueOf(dayOfMonth);
        } else {
            day +=dayOfMonth;
        }

        if (month >= 9) {
            monthNum = String.valueOf(month+1);
        } else {
            monthNum +=(month+1);
        }

        fecha = year + "-" + monthNum + "-" + day;

        fechalbl.setText(day + "/" + monthNum + "/" + year);
    }

    private void formatHora(int hour, int minute) {
        // Example at 14:05: hourString "14" and min "05" make hora "1405". The label hour is 14 %
        // 12 = 2, giving "02:05 p.m". Hour 0 shows "00 a.m", and 12 is kept as 12 with p.m.
        String amPm = hour > 11 ? " p.m" : " a.m";
        String hourString = hour >= 9 ? String.valueOf(hour) : "0"+hour;

        // The label uses 12-hour time, hora keeps the 24-hour value
        hour = hour == 12? hour : hour % 12;
        String hourLabel = hour > 9 ? String.valueOf(hour) : "0"+hour;

        String min = minute <= 9 ? "0"+String.valueOf(minute) : String.valueOf(minute);

        hora = hourString+min;

        horalbl.setText(hourLabel + ":" + min + amPm);
    }

    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            // The overlay is removed before the body is checked, so it goes away even when
            // validateResponse rejects the response and the method returns early.
            root.removeView(loading);

            if (!ServerClient.validateResponse(context, responseBody))
                return;

            try {
                // The body is read as UTF-8 JSON; any parse or charset error goes to the catch
                // below.
                String responseBodyText = new String(responseBody, "UTF-8");
                JSONObject jsonResponse = new JSONObject(responseBodyText);

                if (jsonResponse.has("RESULT")) {
                    UiUtils.showInfoDialog(context, "", jsonResponse.getString("RESULT"));
                }

                // The reset sits inside the try, so a body that fails to parse leaves the current
                // selections in place. The diastolic value goes back to 80 and the arm back to the
                // empty entry.
                sistolicaSpinner.setSelection(91, false);
                diastolicaSpinner.setSelection(51, false);
                brazoSpinner.setSelection(0, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // The overlay is removed here as well, so it never stays on screen after a failed
            // request.
            root.removeView(loading);

            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }

    };

    private boolean valida() {
        // Only the two pressure values, the date and the time are checked; the arm choice is not
        // part of the test.
        if (sistolica == 0 || diastolica == 0 || fecha == null || hora == null) {
            UiUtils.showErrorAlert(context, "Alerta","Debes llenar todos los campos para poder continuar.");
            return false;
        } else {
            return true;
        }
    }

}
