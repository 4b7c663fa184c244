/*
 * Shows a medication list. Each raw server record is first copied by getJson into a new record
 * with a joined HORA text and a PERIODO line. getView binds those copies to rows whose edit and
 * delete buttons call back into MedicamentosActivity. A record missing any expected key is dropped
 * when the adapter is built. A second constructor builds a one-row placeholder from an empty-state
 * layout.
 */
package com.jalvatra.android.controlmed.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.android.controlmed.MedicamentosActivity;
import com.jalvatra.android.controlmed.R;
import com.jalvatra.android.controlmed.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PastilleroAdapter extends ArrayAdapter<JSONObject> {
    private MedicamentosActivity context;
    private int layoutResourceId;
    public JSONObject data[];
    /**
     * When true, getView returns the inflated row without reading data.
     */
    private boolean empty;
    /**
     * When non-null, getView hides the edit and delete buttons of each row it binds.
     */
    String equipo;

    public PastilleroAdapter(MedicamentosActivity context, JSONObject[] data, String equipo) {
        super(context, R.layout.row_pastillero, data);
        this.context = context;
        layoutResourceId = R.layout.row_pastillero;

        // Each record is rebuilt by getJson. One that throws JSONException is left out and only
        // printed, so the list can end up shorter than the input.
        List<JSONObject> list = new ArrayList<JSONObject>();
        for ( int i=0; i< data.length; i++) {
            JSONObject json = data[i];
            try {
                list.add(getJson( json ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.equipo = equipo;
        // If no record survives, data becomes an empty array, so getCount returns 0 and no rows
        // are shown.
        if ( list.size() == 0) {
            empty = true;
            this.data = new JSONObject[0];
        } else {
            // The parameter is reused for the filtered array. The superclass still holds the array
            // that was passed in, but getCount and getView read this field.
            data = new JSONObject[list.size()];
            for (int i = 0 ; i < list.size(); i++) {
                data[i] = list.get(i);
            }
            this.data = data;
            empty = false;
        }
    }

    /**
     * Placeholder adapter: one null entry makes getCount return 1, so the list shows a single
     * empty-state row, and empty keeps getView from touching the null record.
     */
    public PastilleroAdapter(MedicamentosActivity context) {
        super(context, R.layout.row_pastillero_empty, new JSONObject[1]);
        this.context = context;
        layoutResourceId = R.layout.row_pastillero_empty;
        this.data = new JSONObject[1];
        empty = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        if (convertView == null) {
            row = context.getLayoutInflater().inflate(layoutResourceId, null,
                    false);

            holder = new RowHolder();
            holder.hora = row.findViewById(R.id.lbl_hora);
            holder.nombre = row.findViewById(R.id.lbl_medicamento);
            holder.inventario = row
                    .findViewById(R.id.lbl_inventario);
            holder.adherencia = row.findViewById(R.id.lbl_adherencia);
            holder.editar = row.findViewById(R.id.btn_editar);
            holder.borrar = row.findViewById(R.id.btn_borrar);
            holder.planSeleccionado = row
                    .findViewById(R.id.lbl_plan_seleccionado);
            holder.planTitulo = row
                    .findViewById(R.id.lbl_plan_paciente);
            holder.planPacienteLayout = row
                    .findViewById(R.id.burbuja_plan_paciente);
            row.setTag(holder);
        } else {
            holder = (RowHolder) row.getTag();
        }

        if (empty) {
            return row;
        }

        // json is final, so the click listeners below capture the record of this position. A
        // recycled row gets fresh listeners each time it is bound.
        final JSONObject json = data[position];
        try {
            // setSelected(true) is the state a TextView needs to run marquee scrolling of long
            // text when its layout sets marquee ellipsizing.
            holder.hora.setSelected(true);
            holder.nombre.setSelected(true);
            holder.planTitulo.setSelected(true);

            holder.hora.setText(json.getString("HORA"));

            holder.nombre.setText(json.getString("NOMBRE"));
            holder.inventario.setText(json.getString("INVENTARIO") + " dosis");
            holder.adherencia.setText(json.getString("ADHERENCIA"));
            holder.planSeleccionado.setText(json.getString("PLANMENSAJE"));

            holder.editar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    context.editMed(json);

                }
            });

            // INVISIBLE rather than GONE keeps the button's space, so the row layout stays the
            // same with or without equipo.
            if ( equipo != null) {
                holder.editar.setVisibility(View.INVISIBLE);
            }

            holder.borrar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    context.borrarMed(json);
                }
            });

            if ( equipo != null) {
                holder.borrar.setVisibility(View.INVISIBLE);
            }


            // PLANPACIENTE is compared as text, and only "0" hides the plan bubble. Both branches
            // set visibility, so a recycled row does not keep the previous record's state.
            if (json.getString("PLANPACIENTE").equals("0")) {
                holder.planPacienteLayout.setVisibility(View.GONE);
            } else {
                holder.planPacienteLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

    private static class RowHolder {
        TextView hora;
        TextView nombre;
        TextView adherencia;
        TextView inventario;
        ImageButton editar;
        ImageButton borrar;
        TextView planSeleccionado;
        TextView planTitulo;
        RelativeLayout planPacienteLayout;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    /**
     * Copies the fields the rows and callbacks use into a new object and adds the derived PERIODO
     * and HORA. Any missing key, or a non-numeric HORA1..HORA4, FUTURO or FRECUENCIA, throws, and
     * the constructor then drops the record.
     */
    private JSONObject getJson(JSONObject json) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("ID", json.getString("ID"));
        response.put("MEDICAMENTOID", json.getString("MEDICAMENTOID"));
        response.put("NOMBRE", json.getString("NOMBRE"));
        response.put("RECORDATORIO", json.getString("RECORDATORIO"));
        response.put("DESDE", json.getString("DESDE"));
        response.put("DESDE_F", json.getString("DESDE_F"));
        response.put("HASTA", json.getString("HASTA"));
        response.put("HASTA_F", json.getString("HASTA_F"));

        // For DESDE d and HASTA h the text is "Periodo: De d a h".
        response.put("PERIODO",
                String.format("Periodo: De %s a %s", json.getString("DESDE"),
                        json.getString("HASTA")));

        // Join the non-zero HORA1..HORA4 values as readable times
        int hora;
        StringBuilder horaFull = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            hora = json.getInt("HORA" + (i + 1));
            if (hora != 0) {
                // A separator goes before every time except the first. For HORA1..HORA4 = 800, 0,
                // 2000, 0, only slots 1 and 3 are kept, giving the converted 800 and 2000 joined
                // by " - ". If all four slots are 0, the text stays empty.
                if (!horaFull.toString().equals("")) {
                    horaFull.append(" - ");
                }
                horaFull.append(UiUtils.militaryToTime(hora));
            }
		}
        Log.d("Hora", String.valueOf(horaFull));

        response.put("HORA", horaFull);
        response.put("HORA1", json.getString("HORA1"));
        response.put("HORA2", json.getString("HORA2"));
        response.put("HORA3", json.getString("HORA3"));
        response.put("HORA4", json.getString("HORA4"));
        response.put("DOSIS", json.getString("DOSIS"));
        response.put("INVENTARIO", json.getString("INVENTARIO"));
        response.put("ADHERENCIA", json.getString("ADHERENCIA"));
        response.put("PLANPACIENTE", json.getString("PLANPACIENTE"));
        response.put("PLANMENSAJE", json.getString("PLANMENSAJE"));
        response.put("FUTURO", json.getInt("FUTURO"));
        response.put("FRECUENCIA", json.getInt("FRECUENCIA"));
        return response;
    }
}
