/*
 * Switch-studio dialog that lists the gyms from the "gyms" argument, with a Login button and
 * Cancel. A tap on a gym dismisses the dialog and reports the gym's id to the target only when it
 * differs from the session's current gym. A star toggle updates the gym's favourite flag and the
 * session. The target is the listener set through setListener, or otherwise the host activity when
 * it implements QuickPickerListener.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.adapters.GymPickerAdapter;
import com.weldaza.realfc.R;

import java.util.ArrayList;

/**
 * Quick switch between the member's gyms, each with its favourite star. Picking another gym tells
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
        // The list comes through Serializable arguments, so it is still there when the dialog is
        // re-created.
        final ArrayList<Gym> gyms = (ArrayList<Gym>) getArguments().getSerializable("gyms");
        final SessionManager session = SessionManager.getInstance(getActivity());
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new GymPickerAdapter(getActivity(), gyms, new GymPickerAdapter.GymSelectionListener() {
            @Override
            public void onGymClicked(Gym gym) {
                // The dialog is dismissed first, so every tap closes it even when no change is
                // reported.
                dismiss();
                QuickPickerListener target = getTarget();
                // A null id or the gym that is already active gives no callback; for example,
                // tapping the current gym only closes the dialog.
                if (gym.getId() != null && !gym.getId().equals(session.getGymId()) && target != null) {
                    target.onGymChanged(gym.getId());
                }
            }

            @Override
            public void onFavoriteChanged(GymPickerAdapter adapter, int position, boolean isFavorite) {
                Gym gym = adapter.getGym(position);
                // The flag is set both on the list's Gym and on the session's Gym with the same
                // id, since they need not be the same object, and then the change is passed to
                // setFavoriteLocation.
                gym.setFavorite(isFavorite);
                Gym own = session.findGymById(gym.getId());
                if (own != null) {
                    own.setFavorite(isFavorite);
                }
                session.setFavoriteLocation(gym.getId(), isFavorite);
            }
        }));
        return DialogHelper.createAlertBuilder(getActivity())
                .a(R.string.switch_studio)
                .setView(list)
                .setNeutralButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The target is looked up at click time, so a host activity attached after
                        // re-creation is still found.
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
