/*
 * Covers the screen that lists today's doses and the control buttons that open each measurement
 * screen. The first test saves a dose due today, marks it done from the list, first with a forced
 * server failure and then successfully, and then reads the results back through ServerClient. The
 * second test opens the screen for another team and checks that each control button passes that
 * team on as EQUIPO.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.android.controlmed.adapters.PastilleroHoyAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MisControlesTest extends AppTest {

    @Test
    public void doseDueTodayIsListedAndItsCheckMarksItDone() throws Exception {
        String user = login("Diego", "600");
        // One time, 1330, with 2 units per dose and an inventory of 10, from today to five days
        // on.
        call(h -> ServerClient.savePastillero(user, "6", "Metformina 850 mg", LocalDate.now().toString(),
                LocalDate.now().plusDays(5).toString(), 0, "1330", null, null, null, user, 1, 2, 10, h));

        MisControlesActivity screen = start(MisControlesActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        View row = row(list, PastilleroHoyAdapter.class, 0);
        // 1330 is shown on a 12-hour clock as "01:30 p.m".
        assertEquals("01:30 p.m", ((TextView) row.findViewById(R.id.lbl_hora)).getText().toString());
        assertEquals("Metformina 850 mg - 2 Uds", ((TextView) row.findViewById(R.id.lbl_terapia)).getText().toString());

        // A failed request reloads the list, which shows the therapy still to do.
        server.failNext("setTerapiaCompletada");
        // First the confirmation, then the connection-failure alert. After the list reloads, the
        // check button is enabled again.
        click(row.findViewById(R.id.btn_check));
        answer("completada?");
        answer("No se pudo conectar");
        await(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.btn_check).isEnabled());

        row = list.getAdapter().getView(0, null, list);
        click(row.findViewById(R.id.btn_check));
        answer("completada?");
        // The second try succeeds and the server reports the therapy as done.
        answer("Terapia completada");
        // Bound again, as when scrolled back, the row still shows it done.
        assertFalse(list.getAdapter().getView(0, row, list).findViewById(R.id.btn_check).isEnabled());

        JSONObject hoy = call(h -> ServerClient.getTerapiasHoy(user, h)).getJSONArray("RESULTS").getJSONObject(0);
        // LISTO is 1 once today's dose is marked.
        assertEquals(1, hoy.getInt("LISTO"));
        JSONObject entry = call(h -> ServerClient.getPastillero(user, null, null, h)).getJSONArray("RESULTS").getJSONObject(0);
        // Marking the dose takes the 2 units out of the 10 in inventory, leaving 8.
        assertEquals(8, entry.getInt("INVENTARIO"));
        // One dose due and one taken gives 100%.
        assertEquals("Adherencia: 100%", entry.getString("ADHERENCIA"));
    }

    @Test
    public void eachControlOpensForTheTeamOwnerShown() {
        // Opens the screen for team 77 instead of the stored user.
        Intent intent = new Intent(context, MisControlesActivity.class).putExtra("EQUIPO", "77");
        MisControlesActivity screen = start(MisControlesActivity.class, intent);
        String[][] controls = {{"Presión arterial", "PresionArterialActivity"}, {"Colesterol", "ColesterolActivity"},
                {"Azúcar", "AzucarActivity"}, {"Pastillero", "MedicamentosActivity"}};
        for (String[] control : controls) {
            press(screen, control[0]);
            Intent opened = next(screen);
            // Each class name is built from the test's own package, which is the app's package.
            assertEquals(getClass().getPackage().getName() + "." + control[1], opened.getComponent().getClassName());
            assertEquals("77", opened.getStringExtra("EQUIPO"));
        }
        // The screen also loads today's list for this team. Waiting for it lets that request
        // finish within the test.
        row(screen.findViewById(R.id.listView), PastilleroHoyAdapter.class, 0);
    }
}
