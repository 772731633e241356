/*
 * A TimePickerDialog whose onTimeChanged has an empty body, so none of the superclass's handling
 * of a changed time runs and the title stays as set.
 */
package com.obtazo.reels.utils.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog whose title stays as set while the user changes the time.
 */
public class NonUpdateTitileTimePickerDialog extends TimePickerDialog {

    public NonUpdateTitileTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // the title is left alone
    }
}
