/*
 * Runs the three readings, blood pressure, cholesterol and sugar, through their add, history,
 * delete and report screens. saveAndList saves on the add screen and binds the first history row;
 * delete answers both alerts and waits for the list's empty row, whose item is null; the tests
 * compare the rows' texts with the spinner positions they picked. Blood pressure also checks the
 * date filter, and the last tests check that an unfilled form and an empty history only raise
 * alerts.
 */
package com.jalvatra.android.controlmed;

import static com.jalvatra.android.controlmed.PastilleroTest.pickDate;
import static com.jalvatra.android.controlmed.PastilleroTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.android.controlmed.adapters.AzucarAdapter;
import com.jalvatra.android.controlmed.adapters.ColesterolAdapter;
import com.jalvatra.android.controlmed.adapters.PresionAdapter;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrosTest extends AppTest {

    /** Saves the reading on the add screen, opens the history and returns its first row. */
    private <A extends Activity> View saveAndList(Activity agregar, Class<A> history, Class<? extends ListAdapter> adapter) {
        // The history is started only after the save is confirmed, so its list is loaded with the
        // new reading in it.
        press(agregar, "Guardar");
        answer("Registro guardado");
        A screen = start(history);
        return row(screen.findViewById(R.id.listView), adapter, 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Deletes the row's reading and waits for the list to show its empty row. */
    private static void delete(View row, ListView list, Class<? extends ListAdapter> adapter) {
        click(row.findViewById(R.id.btn_eliminar));
        // Two alerts follow each other: first the question, answered with the positive button,
        // then the confirmation of the deletion.
        answer("eliminar este registro");
        answer("Registro eliminado");
        // An empty history still gets an adapter of the same kind; its first item is null, which
        // is what marks the list as empty here.
        await(() -> adapter.isInstance(list.getAdapter()) && list.getAdapter().getItem(0) == null);
    }

    @Test
    public void bloodPressureIsSavedListedWithinPickedDatesAndDeleted() throws Exception {
        login("Olga", "400");
        AgregarRegistroPresionActivity agregar = start(AgregarRegistroPresionActivity.class);
        // For these positions the row below is expected to read 120 / 80.
        select(agregar.findViewById(R.id.spinner_sistolica), 71);
        select(agregar.findViewById(R.id.spinner_diastolica), 51);
        select(agregar.findViewById(R.id.spinner_brazo), 1);
        View row = saveAndList(agregar, PresionArterialActivity.class, PresionAdapter.class);
        assertTrue(text(row, R.id.lbl_datos).startsWith("120 / 80 - Brazo "));
        // The date part is today in dd/MM/yyyy, followed by " - ".
        assertTrue(text(row, R.id.lbl_fecha).startsWith(LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " - "));

        PresionArterialActivity history = start(PresionArterialActivity.class);
        ListView list = history.findViewById(R.id.listView);
        // Waits for the full history to load before the filter is touched, so the later empty list
        // comes from the filter and not from a load still in flight.
        row(list, PresionAdapter.class, 0);
        press(history, "Elegir desde");
        // A start date of tomorrow leaves out the reading saved today, so the list is expected to
        // fall back to its empty row.
        pickDate(LocalDate.now().plusDays(1));
        press(history, "Buscar");
        await(() -> list.getAdapter().getItem(0) == null);
        press(history, "Elegir desde");
        // Yesterday to today takes the reading in again.
        pickDate(LocalDate.now().minusDays(1));
        press(history, "Elegir hasta");
        pickDate(LocalDate.now());
        press(history, "Buscar");
        await(() -> list.getAdapter().getItem(0) != null);

        delete(list.getAdapter().getView(0, null, list), list, PresionAdapter.class);
    }

    @Test
    public void cholesterolIsSavedListedAndDeleted() throws Exception {
        login("Raúl", "401");
        AgregarRegistroColesterolActivity agregar = start(AgregarRegistroColesterolActivity.class);
        select(agregar.findViewById(R.id.spinner_colesterol), 181);
        select(agregar.findViewById(R.id.spinner_tipoColesterol), 0);
        select(agregar.findViewById(R.id.spinner_trigliceridos), 151);
        select(agregar.findViewById(R.id.spinner_tipoTrigliceridos), 1);
        View row = saveAndList(agregar, ColesterolActivity.class, ColesterolAdapter.class);
        assertEquals("180 mg/dl", text(row, R.id.lbl_colesterol));
        // Triglyceride type position 1 is shown in mmo/L; the report test uses type 0 and gets
        // mg/dl.
        assertEquals("150 mmo/L", text(row, R.id.lbl_trigliceridos));

        ColesterolActivity history = start(ColesterolActivity.class);
        ListView list = history.findViewById(R.id.listView);
        delete(row(list, ColesterolAdapter.class, 0), list, ColesterolAdapter.class);
    }

    @Test
    public void sugarIsSavedListedAndDeleted() throws Exception {
        login("Inés", "402");
        AgregarRegistroAzucarActivity agregar = start(AgregarRegistroAzucarActivity.class);
        select(agregar.findViewById(R.id.spinner_azucar), 111);
        View row = saveAndList(agregar, AzucarActivity.class, AzucarAdapter.class);
        assertEquals("110 mg/dl", text(row, R.id.lbl_azucar));

        AzucarActivity history = start(AzucarActivity.class);
        ListView list = history.findViewById(R.id.listView);
        delete(row(list, AzucarAdapter.class, 0), list, AzucarAdapter.class);
    }

    @Test
    public void zeroReadingAlertsAndSavesNothing() throws Exception {
        login("Félix", "403");
        AgregarRegistroColesterolActivity agregar = start(AgregarRegistroColesterolActivity.class);
        // No spinner was moved, so every value sits at position 0, which the screen refuses as an
        // unfilled form.
        press(agregar, "Guardar");
        answer("Debes llenar todos los campos");
        ColesterolActivity history = start(ColesterolActivity.class);
        ListView list = history.findViewById(R.id.listView);
        await(() -> list.getAdapter() instanceof ColesterolAdapter);
        // Nothing reached the server: the user's history is empty, shown by a null first item.
        assertEquals(null, list.getAdapter().getItem(0));
    }

    @Test
    public void reportSendsTheReadingsOrAlertsWhenThereAreNone() throws Exception {
        login("Nora", "404");
        AzucarActivity empty = start(AzucarActivity.class);
        // The report is asked for only once the empty history has loaded.
        await(() -> ((ListView) empty.findViewById(R.id.listView)).getAdapter() != null);
        press(empty, "Enviar reporte");
        answer("No tienes resultados para enviar.");
        // With no readings, no share intent is started.
        assertEquals(null, next(empty));

        AgregarRegistroAzucarActivity agregar = start(AgregarRegistroAzucarActivity.class);
        select(agregar.findViewById(R.id.spinner_azucar), 96);
        saveAndList(agregar, AzucarActivity.class, AzucarAdapter.class);
        AzucarActivity azucar = start(AzucarActivity.class);
        row(azucar.findViewById(R.id.listView), AzucarAdapter.class, 0);
        press(azucar, "Enviar reporte");
        // The report goes out through a chooser that wraps an ACTION_SEND intent carrying the
        // readings as text.
        Intent chooser = next(azucar);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Position 96 is expected to read 95 mg/dl in the report.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(": 95 mg/dl"));

        AgregarRegistroColesterolActivity agregarColesterol = start(AgregarRegistroColesterolActivity.class);
        select(agregarColesterol.findViewById(R.id.spinner_colesterol), 201);
        select(agregarColesterol.findViewById(R.id.spinner_tipoColesterol), 0);
        select(agregarColesterol.findViewById(R.id.spinner_trigliceridos), 101);
        select(agregarColesterol.findViewById(R.id.spinner_tipoTrigliceridos), 0);
        saveAndList(agregarColesterol, ColesterolActivity.class, ColesterolAdapter.class);
        ColesterolActivity colesterol = start(ColesterolActivity.class);
        row(colesterol.findViewById(R.id.listView), ColesterolAdapter.class, 0);
        press(colesterol, "Enviar reporte");
        send = next(colesterol).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Colesterol 200 mg/dl, Trigliceridos 100 mg/dl"));
    }
}
