/*
 * Checks DataUtils' file cache and text comparison, and the login, code and registration calls of
 * ServerClient, against the backend replacement. refreshDataIfNeeded downloads a URL into a named
 * file and returns the new JSON. It returns null, leaving the file as it was, when the file is
 * still fresh, when the reply has no results, or when the download fails. The steps in the first
 * test depend on each other's file state, so their order matters.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvatra.android.controlmed.data.DataUtils;
import com.jalvatra.android.controlmed.data.ServerClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest extends AppTest {

    @Test
    public void refreshDownloadsSavesAndKeepsTheFileWhileFreshOrEmpty() throws Exception {
        String url = server.getBaseUrl() + "getNoticias?user=1";
        // The file does not exist yet, so it is downloaded: the server has 2 news items for this
        // user.
        JSONObject fresh = DataUtils.refreshDataIfNeeded(context, url, "noticias.json", 300);
        assertEquals(2, fresh.getJSONArray("RESULTS").length());
        // A second refresh within 300 s finds the file fresh and downloads nothing.
        assertNull(DataUtils.refreshDataIfNeeded(context, url, "noticias.json", 300));
        assertTrue(DataUtils.isFresh(context, "noticias.json", 300));

        String empty = server.getBaseUrl() + "getMiEquipo?user=12345";
        // A maximum age of 0 makes the file stale. Even so, a reply with no results, here a team
        // list for an unknown user, returns null and does not overwrite the file.
        assertNull(DataUtils.refreshDataIfNeeded(context, empty, "noticias.json", 0));
        // A download that fails (an image path with no such file) is treated the same way, and the
        // earlier content survives.
        assertNull(DataUtils.refreshDataIfNeeded(context, server.getBaseUrl() + "noticias/none.png", "noticias.json", 0));
        assertEquals(fresh.toString(), DataUtils.getLocalData(context, "noticias.json").toString());

        DataUtils.deleteData(context, "noticias.json");
        assertNull(DataUtils.getLocalData(context, "noticias.json"));
        assertFalse(DataUtils.isFresh(context, "noticias.json", 300));
    }

    @Test
    public void compareIgnoresCaseSpacesAndSpanishAccents() {
        // Leading spaces and case are ignored, and Ñ/ú fold to n/u.
        assertTrue(DataUtils.compareIgnoreAccents(" Ñandú", "nandu"));
        assertTrue(DataUtils.compareIgnoreAccents("Corazón", "CORAZON"));
        // ü is not folded, so these two count as different.
        assertFalse(DataUtils.compareIgnoreAccents("pingüino", "pinguino"));
    }

    @Test
    public void loginCodeAndBlankRegistrationThroughTheServer() throws Exception {
        JSONObject registro = call(h -> ServerClient.registerUser("Hugo", "950", "1", "hugo@correo.test", "", "", "", "", "", "", h));
        // The registration reply's RESULT text contains the PIN. Removing every non-digit leaves
        // just that number.
        String pin = registro.getString("RESULT").replaceAll("\\D", "");
        JSONObject login = call(h -> ServerClient.login("950", "hugo@correo.test", pin, "token-hugo", h));
        assertEquals(registro.getInt("ID"), login.getInt("ID"));
        // A successful login stores the given token in the server's session for that user ID.
        assertEquals("token-hugo", server.sesion(registro.getInt("ID"))[0]);
        // The wrong PIN is chosen so that it always differs from the real one.
        String wrong = pin.equals("0000") ? "1111" : "0000";
        assertTrue(call(h -> ServerClient.login("950", "hugo@correo.test", wrong, "x", h)).has("ERROR"));

        assertEquals(registro.getInt("ID"), call(h -> ServerClient.sendCodigo("hugo@correo.test", pin, h)).getInt("ID"));
        assertTrue(call(h -> ServerClient.sendCodigo("hugo@correo.test", wrong, h)).has("ERROR"));

        // A registration with no fields still creates a user, with a higher ID than the earlier
        // one.
        assertTrue(call(h -> ServerClient.registerUser(h)).getInt("ID") > registro.getInt("ID"));
        JSONObject datos = call(h -> ServerClient.getRegisterData(h));
        assertEquals(5, datos.getJSONArray("PADECIMIENTOS").length());
        // With no user given, the register data holds the 5 conditions but no USUARIO section.
        assertFalse(datos.has("USUARIO"));
    }
}
