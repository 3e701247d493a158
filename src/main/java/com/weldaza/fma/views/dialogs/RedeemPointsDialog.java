/*
 * Puts the title, the member entity and the perk into the arguments and keeps one click listener.
 * The message is formatted from the perk's title and points, the entity's balance, and the balance
 * minus the points. Both buttons call the same listener, which tells them apart by the button
 * code.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.realfc.R;

/**
 * Confirms redeeming a perk: its cost, the member's balance and what is left after. Redeem is the
 * positive button, and both buttons go to the listener.
 */
public class RedeemPointsDialog extends DialogFragment {

    private DialogInterface.OnClickListener listener;

    public static RedeemPointsDialog newInstance(int titleRes, PKVEntity entity, Perk perk, DialogInterface.OnClickListener listener) {
        RedeemPointsDialog dialog = new RedeemPointsDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putParcelable("entity", entity);
        args.putParcelable("perk", perk);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        PKVEntity entity = args.getParcelable("entity");
        Perk perk = args.getParcelable("perk");
        // With no entity the balance counts as 0, so the remainder shows as minus the perk's cost;
        // e.g. a 150-point perk shows a balance of 0 and a remainder of -150.
        int balance = entity != null ? entity.getBalance() : 0;
        // Format arguments in order: title, cost, balance, remainder; e.g. a balance of 500 and a
        // 150-point perk give a remainder of 350.
        String message = getString(R.string.redeem_points_confirm, perk.getTitle(), perk.getPoints(), balance,
                balance - perk.getPoints());
        return DialogHelper.createAlertBuilder(getActivity())
                .a(args.getInt("title"))
                .setMessage(message)
                .setPositiveButton(R.string.redeem, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
    }
}
