/*
 * Lets the user mark conditions from a server list and type an "other" condition, then stores both
 * in UserPreferences. onCreate reads the stored IDs into the padecimientos set and requests the
 * register data. On success, the handler keeps the "PADECIMIENTOS" array and loadPadecimientos
 * builds one toggle row per entry, plus a final text row. Toggling changes only the in-memory set.
 * guardar writes the set and the text to prefs and closes the screen, while goBack closes it
 * without writing.
 */
package com.jalvatra.android.controlmed;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.jalvatra.android.controlmed.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PadecimientosActivity extends AppCompatActivity {

    private Activity context;
    private ConstraintLayout root;
    private RelativeLayout loading;
    /**
     * Selected condition IDs as strings. Row clicks add and remove IDs, and guardar joins them
     * back into one string.
     */
    private HashSet<String> padecimientos;
    private LinearLayout padecimientosLayout;
    private JSONArray padecimientosList;
    /**
     * Stays null until loadPadecimientos reaches its last row, and guardar checks for that.
     */
    private EditText otroPadField;
    UserPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_padecimientos);

        // Ocultar la barra superior con el titulo de la aplicacion
        try { getSupportActionBar().hide(); }
        catch (NullPointerException npe) {}

        // Obtener los componentes del layout especificado
        this.context = this;
        this.root = findViewById(R.id.contentLayout);
        this.prefs = new UserPreferences(context);
        this.padecimientosLayout = findViewById(R.id.padecimientos);
        this.loading = UiUtils.showLoadingDataDialog(context, root, "Cargando...");

        // Convertir los ids de los padecimientos en un hashset
        String padStr = prefs.getPadecimientos();
        // Example: a stored "3,7" becomes {"3","7"}. An empty stored string gives a set holding
        // one empty string.
        String[] padArr = padStr.split(",");
        this.padecimientos = new HashSet<String>(Arrays.asList(padArr));

        // Cargar los datos desde el servidor
        ServerClient.getRegisterData(prefs.getUserId(), dataResponseHandler);
    }

    AsyncHttpResponseHandler dataResponseHandler = new AsyncHttpResponseHandler() {
        @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // Removed before any check, so the overlay goes away on every success path.
            root.removeView(loading);

            if (!ServerClient.validateResponse(context, response))
                return;

            try {
                String rawBody = new String(response, "UTF-8");
                // The body is parsed as it came, so an encoded quote in a name cannot break the
                // JSON. Each row decodes the HTML entities of its own name.
                JSONObject json = new JSONObject(rawBody);

                // Kept in a field so loadPadecimientos can read it after the JSON is parsed.
                padecimientosList = json.getJSONArray("PADECIMIENTOS");
                loadPadecimientos();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
            root.removeView(loading);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };


    public void goBack(View view) {
        finish();
    }


    public void guardar(View view) {
        // IDs are joined in HashSet order, so {"3","7"} may be saved as "7,3". A comma goes before
        // every ID except the first.
        StringBuilder padStr = new StringBuilder();
        if (padecimientos != null) {
            for (String id : padecimientos) {
                if (padStr.length() > 0) padStr.append(",");
                padStr.append(id);
            }
        }

        String otro = prefs.getOtroPadecimiento();
        // The field is null if the rows were never built. In that case the stored other
        // condition is kept.
        if (otroPadField != null)
            otro = otroPadField.getText().toString();

        prefs.setOtroPadecimiento(otro);
        prefs.setPadecimientos(padStr.toString());
        finish();
    }

    private void loadPadecimientos() {
        LayoutInflater inflater = context.getLayoutInflater();
        try {
            for (int i = 0; i < padecimientosList.length(); i++) {
                JSONObject obj = padecimientosList.getJSONObject(i);

                // attachToRoot is false so the row can be set up fully before the addView at the
                // end of the loop.
                View row = inflater.inflate(R.layout.row_padecimiento, padecimientosLayout, false);
                final ImageButton cb = row.findViewById(R.id.checkbox);
                final TextView label = row.findViewById(R.id.lbl_nombre);

                // Final so the click listener can capture it. Each row toggles only its own ID.
                final String id = obj.getString("ID");
                label.setText(Html.fromHtml(obj.getString("NOMBRE")));
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The set and the bullet image change together, so the image always shows
                        // whether the ID will be saved.
                        if (padecimientos.contains(id)) {
                            padecimientos.remove(id);
                            cb.setImageResource(R.drawable.bullet_off);
                        } else {
                            padecimientos.add(id);
                            cb.setImageResource(R.drawable.bullet_on);
                        }
                    }
                });

                // Rows start with the layout's default image. Only IDs already in the set are
                // switched to bullet_on here.
                if (padecimientos.contains(obj.getString("ID")))
                    cb.setImageResource(R.drawable.bullet_on);

                padecimientosLayout.addView(row);
            }

            // Agregar la row de Otro Padecimiento hasta el final
            View row = inflater.inflate(R.layout.row_padecimiento_otro, padecimientosLayout, false);
            // Assigned only after every condition row succeeds. If the loop throws, guardar keeps
            // the stored "other" text.
            otroPadField = row.findViewById(R.id.field_otro);

            // Only a non-empty stored value is copied in. Otherwise the field keeps the layout's
            // default text.
            if (!prefs.getOtroPadecimiento().isEmpty())
                otroPadField.setText(prefs.getOtroPadecimiento());

            padecimientosLayout.addView(row);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
