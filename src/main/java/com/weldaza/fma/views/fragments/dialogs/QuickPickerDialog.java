package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;

import java.util.ArrayList;

/**
 * Quick switch between the member's gyms. The current gym is checked; picking another one tells
 * the listener its id. The login button leads to the login screen (another studio, another account).
 */
public class QuickPickerDialog extends DialogFragment {

    public interface QuickPickerListener {
        void onGymChanged(String gymID);

        void openLogin();
    }

    private QuickPickerListener listener;

    public static QuickPickerDialog newInstance(ArrayList<Gym> gyms) {
        QuickPickerDialog dialog = new QuickPickerDialog();
        Bundle args = new Bundle();
        args.putSerializable("gyms", gyms);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(QuickPickerListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<Gym> gyms = (ArrayList<Gym>) getArguments().getSerializable("gyms");
        String currentId = SessionManager.getInstance(getActivity()).getGymId();
        String[] names = new String[gyms.size()];
        int current = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = gyms.get(i).getName();
            if (gyms.get(i).getId() != null && gyms.get(i).getId().equals(currentId)) {
                current = i;
            }
        }
        final int currentIndex = current;
        return DialogHelper.createAlertBuilder(getActivity())
                .a(R.string.switch_studio)
                .setSingleChoiceItems(names, currentIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        QuickPickerListener target = getTarget();
                        if (which != currentIndex && target != null) {
                            target.onGymChanged(gyms.get(which).getId());
                        }
                    }
                })
                .setNeutralButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QuickPickerListener target = getTarget();
                        if (target != null) {
                            target.openLogin();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** After a re-creation the listener is gone; the host activity is the listener. */
    private QuickPickerListener getTarget() {
        return listener != null ? listener
                : getActivity() instanceof QuickPickerListener ? (QuickPickerListener) getActivity() : null;
    }
}
