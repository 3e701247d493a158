/*
 * Shows a NumberPicker wheel of strings in an alert dialog and reports the item under the wheel
 * when OK is pressed. newInstance turns the list into an array and resolves the starting position,
 * storing both in the arguments. onCreateDialog rebuilds the wheel from those arguments. The OK
 * handler passes the picker, the chosen string and its index to the listener, which is held only
 * in a field. Start and stop are forwarded to the New Relic state monitor.
 */
package com.weldaza.fma.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.util.List;

@Instrumented
public class SingleChoicePickerDialog extends DialogFragment implements TraceFieldInterface {

    public interface OnItemPickedListener {
        void onItemPicked(NumberPicker picker, String selectedItem, int position);
    }

    private NumberPicker picker;
    private OnItemPickedListener listener;
    private String[] items;

    public static SingleChoicePickerDialog newInstance(int title, List<String> items, String selectedItem, OnItemPickedListener listener) {
        SingleChoicePickerDialog dialog = new SingleChoicePickerDialog();
        Bundle args = new Bundle();
        dialog.listener = listener;
        args.putInt("title", title);
        String[] itemsArray = items.toArray(new String[items.size()]);
        // A null or missing item starts at 0, because indexOf's -1 is raised to 0. With items A, B
        // and C, "C" gives 2 and "D" gives 0.
        int selectedItemPosition = selectedItem != null? Math.max(items.indexOf(selectedItem), 0) : 0;
        args.putSerializable("items", itemsArray);
        args.putInt("selectedItemPosition", selectedItemPosition);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();

        if(bundle != null) {
            // The items array is kept in a field because the OK handler and setSelectedItem index
            // into it.
            items = (String[])bundle.getSerializable("items");
        }

        AlertDialog.Builder builder = DialogHelper.createAlertBuilder(this.getActivity());
        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View picker = inflater.inflate(R.layout.single_week_picker, (ViewGroup) getView(), false);
        this.picker = (NumberPicker)picker.findViewById(R.id.wheel);
        // Wheel values are array indices, so value n displays items[n]; three items give the range
        // 0 to 2.
        this.picker.setMinValue(0);
        this.picker.setMaxValue(items.length - 1);
        this.picker.setDisplayedValues(items);
        int selectedItemPosition = bundle.getInt("selectedItemPosition");
        this.picker.setValue(selectedItemPosition);

        builder.setTitle(bundle.getInt("title"));
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a neutral-button click with a listener present is reported, and the
                // position is read from the wheel at click time.
                if(which == DialogInterface.BUTTON_NEUTRAL && listener != null) {
                    int position = SingleChoicePickerDialog.this.picker.getValue();
                    listener.onItemPicked(SingleChoicePickerDialog.this.picker, items[position], position);
                }
            }
        });

        builder.setView(picker);
        return builder.create();
    }

    /**
     * Selects the first item equal to selectedItem, or position 0 when there is none or it is
     * null. It needs items and picker, so call it only after onCreateDialog.
     */
    public void setSelectedItem(String selectedItem) {
        int position = 0;
        if(selectedItem != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(selectedItem)) {
                    position = i;
                    break;
                }
            }
        }
        picker.setValue(position);
    }

    /**
     * Required by TraceFieldInterface; no trace is kept.
     */
    @Override
    public void _nr_setTrace(Trace trace) {
        // Nothing to record
    }

    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
