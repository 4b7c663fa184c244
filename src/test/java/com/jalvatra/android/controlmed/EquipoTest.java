/*
 * Runs a patient joining and leaving a team across the team screens, against the backend
 * replacement. Each login replaces the stored user, and later steps change the user directly
 * through UserPreferences, so each screen works as whoever is stored when it sends its request.
 * join drives the join dialog, and answer closes the alert each server reply raises. The second
 * test counts the children of the content layout to check that no overlay stays behind after
 * failed or repeated requests.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.android.controlmed.adapters.MiEquipoAdapter;
import com.jalvatra.android.controlmed.adapters.NotificacionesAdapter;
import com.jalvatra.android.controlmed.adapters.SoyParteDeAdapter;
import com.jalvatra.android.controlmed.data.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EquipoTest extends AppTest {

    /**
     * Presses the screen's join button, fills the dialog that opens, and saves. The dialog is
     * returned so callers can check whether it stayed open.
     */
    private static Dialog join(SoyParteDeActivity screen, String cedula, String codigo) {
        press(screen, "Unirme a un equipo");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.field_cedula)).setText(cedula);
        ((TextView) dialog.findViewById(R.id.field_codigo)).setText(codigo);
        click(dialog.findViewById(R.id.btn_guardar));
        return dialog;
    }

    private static String nombre(View row) {
        return ((TextView) row.findViewById(R.id.lbl_nombre)).getText().toString();
    }

    @Test
    public void joinSeeAndLeaveATeamThenTheOwnerRemovesAMember() throws Exception {
        // The second login leaves Mateo as the stored user, so the screen opens for the member.
        String owner = login("Julia", "700");
        String member = login("Mateo", "701");
        SoyParteDeActivity screen = start(SoyParteDeActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        // Waiting for the first load keeps the join's reload from racing with it.
        row(list, SoyParteDeAdapter.class, 0);
        // 700 is Julia's cédula. The code "Hijo" reappears in the owner's notification.
        join(screen, "700", "Hijo");
        answer("Ahora eres parte del equipo de Julia");
        // After the join, the list reloads and its first row becomes Julia's team.
        await(() -> list.getAdapter().getItem(0) != null);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Julia", nombre(row));

        click(row.findViewById(R.id.btn_ver));
        Intent controles = next(screen);
        assertEquals(MisControlesActivity.class.getName(), controles.getComponent().getClassName());
        // The team's controls open with the owner's ID as EQUIPO.
        assertEquals(owner, controles.getStringExtra("EQUIPO"));

        // Switching to the owner shows the join from her side.
        new UserPreferences(context).setUserId(owner);
        NotificacionesActivity avisos = start(NotificacionesActivity.class);
        View aviso = row(avisos.findViewById(R.id.listView), NotificacionesAdapter.class, 0);
        assertEquals("Mateo se unió a tu equipo (Hijo)", ((TextView) aviso.findViewById(R.id.label1)).getText().toString());

        IntegrantesMiEquipoActivity equipo = start(IntegrantesMiEquipoActivity.class);
        ListView miembros = equipo.findViewById(R.id.listView);
        assertEquals("Mateo", nombre(row(miembros, MiEquipoAdapter.class, 0)));
        click(miembros.getAdapter().getView(0, null, miembros).findViewById(R.id.btn_eliminar));
        // The first alert confirms the removal and the second reports the server's reply. The list
        // then reloads empty.
        answer("eliminar este usuario");
        answer("Equipo actualizado");
        await(() -> miembros.getAdapter().getItem(0) == null);

        // The earlier screen is still open. With Mateo stored again, he rejoins and then leaves on
        // his own.
        new UserPreferences(context).setUserId(member);
        join(screen, "700", "Hijo");
        answer("Ahora eres parte");
        await(() -> list.getAdapter().getItem(0) != null);
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.btn_eliminar));
        answer("ser parte de este equipo");
        answer("Equipo actualizado");
        await(() -> list.getAdapter().getItem(0) == null);
    }

    @Test
    public void unknownCedulaShowsTheServerErrorAndEmptyFieldsAlert() throws Exception {
        login("Pablo", "702");
        SoyParteDeActivity screen = start(SoyParteDeActivity.class);
        row(screen.findViewById(R.id.listView), SoyParteDeAdapter.class, 0);
        ViewGroup root = screen.findViewById(R.id.contentLayout);
        // Child count before any request, so an overlay left behind would show up as an extra
        // child.
        int views = root.getChildCount();
        Dialog dialog = join(screen, "999", "Amigo");
        answer("No existe un paciente con esa cédula");
        // After a server error the dialog stays open for another try.
        assertEquals(true, dialog.isShowing());
        assertEquals(views, root.getChildCount());
        // An empty cédula is refused with an alert.
        Dialog empty = join(screen, "", "Amigo");
        answer("Debes llenar todos los campos");

        // Two taps before the replies leave no overlay behind.
        ((TextView) empty.findViewById(R.id.field_cedula)).setText("999");
        empty.findViewById(R.id.btn_guardar).performClick();
        empty.findViewById(R.id.btn_guardar).performClick();
        // Both taps must be cleared by the time the replies arrive.
        await(() -> root.getChildCount() == views);
    }
}
