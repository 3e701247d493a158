/*
 * Dialog that sums up a multi-class booking. onCreateDialog sorts each class as clean (no merged
 * messages) or not, shows all classes with their messages in a fully expanded list, and picks the
 * style and buttons from that sort. Both buttons report to one click listener, which tells them
 * apart by the which argument, and onDismiss passes the dismissal on. The listeners are held in
 * fields, not in the arguments, so a fragment re-created by the framework has neither.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.ExpandableListView;

import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.adapters.ClassMessageAdapter;
import com.weldaza.realfc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary after booking several classes: each class with its messages. When at least one class
 * was booked cleanly it offers to add them to the calendar (positive); OK is neutral. Both go to
 * the listener; the extra listener is called when the dialog is dismissed.
 */
public class BookingSummaryDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener listener;
    private android.app.a_2.c_2 dismissListener;

    public static BookingSummaryDialogFragment newInstance(int titleRes, List<ClassData> classes,
            DialogInterface.OnClickListener listener, android.app.a_2.c_2 dismissListener) {
        BookingSummaryDialogFragment dialog = new BookingSummaryDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        // The list is copied into an ArrayList because the Bundle stores parcelable lists only as
        // that type.
        args.putParcelableArrayList("classes", new ArrayList<>(classes));
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.dismissListener = dismissListener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<ClassData> classes = getArguments().getParcelableArrayList("classes");
        boolean anyBooked = false;
        boolean anyFailed = false;
        // With three classes of which one has messages, anyBooked and anyFailed both become true,
        // so the warning style is used and the calendar button still appears. An empty list leaves
        // both false, which gives the success style and no calendar button.
        for (ClassData classData : classes) {
            boolean clean = classData.getMergedMessages() == null || classData.getMergedMessages().isEmpty();
            anyBooked |= clean;
            anyFailed |= !clean;
        }
        ExpandableListView list = new ExpandableListView(getActivity());
        ClassMessageAdapter adapter = new ClassMessageAdapter(getActivity(), classes);
        list.setAdapter(adapter);
        // Every group is expanded so the messages show without a tap.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            list.expandGroup(i);
        }
        android.app.a_2.a_3 builder = DialogHelper.createAlertBuilder(getActivity());
        builder.a(anyFailed ? android.app.a_2.b_2.WARNING_DIALOG : android.app.a_2.b_2.SUCCESS_DIALOG)
                .a(getArguments().getInt("title"))
                .setView(list)
                .setNeutralButton(android.R.string.ok, listener);
        if (anyBooked) {
            builder.setPositiveButton(R.string.class_add_to_calendar, listener);
        }
        return builder.create();
    }

    /** The dialog's own dismiss listener is this fragment's, so the dismissal is handed on here. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.a(dialog);
        }
    }
}
