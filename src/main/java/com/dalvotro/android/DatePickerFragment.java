package com.dalvotro.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog starting at today. There is no control tag, so the listener gets null.
 * The listener is not kept across re-creation.
 */
public class DatePickerFragment extends DialogFragment {

    public interface OnDateSetListener {
        /** monthOfYear is 0-based, as in DatePicker. */
        void onDateSet(String controlTag, DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;

    public DatePickerFragment() {
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (listener != null) {
                    listener.onDateSet(null, view, year, monthOfYear, dayOfMonth);
                }
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
