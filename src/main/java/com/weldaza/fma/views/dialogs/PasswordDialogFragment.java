/*
 * Builds an alert with one password-masked text field and forwards both OK and Cancel, together
 * with this fragment and the button code, to a single listener, which then calls getPassword() and
 * decides what to do. The field is rebuilt each time the dialog is created.
 */
package com.weldaza.fma.views.dialogs;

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
 * Asks for the account password (e.g. to convert an account). Both buttons go to the listener,
 * which reads the typed text with getPassword().
 */
public class PasswordDialogFragment extends DialogFragment {

    public interface PasswordListener {
        void onButtonClicked(DialogFragment dialog, int which);
    }

    private PasswordListener listener;
    private EditText passwordField;

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    public CharSequence getPassword() {
        // Before onCreateDialog has built the field this returns an empty string; afterwards it
        // returns the field's live Editable, not a snapshot of the text.
        return passwordField != null ? passwordField.getText() : "";
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        passwordField = new EditText(getActivity());
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint(R.string.login_password_hint);
        // One handler serves both buttons; which is the DialogInterface button constant, e.g.
        // BUTTON_POSITIVE for OK, so the listener can tell the buttons apart.
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onButtonClicked(PasswordDialogFragment.this, which);
                }
            }
        };
        return DialogHelper.createAlertBuilder(getActivity())
                .a(R.string.password_dialog_title)
                .setMessage(R.string.password_dialog_message)
                .setView(passwordField)
                .setPositiveButton(android.R.string.ok, buttons)
                .setNegativeButton(android.R.string.cancel, buttons)
                .create();
    }
}
