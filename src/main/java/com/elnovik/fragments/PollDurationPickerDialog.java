/*
 * Lets the user pick how long a poll stays open, as days, hours and minutes (up to 7 days). OK
 * hands the length in milliseconds to the host activity when it implements
 * OnPollLengthValueSet; the value is checked only when the poll is posted.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;

import java.util.concurrent.TimeUnit;

public class PollDurationPickerDialog extends DialogFragment {
    public static final String TAG = "poll_duration_picker";

    /**
     * Bounds the day picker only, so the longest pick is 7 days 23 hours 59 minutes, which is
     * 691,140,000 ms.
     */
    private static final int MAX_DAYS = 7;
    private static final int DEFAULT_DAYS = 3;

    public interface OnPollLengthValueSet {
        void onPollLengthSet(long millis);
    }

    /**
     * Set in onCreateDialog and null before it runs, which is why onSaveInstanceState checks days
     * first.
     */
    private NumberPicker days;
    private NumberPicker hours;
    private NumberPicker minutes;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_poll_duration_picker, null, false);
        days = view.findViewById(R.id.picker_days);
        hours = view.findViewById(R.id.picker_hours);
        minutes = view.findViewById(R.id.picker_minutes);

        days.setMinValue(0);
        days.setMaxValue(MAX_DAYS);
        hours.setMinValue(0);
        hours.setMaxValue(23);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        // A new dialog starts at 3 days; hours and minutes keep the pickers' starting value. After
        // recreation the values come back under the same keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            days.setValue(DEFAULT_DAYS);
        } else {
            days.setValue(savedInstanceState.getInt("days", DEFAULT_DAYS));
            hours.setValue(savedInstanceState.getInt("hours", 0));
            minutes.setValue(savedInstanceState.getInt("minutes", 0));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.poll_duration);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = getActivity();
                // If the host activity does not implement the callback, OK only closes the dialog.
                if (activity instanceof OnPollLengthValueSet) {
                    ((OnPollLengthValueSet) activity).onPollLengthSet(getSelectedMillis());
                }
            }
        });
        // A null listener means Cancel just dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    private long getSelectedMillis() {
        // Each picker is converted separately and the results are added; for example 1 day, 2
        // hours and 30 minutes gives 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms.
        return TimeUnit.DAYS.toMillis(days.getValue())
                + TimeUnit.HOURS.toMillis(hours.getValue())
                + TimeUnit.MINUTES.toMillis(minutes.getValue());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // When state is saved before the dialog view exists, nothing is written, and a restore
        // then falls back to the defaults.
        if (days != null) {
            outState.putInt("days", days.getValue());
            outState.putInt("hours", hours.getValue());
            outState.putInt("minutes", minutes.getValue());
        }
    }
}
