/*
 * Lays two NumberPicker wheels side by side, one over the every_amount strings and one over
 * every_types, each positioned on the string held in the arguments. The wheels' integer values are
 * indices into those arrays. OK maps the indices back to strings, stores them in the arguments as
 * the new starting point and passes them to the listener as (type, amount). Cancel leaves the
 * arguments unchanged.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;

import java.util.Arrays;

/**
 * Picks how often a booking repeats: an amount (every_amount) and a unit (every_types) on two
 * wheels, starting at the given values. OK reports the unit and the amount.
 */
public class RecurrenceDialogFragment extends DialogFragment {

    public interface RecurrenceListener {
        void onRecurrenceSelected(String type, String amount);
    }

    private RecurrenceListener listener;
    private NumberPicker amountPicker;
    private NumberPicker typePicker;

    public static RecurrenceDialogFragment newInstance(int titleRes, String everyAmount, String everyType, RecurrenceListener listener) {
        RecurrenceDialogFragment fragment = new RecurrenceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putString("amount", everyAmount);
        args.putString("type", everyType);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public void setListener(RecurrenceListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both arrays are read in the same method that builds the wheels, so the indices read on
        // OK line up with the strings shown.
        final String[] amounts = getResources().getStringArray(R.array.every_amount);
        final String[] types = getResources().getStringArray(R.array.every_types);
        // The last choice is kept in the arguments, so a reused or re-created dialog starts there.
        amountPicker = createPicker(amounts, args.getString("amount"));
        typePicker = createPicker(types, args.getString("type"));
        LinearLayout wheels = new LinearLayout(getActivity());
        wheels.setGravity(Gravity.CENTER);
        wheels.addView(amountPicker);
        wheels.addView(typePicker);
        return DialogHelper.createAlertBuilder(getActivity())
                .a(args.getInt("title"))
                .setView(wheels)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getValue is an index from 0 to length - 1, so it picks the very string
                        // the wheel displays.
                        String amount = amounts[amountPicker.getValue()];
                        String type = types[typePicker.getValue()];
                        getArguments().putString("amount", amount);
                        getArguments().putString("type", type);
                        if (listener != null) {
                            // Note the order: type first, then amount, the reverse of
                            // newInstance's parameters.
                            listener.onRecurrenceSelected(type, amount);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private NumberPicker createPicker(String[] values, String selected) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        // The displayed strings replace the numbers 0 to length - 1, so the picker's value stays
        // an index.
        picker.setDisplayedValues(values);
        // indexOf gives -1 for a null or unknown value, and max turns that into 0, so the wheel
        // then starts on the first entry.
        picker.setValue(Math.max(Arrays.asList(values).indexOf(selected), 0));
        return picker;
    }
}
