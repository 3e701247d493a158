/*
 * Builds the account-exists dialog from a single "flag" argument set through setFlag, choosing
 * between an OK-only message and a sign-in offer. The one click listener is passed to every
 * button, so the caller tells the choice by the which argument.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;

/**
 * "Account already exists" dialog. With the flag set the user name is taken and the dialog only
 * informs (OK); without it the e-mail is registered and the dialog offers to sign in (positive)
 * or cancel. Every button goes to the listener.
 */
public class OptionDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener listener;

    public void setFlag(boolean usernameTaken) {
        // Each call replaces the whole arguments bundle.
        Bundle args = new Bundle();
        args.putBoolean("flag", usernameTaken);
        setArguments(args);
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without setFlag there are no arguments, and the dialog falls back to the sign-in offer.
        boolean usernameTaken = getArguments() != null && getArguments().getBoolean("flag");
        android.app.a_2.a_3 builder = DialogHelper.createAlertBuilder(getActivity());
        builder.a(android.app.a_2.b_2.WARNING_DIALOG).a(R.string.dialog_account_already_exists_username_title);
        // For example, setFlag(true) gives a single OK button, while setFlag(false) gives Login
        // and Cancel.
        if (usernameTaken) {
            builder.setMessage(R.string.dialog_account_already_exists_username_message)
                    .setNeutralButton(android.R.string.ok, listener);
        } else {
            builder.setMessage(R.string.account_exists_sign_in_message)
                    .setPositiveButton(R.string.login, listener)
                    .setNegativeButton(android.R.string.cancel, listener);
        }
        return builder.create();
    }
}
