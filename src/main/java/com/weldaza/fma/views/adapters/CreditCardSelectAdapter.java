/*
 * Lists the credit cards available for a payment as radio-button rows and keeps one card applied
 * to a shared payment selector. loadConfiguration takes the selector, the configuration and the
 * card methods from a ViewStateHolder, sorts the cards and restores the selection from any credit
 * card already applied. When a row's radio button changes, its holder calls the shared
 * SelectionCallback. The callback applies or removes the payment on the selector, refreshes the
 * old and new rows, and then tells the outer SelectionListener. Binding reads each card's applied
 * amount back from the selector, so the checked state follows the selector rather than a local
 * flag.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldaza.fma.util.PaymentSelector;
import com.weldaza.fma.util.ViewStateHolder;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.connect.utils.CollectionUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

public class CreditCardSelectAdapter extends RecyclerView.Adapter {
    /**
     * Obtained from the ViewStateHolder; applyPayment and removePayment on it are how selection
     * takes effect, and getAppliedAmount drives each row's checked state in bindHolder.
     */
    private PaymentSelector paymentSelector;
    private List<PaymentMethod> methods;
    private PaymentMethod selectedMethod;
    /**
     * Index into methods of the checked row, or NO_POSITION when none is checked; used to refresh
     * the previously checked row when another is chosen.
     */
    private int selectedPosition;
    private SelectCardViewHolder.SelectionCallback selectionCallback;
    /**
     * Amount applied with the selected card; the callback applies a null amount as zero.
     */
    private BigDecimal amount;
    private PaymentConfiguration configuration;

    public CreditCardSelectAdapter(@NonNull ViewStateHolder viewStateHolder,
                                   @NonNull BigDecimal amount,
                                   final SelectionListener selectionListener) {
        this.amount = amount;
        // Set before loadConfiguration, which overwrites it only when a credit card is already
        // applied.
        selectedPosition = RecyclerView.NO_POSITION;
        loadConfiguration(viewStateHolder);

        selectionCallback = new SelectCardViewHolder.SelectionCallback() {
            @Override
            public void onCheckChanged(PaymentMethod method, int position, boolean isChecked) {
                if (isChecked) {
                    selectedMethod = method;
                    BigDecimal amount = CreditCardSelectAdapter.this.amount == null ? BigDecimal.ZERO : CreditCardSelectAdapter.this.amount;
                    paymentSelector.applyPayment(selectedMethod, amount);
                    // If a different position is selected
                    if (selectedPosition >= 0) {
                        // Rebinds the previously checked row so its radio button reflects the
                        // selector's current state.
                        notifyItemChanged(selectedPosition);
                    }
                    // Set the new position
                    selectedPosition = position;
                    notifyItemChanged(selectedPosition);
                } else {
                    // Unchecking clears the selection, removes this card's payment from the
                    // selector and refreshes only this row.
                    selectedMethod = null;
                    paymentSelector.removePayment(method);
                    notifyItemChanged(position);
                    selectedPosition = RecyclerView.NO_POSITION;
                }
                // The outer listener is notified last, after the selector and the rows have been
                // updated.
                selectionListener.onSelectionChanged(isChecked, method);
            }
        };
    }

    public void loadConfiguration(@NonNull ViewStateHolder viewStateHolder) {
        paymentSelector = viewStateHolder.getPaymentSelector();
        configuration = viewStateHolder.getPaymentConfiguration();
        // Only methods of type CreditCard are listed, sorted by a comparator built from the
        // payment configuration.
        methods = CollectionUtils.getPaymentMethodsOfType(viewStateHolder.getPaymentMethods(), "CreditCard");
        Collections.sort(methods, CollectionUtils.getMethodComparator(viewStateHolder.getPaymentConfiguration()));

        // If credit cards are already applied, the first one becomes the selection, and its index
        // in the sorted list becomes selectedPosition.
        List<PaymentMethod> appliedMethod = CollectionUtils.getPaymentMethodsOfType(viewStateHolder.getPaymentSelector().getAppliedPaymentMethods(), "CreditCard");
        if (!appliedMethod.isEmpty()) {
            selectedPosition = methods.indexOf(appliedMethod.get(0));
            selectedMethod = appliedMethod.get(0);
        }
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
        // Stores the amount for later applyPayment calls and rebinds the selected row.
        notifyItemChanged(selectedPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public SelectCardViewHolder createHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new SelectCardViewHolder(inflater.inflate(R.layout.view_select_cc_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SelectCardViewHolder) holder, position);
    }

    public void bindHolder(SelectCardViewHolder holder, int position) {
        PaymentMethod method = methods.get(position);
        // The checked state comes from the selector, where a non-null applied amount means
        // checked; the configuration's status decides whether the row is enabled.
        holder.bindSelection(method, paymentSelector.getAppliedAmount(method), CollectionUtils.getSelectionStatus(configuration, method), selectionCallback);
    }

    @Override
    public int getItemCount() {
        return methods.size();
    }

    public static class SelectCardViewHolder extends RecyclerView.ViewHolder {
        RadioButton radioButton;
        TextView cardLabel;
        TextView amountLabel;
        /**
         * Shared by all holders; each holder constructor reassigns it from getCurrencyFormat.
         */
        static NumberFormat numberFormat = CollectionUtils.getCurrencyFormat();
        private final View expiredView;

        public SelectCardViewHolder(View itemView) {
            super(itemView);
            numberFormat = CollectionUtils.getCurrencyFormat();
            radioButton = (RadioButton) itemView.findViewById(R.id.radiobutton);
            cardLabel = (TextView) itemView.findViewById(R.id.text_credit_card);
            amountLabel = (TextView) itemView.findViewById(R.id.text_card_amount);
            expiredView = itemView.findViewById(R.id.text_expired);
        }

        private void bindSelection(final PaymentMethod method,
                                   final BigDecimal amount,
                                   final int status,
                                   @Nullable final SelectionCallback selectionCallback) {
            // a status of 0 means the card can be selected
            boolean enabled = status == 0;
            setEnabledState(enabled);
            // A card counts as checked whenever the selector reports any applied amount for it,
            // including zero.
            boolean checked = amount != null;
            bindCheckbox(checked, status, method, amount, selectionCallback);
            bindCardLabel(method, enabled);

            expiredView.setVisibility(method.isExpired() ? View.VISIBLE : View.GONE);

        }

        private void setEnabledState(boolean enabled) {
            radioButton.setEnabled(enabled);
            itemView.setEnabled(enabled);
            // Disabled rows get no click listener; on enabled rows a click toggles the radio
            // button, which fires the check listener set in bindCheckbox.
            itemView.setOnClickListener(!enabled ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioButton.toggle();
                }
            });
        }

        private void bindCheckbox(boolean checked,
                                  final int status,
                                  final PaymentMethod method,
                                  final BigDecimal amount,
                                  final SelectionCallback selectionCallback) {
            // Unset checked state while rebinding.  Otherwise all hell breaks loose
            radioButton.setOnCheckedChangeListener(null);
            // With the listener detached, setting the checked state during a rebind cannot call
            // the callback and so cannot re-apply or remove a payment.
            radioButton.setChecked(checked);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bindAmount(isChecked, status, amount);
                    if (selectionCallback != null) {
                        // getAdapterPosition is read at click time, so the callback gets the row's
                        // current position rather than the position it was bound at.
                        selectionCallback.onCheckChanged(method, getAdapterPosition(), isChecked);
                    }
                }
            });

            // Sets the label for the bound state; later changes arrive through the listener above.
            bindAmount(checked, status, amount);
        }

        private void bindAmount(boolean checked, int status, BigDecimal amount) {
            Context context = amountLabel.getContext();
            // Zero serves as "no message"; only status 3 sets one.
            @StringRes int messageId = 0;
            switch (status) {
                // the card is not accepted
                case 3:
                    messageId = R.string.pos_card_not_accepted;
                    break;
            }

            // A message uses the smaller subtext size and an amount the header size; the size is
            // applied in pixels because getDimensionPixelSize already converts.
            int textResId = messageId == 0 ? R.dimen.header_font_size : R.dimen.subtext_font_size;
            int fontSize = context.getResources().getDimensionPixelSize(textResId);
            amountLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            if (messageId != 0) {
                amountLabel.setText(context.getString(messageId));
            } else if (amount != null) {
                amountLabel.setText(numberFormat.format(amount));
            } else {
                amountLabel.setText("");
            }

            // The label shows when the row is checked or a message is set, e.g. an unchecked card
            // with status 3 still shows the not-accepted text.
            amountLabel.setVisibility(checked || messageId != 0 ? View.VISIBLE : View.GONE);
        }

        private void bindCardLabel(PaymentMethod method, boolean enabled) {
            // The icon is styled from the card type, with the third argument true for disabled
            // cards.
            Drawable cardIcon = CollectionUtils.getStyledCardIcon(CollectionUtils.getCardType(method), cardLabel.getContext(), !enabled, false);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(cardLabel, cardIcon, null, null, null);
            // The label is the pos_card_format string filled with the card's last four digits.
            String payLabel = cardLabel.getContext().getString(R.string.pos_card_format, method.getCardLastFour());
            cardLabel.setText(payLabel);
        }

        public interface SelectionCallback {
            void onCheckChanged(PaymentMethod method, int position, boolean isChecked);
        }
    }

    public interface SelectionListener {
        void onSelectionChanged(boolean selected, PaymentMethod method);
    }
}
