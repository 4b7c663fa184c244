/*
 * Drives both registration and profile editing on one form, choosing the path by whether
 * UserPreferences already holds a user ID. With a stored user, onCreate fetches the saved data and
 * dataResponseHandler copies it into the fields. guardar reads the trimmed fields plus the
 * conditions stored in UserPreferences and calls registerUser or updateUser. saveResponseHandler
 * stores a new user's ID and closes the screen on OK, while an update only reports the result.
 * Each request shows a loading overlay that the matching handler removes.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Registers the user, or with a stored user shows and updates the profile. The conditions come
 * from PadecimientosActivity through UserPreferences.
 */
public class RegistroActivity extends AppCompatActivity {

    private Activity context;
    private ConstraintLayout root;
    private RelativeLayout loading;
    private EditText nombre, cedula, telefono, email, farmacia, sexo, nacimiento, zip;
    /**
     * Read both when the form loads and when the reply to guardar arrives, so it decides the path
     * twice.
     */
    UserPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }

        context = this;
        root = findViewById(R.id.contentLayout);
        prefs = new UserPreferences(context);
        nombre = findViewById(R.id.field_nombre);
        cedula = findViewById(R.id.field_cedula);
        telefono = findViewById(R.id.field_telefono);
        email = findViewById(R.id.field_email);
        farmacia = findViewById(R.id.field_farmacia);
        sexo = findViewById(R.id.field_sexo);
        nacimiento = findViewById(R.id.field_nacimiento);
        zip = findViewById(R.id.field_zip);

        // A first registration starts with blank fields and makes no request.
        if (!prefs.isEmpty()) {
            loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");
            ServerClient.getRegisterData(prefs.getUserId(), dataResponseHandler);
        }
    }

    public void goBack(View v) {
        finish();
    }

    public void padecimientos(View v) {
        startActivity(new Intent(context, PadecimientosActivity.class));
    }

    /**
     * The overlay text differs from the load ("Enviando..."), but it goes through the same loading
     * field.
     */
    public void guardar(View v) {
        loading = UiUtils.showLoadingDataDialog(context, root, "Enviando...");
        // Conditions come from preferences rather than from this form, so they must be saved in
        // PadecimientosActivity before guardar sends them.
        if (prefs.isEmpty()) {
            ServerClient.registerUser(texto(nombre), texto(cedula), texto(telefono), texto(email), texto(farmacia),
                    texto(sexo), texto(nacimiento), texto(zip), prefs.getPadecimientos(), prefs.getOtroPadecimiento(),
                    saveResponseHandler);
        } else {
            // The stored user ID identifies the record, and every field is resent, including ones
            // the user left unchanged.
            ServerClient.updateUser(prefs.getUserId(), texto(nombre), texto(cedula), texto(telefono), texto(email),
                    texto(farmacia), texto(sexo), texto(nacimiento), texto(zip), prefs.getPadecimientos(),
                    prefs.getOtroPadecimiento(), saveResponseHandler);
        }
    }

    private static String texto(EditText field) {
        // Trimming means a field holding only spaces is sent as an empty string.
        return field.getText().toString().trim();
    }

    AsyncHttpResponseHandler dataResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            if (!ServerClient.validateResponse(context, responseBody))
                return;

            try {
                // The data sits under a USUARIO object; if it is missing, the throw is only logged
                // and the fields stay blank.
                JSONObject usuario = new JSONObject(new String(responseBody, "UTF-8")).getJSONObject("USUARIO");
                // optString returns an empty string for a missing key, so one absent field does
                // not stop the others from being filled.
                nombre.setText(usuario.optString("NOMBRE"));
                cedula.setText(usuario.optString("CEDULA"));
                telefono.setText(usuario.optString("TELEFONO"));
                email.setText(usuario.optString("EMAIL"));
                farmacia.setText(usuario.optString("FARMACIA"));
                sexo.setText(usuario.optString("SEXO"));
                nacimiento.setText(usuario.optString("NACIMIENTO"));
                zip.setText(usuario.optString("ZIP"));
            } catch (Exception e) {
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
     * A new user's ID is stored and OK returns to the menu; an update only shows RESULT.
     */
    AsyncHttpResponseHandler saveResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            root.removeView(loading);
            if (!ServerClient.validateResponse(context, responseBody))
                return;

            try {
                JSONObject response = new JSONObject(new String(responseBody, "UTF-8"));
                // A validated reply without RESULT ends silently, with no dialog shown.
                if (!response.has("RESULT"))
                    return;

                // Checking isEmpty here, on the reply, tells a registration apart from an update;
                // the ID must also be present for it to count as a registration.
                if (prefs.isEmpty() && response.has("ID")) {
                    // The ID is stored before the dialog appears, so from now on isEmpty is false
                    // and a later guardar takes the update path.
                    prefs.setUserId(response.getString("ID"));
                    UiUtils.showInfoDialog(context, "REGISTRADO", response.getString("RESULT"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing returns to whatever screen opened registration, such
                                    // as the main menu.
                                    finish();
                                }
                            });
                } else {
                    // Reached on an update and also on a registration reply without ID, in which
                    // case no user is stored.
                    UiUtils.showInfoDialog(context, "ACTUALIZADO", response.getString("RESULT"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            root.removeView(loading);
            // A failed save leaves the form as typed, so the user can retry.
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };
}
