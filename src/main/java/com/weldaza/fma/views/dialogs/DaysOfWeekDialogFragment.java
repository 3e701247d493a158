/*
 * Shows a multiple-choice list of the given day labels over a working copy of the checked flags.
 * Taps change only that copy, and OK writes a clone of it back into the arguments before handing
 * another clone to the listener. The working copy survives re-creation through the saved state,
 * while the arguments hold the last confirmed choice. Cancel discards the copy.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.util.DialogHelper;

/**
 * Multiple choice of weekdays. OK reports the days and which of them are checked.
 */
public class DaysOfWeekDialogFragment extends DialogFragment {

    public interface DaysOfWeekListener {
        void onDaysSelected(String[] days, boolean[] selectedDays);
    }

    private DaysOfWeekListener listener;
    /**
     * Working flags, one per day and index-aligned with the days array; the multi-choice list
     * edits it in place.
     */
    private boolean[] checked;

    public static DaysOfWeekDialogFragment newInstance(int titleRes, String[] days, boolean[] selectedDays, DaysOfWeekListener listener) {
        DaysOfWeekDialogFragment fragment = new DaysOfWeekDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putStringArray("days", days);
        args.putBooleanArray("selected", selectedDays);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public void setListener(DaysOfWeekListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String[] days = args.getStringArray("days");
        // The confirmed choice is kept in the arguments, so a reused dialog starts from it.
        checked = savedInstanceState != null ? savedInstanceState.getBooleanArray("checked")
                : args.getBooleanArray("selected").clone();
        return DialogHelper.createAlertBuilder(getActivity())
                .a(args.getInt("title"))
                .setMultiChoiceItems(days, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the tapped row's index, so it indexes days and checked alike.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cloned so that later taps in a reused dialog can't alter the stored
                        // confirmed choice; the listener also gets a clone of its own.
                        getArguments().putBooleanArray("selected", checked.clone());
                        if (listener != null) {
                            listener.onDaysSelected(days, checked.clone());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the working flags, so a rotation keeps unconfirmed taps instead of falling back to
        // the confirmed choice.
        outState.putBooleanArray("checked", checked);
    }
}
