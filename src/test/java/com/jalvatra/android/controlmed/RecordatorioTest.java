/*
 * Drives the reminder dialog of the cholesterol and sugar history screens. open clicks the
 * reminder button and returns the new dialog, and the tests pick dates and a time through
 * PastilleroTest's pickers, save, and read back what the dialog or the server holds. A saved
 * reminder must come back on reopening, with its time cut to the quarter hour, while a missing
 * time or equal dates are refused with an alert.
 */
package com.jalvatra.android.controlmed;

import static com.jalvatra.android.controlmed.PastilleroTest.pickDate;
import static com.jalvatra.android.controlmed.PastilleroTest.pickTime;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.jalvatra.android.controlmed.data.ServerClient;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordatorioTest extends AppTest {

    private static Dialog open(Activity screen) {
        // Kept so the wait can tell the reminder dialog from any dialog shown earlier, such as the
        // last save's confirmation; the check on texto_informativo makes sure the dialog's content
        // is in place.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen.findViewById(R.id.btn_recordatorio));
        await(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.texto_informativo) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void reminderIsLoadedSavedAndShownAgain() throws Exception {
        String user = login("Berta", "500");
        LocalDate desde = LocalDate.now().plusDays(1), hasta = LocalDate.now().plusDays(10);
        // Both screens run with the same user, so the sugar reminder saved in the second pass is
        // the one fetched from the server after the loop.
        for (Class<? extends Activity> screenClass : new Class[]{ColesterolActivity.class, AzucarActivity.class}) {
            Activity screen = start(screenClass);
            Dialog dialog = open(screen);
            // A user who has just logged in has no reminder yet, so the start label is empty.
            assertEquals("", text(dialog, R.id.lbl_fechaInicio));
            click(dialog.findViewById(R.id.btn_desde));
            pickDate(desde);
            click(dialog.findViewById(R.id.btn_hasta));
            pickDate(hasta);
            click(dialog.findViewById(R.id.btn_hora1));
            pickTime(7, 20);
            click(dialog.findViewById(R.id.btn_check_rr));
            click(dialog.findViewById(R.id.btn_guardar));
            answer("Recordatorio guardado");

            Dialog again = open(screen);
            assertEquals(desde.toString(), text(again, R.id.lbl_fechaInicio));
            assertEquals(hasta.toString(), text(again, R.id.lbl_fechaFinal));
            // pickTime(7, 20) is rounded down to the quarter: 20 / 15 = 1, times 15 gives 15, so
            // the label reads 07:15 a.m and the server keeps 0715.
            assertEquals("07:15 a.m", text(again, R.id.lbl_hora1));
        }
        JSONObject saved = call(h -> ServerClient.getRecordatorio("AZUCAR", Integer.parseInt(user), h))
                .getJSONArray("RESULTS").getJSONObject(0);
        assertEquals("2", saved.getString("RECORDATORIO"));
        assertEquals("0715", saved.getString("HORA1"));
    }

    @Test
    public void equalDatesOrMissingTimeAreRefused() throws Exception {
        login("Ciro", "501");
        ColesterolActivity screen = start(ColesterolActivity.class);
        Dialog dialog = open(screen);
        click(dialog.findViewById(R.id.btn_desde));
        pickDate(LocalDate.now().plusDays(2));
        click(dialog.findViewById(R.id.btn_hasta));
        pickDate(LocalDate.now().plusDays(2));
        click(dialog.findViewById(R.id.btn_guardar));
        // No time has been picked yet, so the missing-field alert is expected before the
        // equal-dates one, which only shows once a time is filled in.
        answer("Debes llenar todos los campos");
        click(dialog.findViewById(R.id.btn_hora1));
        pickTime(10, 0);
        click(dialog.findViewById(R.id.btn_guardar));
        answer("no deben ser las mismas");
    }
}
