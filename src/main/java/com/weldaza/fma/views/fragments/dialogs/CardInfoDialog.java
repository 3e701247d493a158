/*
 * Builds the dialog's arguments from the payment configuration and shows the accepted card types,
 * joined with newlines, in a TextView handed to the base dialog as its custom view.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.views.dialogs.BaseDialogFragment;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;

/**
 * Lists the card types the studio accepts, one per line.
 */
public class CardInfoDialog extends BaseDialogFragment<CardInfoDialog> {

    public static CardInfoDialog newInstance(PaymentConfiguration configuration) {
        CardInfoDialog dialog = new CardInfoDialog();
        Bundle args = new Bundle();
        // A missing configuration, missing rules or a missing array all become an empty array. The
        // view therefore always has an array to join, and in those cases it shows empty text.
        String[] accepted = configuration != null && configuration.getCreditCardRules() != null
                ? configuration.getCreditCardRules().getCreditCardTypesAccepted() : null;
        args.putStringArray("cardTypes", accepted != null ? accepted : new String[0]);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TextView cardTypes = new TextView(view.getContext());
        cardTypes.setText(TextUtils.join("\n", getArguments().getStringArray("cardTypes")));
        setCustomView(cardTypes);
        super.onViewCreated(view, savedInstanceState);
    }
}
