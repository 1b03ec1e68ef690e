package com.dalvotro.android;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker dialog starting at the current time. The listener gets the control tag set last,
 * so one instance can serve several fields. Listener and tag are not kept across re-creation.
 */
public class TimePickerFragment extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(String tag, TimePicker view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private String controlTag;

    public TimePickerFragment() {
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setControlTag(String tag) {
        this.controlTag = tag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (listener != null) {
                    listener.onTimeSet(controlTag, view, hourOfDay, minute);
                }
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }
}
