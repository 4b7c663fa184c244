/*
 * Drives the screen for adding and editing medications through its pickers, spinners and dialogs,
 * and checks the results both in the medication list and through ServerClient. pickDate, pickTime
 * and select act on the latest dialog or on a given spinner, the way a person would, and idle the
 * looper so the screen's handlers run. The first test covers the whole life of one entry,
 * including saving it again from its stale edit intent after it has been deleted. The other tests
 * cover the alerts shown when a medication has not been picked, when the dates are equal, when the
 * time dialog was cancelled, and when a search finds nothing.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.android.controlmed.adapters.PastilleroAdapter;
import com.jalvatra.android.controlmed.data.ServerClient;

import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PastilleroTest extends AppTest {

    static void pickDate(LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // java.time months run from 1 to 12, while the picker's months start at 0, so May becomes
        // 4.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Calls the listener directly after setting the position, so the screen records the choice
        // before the next step.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private JSONArray pastillero(String user) {
        // Returns null if the reply has no RESULTS. Callers assume it is present.
        return call(h -> ServerClient.getPastillero(user, null, null, h)).optJSONArray("RESULTS");
    }

    @Test
    public void addListEditAndDeleteAMedication() throws Exception {
        String user = login("Elena", "300");
        AgregarMedicamentoActivity agregar = start(AgregarMedicamentoActivity.class);
        AutoCompleteTextView medicamento = agregar.findViewById(R.id.field_medicamento);
        medicamento.setText("a");
        // A search for "a" loads the medication names into the dropdown.
        press(agregar, "Buscar");
        await(() -> medicamento.getAdapter() != null);
        // Typing on filters the dropdown; its first name is picked.
        medicamento.setText("Losar");
        // Typing "Losar" filters the dropdown down to one name.
        await(() -> medicamento.getAdapter().getCount() == 1);
        assertEquals("Losartán 50 mg", medicamento.getAdapter().getItem(0));
        medicamento.setText("Losartán 50 mg");
        // Picking the first item sets the medication that will be saved.
        medicamento.getOnItemClickListener().onItemClick(null, null, 0, 0);

        press(agregar, "Elegir desde");
        pickDate(LocalDate.now());
        press(agregar, "Elegir hasta");
        pickDate(LocalDate.now().plusDays(30));
        press(agregar, "Frecuencia y horas");
        Dialog frecuencia = ShadowDialog.getLatestDialog();
        frecuencia.findViewById(R.id.btn_hora1).performClick();
        // Picking 8:40 shows 08:30 a.m on the label, and the list later shows the same time.
        pickTime(8, 40);
        assertEquals("08:30 a.m", ((TextView) frecuencia.findViewById(R.id.lbl_hora1)).getText().toString());
        frecuencia.findViewById(R.id.btn_guardar).performClick();
        // The dose spinner's position is the dose itself: 2 here, and 3 after the edit.
        select(agregar.findViewById(R.id.spinner_dosis), 2);
        // Position 20 of the inventory spinner later shows as "20 dosis".
        select(agregar.findViewById(R.id.spinner_inventario), 20);
        agregar.findViewById(R.id.btn_agregar_medicamento).performClick();
        answer("guardado");
        // A successful save closes the screen.
        assertTrue(agregar.isFinishing());

        MedicamentosActivity lista = start(MedicamentosActivity.class);
        ListView list = lista.findViewById(R.id.listView);
        View row = row(list, PastilleroAdapter.class, 0);
        assertEquals("Losartán 50 mg", ((TextView) row.findViewById(R.id.lbl_medicamento)).getText().toString());
        assertEquals("08:30 a.m", ((TextView) row.findViewById(R.id.lbl_hora)).getText().toString());
        assertEquals("20 dosis", ((TextView) row.findViewById(R.id.lbl_inventario)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.burbuja_plan_paciente).getVisibility());

        row.findViewById(R.id.btn_editar).performClick();
        Intent edit = next(lista);
        // The edit intent is kept so it can be opened again later, after the entry is deleted.
        AgregarMedicamentoActivity editar = start(AgregarMedicamentoActivity.class, edit);
        select(editar.findViewById(R.id.spinner_dosis), 3);
        editar.findViewById(R.id.btn_agregar_medicamento).performClick();
        answer("guardado");
        assertEquals(1, pastillero(user).length());
        assertEquals(3, pastillero(user).getJSONObject(0).getInt("DOSIS"));
        // The edit replaced the existing entry rather than adding one. The entry still refers to
        // medication 5, Losartán.
        assertEquals("5", pastillero(user).getJSONObject(0).getString("MEDICAMENTOID"));

        row.findViewById(R.id.btn_borrar).performClick();
        answer("eliminar");
        // The list reloads after the deletion. An empty list may report either no rows or a null
        // first item.
        await(() -> list.getAdapter().getCount() == 0 || list.getAdapter().getItem(0) == null);
        assertEquals(0, pastillero(user).length());

        // Saving the deleted entry is refused, and save can be pressed again.
        AgregarMedicamentoActivity stale = start(AgregarMedicamentoActivity.class, edit);
        stale.findViewById(R.id.btn_agregar_medicamento).performClick();
        answer("No existe ese medicamento");
        assertTrue(stale.findViewById(R.id.btn_agregar_medicamento).isEnabled());
    }

    @Test
    public void savingWithNoMedicationPickedAlertsAndSendsNothing() throws Exception {
        String user = login("Tomás", "301");
        AgregarMedicamentoActivity agregar = start(AgregarMedicamentoActivity.class);
        ((TextView) agregar.findViewById(R.id.field_medicamento)).setText("Aspirina");
        // Text typed without picking from the dropdown counts as no medication chosen.
        agregar.findViewById(R.id.btn_agregar_medicamento).performClick();
        answer("Debes llenar todos los campos");
        // After the alert the save button works again, and nothing has reached the server.
        assertTrue(agregar.findViewById(R.id.btn_agregar_medicamento).isEnabled());
        assertEquals(0, pastillero(user).length());
    }

    @Test
    public void equalDatesAreRefused() throws Exception {
        login("Sara", "302");
        AgregarMedicamentoActivity agregar = start(AgregarMedicamentoActivity.class);
        AutoCompleteTextView medicamento = agregar.findViewById(R.id.field_medicamento);
        medicamento.setText("metformina");
        press(agregar, "Buscar");
        await(() -> medicamento.getAdapter() != null);
        medicamento.getOnItemClickListener().onItemClick(null, null, 0, 0);
        press(agregar, "Elegir desde");
        pickDate(LocalDate.now());
        press(agregar, "Elegir hasta");
        pickDate(LocalDate.now());
        // Every other field is set, so only the time decides which alert appears.
        select(agregar.findViewById(R.id.spinner_dosis), 1);
        // A time picked in a cancelled dialog is not kept.
        press(agregar, "Frecuencia y horas");
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.btn_hora1).performClick();
        pickTime(9, 0);
        cancelled.findViewById(R.id.btn_cancelar).performClick();
        agregar.findViewById(R.id.btn_agregar_medicamento).performClick();
        // The time picked in the cancelled dialog was discarded, so the fields are still
        // incomplete.
        answer("Debes llenar todos los campos");
        press(agregar, "Frecuencia y horas");
        Dialog frecuencia = ShadowDialog.getLatestDialog();
        frecuencia.findViewById(R.id.btn_hora1).performClick();
        pickTime(9, 0);
        frecuencia.findViewById(R.id.btn_guardar).performClick();
        agregar.findViewById(R.id.btn_agregar_medicamento).performClick();
        // With a time saved, the same start and end date is what gets refused.
        answer("no deben ser las mismas");
    }

    @Test
    public void searchWithNoMatchSaysSo() throws Exception {
        login("Iván", "303");
        AgregarMedicamentoActivity agregar = start(AgregarMedicamentoActivity.class);
        ((TextView) agregar.findViewById(R.id.field_medicamento)).setText("zzz");
        press(agregar, "Buscar");
        // A search with no match shows an alert instead of filling the dropdown.
        answer("ningun medicamento");
    }
}
