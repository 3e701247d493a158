/*
 * Dialog with a multi-line EditText for a note, filled from the "notes" argument. Save writes the
 * text back into the arguments before telling the listener, so a re-created dialog opens with the
 * saved text; Cancel changes nothing. setNotes updates the argument and, once the dialog exists,
 * the field too.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;

/**
 * Edits a free-text note (e.g. appointment notes). Save reports the text to the listener.
 */
public class NotesDialog extends DialogFragment {

    public interface OnNotesSavedListener {
        void onNotesChanged(String notes);
    }

    private OnNotesSavedListener listener;
    private EditText notesField;

    /**
     * The listener is a field, not an argument, so a re-created dialog has none until setListener
     * is called; the null check on Save covers that case.
     */
    public static NotesDialog newInstance(int titleRes, String notes, OnNotesSavedListener listener) {
        NotesDialog dialog = new NotesDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putString("notes", notes);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    public void setNotes(String notes) {
        // Assumes the arguments exist, as newInstance sets them.
        getArguments().putString("notes", notes);
        if (notesField != null) {
            notesField.setText(notes);
        }
    }

    public void setListener(OnNotesSavedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each creation builds a fresh field from the argument; before that, setNotes changes only
        // the argument.
        notesField = new EditText(getActivity());
        notesField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        notesField.setMinLines(3);
        notesField.setText(getArguments().getString("notes"));
        return DialogHelper.createAlertBuilder(getActivity())
                .a(getArguments().getInt("title"))
                .setView(notesField)
                .setPositiveButton(R.string.save_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text is kept as typed, without trimming, and an empty field gives an
                        // empty string.
                        String notes = notesField.getText().toString();
                        getArguments().putString("notes", notes);
                        if (listener != null) {
                            listener.onNotesChanged(notes);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
