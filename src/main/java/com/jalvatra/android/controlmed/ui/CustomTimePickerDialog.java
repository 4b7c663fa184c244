package com.jalvatra.android.controlmed.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * TimePickerDialog en pasos de 15 minutos: el minuto llega al listener redondeado hacia abajo.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    public static final int TIME_PICKER_INTERVAL = 15;

    public CustomTimePickerDialog(Context context, final OnTimeSetListener listener, int hourOfDay,
                                  int minute, boolean is24HourView) {
        super(context, new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                listener.onTimeSet(view, hour, getRoundedMinute(minute));
            }
        }, hourOfDay, getRoundedMinute(minute), is24HourView);
    }

    /**
     * The step of minute m, taking m past 59 modulo 60: 7 gives 0, 50 gives 45, 67 gives 0.
     */
    public static int getRoundedMinute(int minute) {
        return (minute % 60) / TIME_PICKER_INTERVAL * TIME_PICKER_INTERVAL;
    }
}
