/*
 * Covers registration and the profile. A new user picks conditions on PadecimientosActivity,
 * registers on RegistroActivity and gets a four-digit PIN and a stored ID; a stored user edits the
 * profile fetched from the server; an empty cedula shows the server's error and stores nothing.
 * perfil reads back what the server holds, so the tests check both the stored preferences and the
 * backend.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistroActivityTest extends AppTest {

    private static void fill(RegistroActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static JSONObject perfil(String id) {
        return call(h -> ServerClient.getRegisterData(id, h)).optJSONObject("USUARIO");
    }

    @Test
    public void newUserRegistersWithChosenConditionsAndStoresItsId() throws Exception {
        PadecimientosActivity padecimientos = start(PadecimientosActivity.class);
        LinearLayout rows = padecimientos.findViewById(R.id.padecimientos);
        // The six rows come from the server, so the test waits for them; the sixth row holds the
        // field_otro text box.
        await(() -> rows.getChildCount() == 6);
        rows.getChildAt(1).findViewById(R.id.checkbox).performClick();
        ((EditText) rows.getChildAt(5).findViewById(R.id.field_otro)).setText("Migraña");
        press(padecimientos, "Guardar");

        RegistroActivity screen = start(RegistroActivity.class);
        fill(screen, R.id.field_nombre, "Lucía");
        fill(screen, R.id.field_cedula, "200");
        fill(screen, R.id.field_email, "lucia@correo.test");
        fill(screen, R.id.field_telefono, "2222");
        press(screen, "Guardar");
        assertTrue(answer("PIN").matches("Registro exitoso. Tu PIN es \\d{4}"));
        // A successful registration closes the screen.
        assertTrue(screen.isFinishing());

        String id = new UserPreferences(context).getUserId();
        JSONObject usuario = perfil(id);
        assertEquals("Lucía", usuario.getString("NOMBRE"));
        assertEquals("2222", usuario.getString("TELEFONO"));
        // Ticking the second row is expected to store condition 2.
        assertEquals("2", usuario.getString("PADECIMIENTO"));
        assertEquals("Migraña", usuario.getString("OTROPADECIMIENTO"));
    }

    @Test
    public void storedUserSeesProfileAndUpdatesIt() throws Exception {
        String id = login("Marta", "201");
        RegistroActivity screen = start(RegistroActivity.class);
        EditText nombre = screen.findViewById(R.id.field_nombre);
        // The profile arrives from the server after start, so the test waits for the stored name
        // before it edits the pharmacy field.
        await(() -> nombre.getText().toString().equals("Marta"));
        fill(screen, R.id.field_farmacia, "Norte");
        press(screen, "Guardar");
        answer("Perfil actualizado");
        assertEquals("Norte", perfil(id).getString("FARMACIA"));
        // Updating must keep the stored ID rather than register a new user.
        assertEquals(id, new UserPreferences(context).getUserId());
    }

    @Test
    public void emptyCedulaShowsServerErrorAndStoresNothing() {
        // No login here, so the screen starts as a new registration with an empty cedula.
        RegistroActivity screen = start(RegistroActivity.class);
        fill(screen, R.id.field_nombre, "Pedro");
        fill(screen, R.id.field_email, "pedro@correo.test");
        press(screen, "Guardar");
        answer("cedula es obligatorio");
        assertTrue(new UserPreferences(context).isEmpty());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void padecimientosKeepsStoredChoicesAndUntickRemovesThem() {
        UserPreferences prefs = new UserPreferences(context);
        prefs.setPadecimientos("1,3");
        prefs.setOtroPadecimiento("Gota");
        PadecimientosActivity screen = start(PadecimientosActivity.class);
        LinearLayout rows = screen.findViewById(R.id.padecimientos);
        await(() -> rows.getChildCount() == 6);
        assertEquals("Gota", ((EditText) rows.getChildAt(5).findViewById(R.id.field_otro)).getText().toString());
        ((ImageButton) rows.getChildAt(0).findViewById(R.id.checkbox)).performClick();
        press(screen, "Guardar");
        assertEquals("3", prefs.getPadecimientos());
        assertEquals("Gota", prefs.getOtroPadecimiento());

        // With the list not loaded, saving keeps what was stored.
        server.failNext("getRegisterData");
        // failNext makes the backend's next getRegisterData request fail, so this screen cannot
        // load its list and shows the connection alert.
        PadecimientosActivity down = start(PadecimientosActivity.class);
        answer("No se pudo conectar");
        press(down, "Guardar");
        assertEquals("3", prefs.getPadecimientos());
        assertEquals("Gota", prefs.getOtroPadecimiento());
    }
}
