/*
 * Lists stored payment methods grouped by kind, followed by one trailing row for adding a card or
 * opening info. setMethods drops methods of unknown kind and sorts the rest by MethodType ordinal:
 * gift cards first, then account balance, then credit and exchange cards. The item count is one
 * more than the method list, and getItemViewType maps that extra final position to INFO.
 * createHolder picks a holder per view type, and each holder's bindMethod fills its row and wires
 * clicks to the listener passed in, either card selection or the add-card and info actions.
 */
package com.weldaza.fma.views.adapters;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.util.DrawableUtils;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.connect.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PaymentMethodAdapter extends RecyclerView.Adapter {
    private final ActionListener actionListener;
    private final PaymentMethodClickListener selectionListener;
    /**
     * Filtered and sorted list; the INFO row sits at index size(), just past its end.
     */
    private ArrayList<PaymentMethod> paymentMethods;

    public PaymentMethodAdapter(PaymentConfiguration config, @Nullable PaymentMethodClickListener selectionListener, @Nullable ActionListener actionListener) {
        setMethods(config.getPaymentMethods());
        this.selectionListener = selectionListener;
        this.actionListener = actionListener;
    }

    public void removeMethod(PaymentMethod method) {
        // The index is read before removal so that the notification names the row that was
        // removed.
        int index = paymentMethods.indexOf(method);

        paymentMethods.remove(method);

        notifyItemRemoved(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PaymentMethodViewHolder createHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Balance and gift card rows share the header layout and holder; HeaderViewHolder tells
        // them apart from the method itself.
        if (viewType == MethodType.CC.ordinal()) {
            return new CreditCardViewHolder(inflater.inflate(R.layout.view_available_credit_card, parent, false), selectionListener);
        } else if (viewType == MethodType.BALANCE.ordinal()) {
            return new HeaderViewHolder(inflater.inflate(R.layout.view_simple_header_subtext, parent, false));
        } else if (viewType == MethodType.GIFT_CARD.ordinal()) {
            return new HeaderViewHolder(inflater.inflate(R.layout.view_simple_header_subtext, parent, false));
        } else {
            // INFO, and any type not matched above, gets the add-card row.
            return new InfoViewHolder(inflater.inflate(R.layout.view_add_card_list_row, parent, false), actionListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == paymentMethods.size()) {
            return MethodType.INFO.ordinal();
        } else {
            return getMethodViewType(paymentMethods.get(position));
        }
    }

    private int getMethodViewType(PaymentMethod method) {
        // The order of checks matters: a method that reports both gift card and credit card is
        // typed as a gift card.
        if (method.isGiftCard()) {
            return MethodType.GIFT_CARD.ordinal();
        } else if (method.isAccount()) {
            return MethodType.BALANCE.ordinal();
        } else if (method.isCreditCard() || method.isExchangeCard()) {
            return MethodType.CC.ordinal();
        }
        return MethodType.UNKNOWN.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PaymentMethodViewHolder) holder, position);
    }

    public void bindHolder(PaymentMethodViewHolder holder, int position) {
        // The extra last position is bound with null; it always has the INFO type, whose holder
        // ignores the method.
        PaymentMethod method = position >= paymentMethods.size() ? null : paymentMethods.get(position);
        holder.bindMethod(method);
    }

    @Override
    public int getItemCount() {
        return paymentMethods.size() + 1;
    }

    public void setMethods(List<PaymentMethod> methods) {
        ArrayList<PaymentMethod> filteredMethods = new ArrayList<>();

        for (PaymentMethod method : methods) {
            // Only types above UNKNOWN are kept, so no unrecognized method reaches a holder.
            if (getMethodViewType(method) > MethodType.UNKNOWN.ordinal()) {
                filteredMethods.add(method);
            }
        }

        Collections.sort(filteredMethods, new Comparator<PaymentMethod>() {
            @Override
            public int compare(PaymentMethod left, PaymentMethod right) {
                // Subtracting small ordinals cannot overflow, and Collections.sort is stable, so
                // methods of the same type keep their incoming order.
                return getMethodViewType(left) - getMethodViewType(right);
            }
        });
        paymentMethods = filteredMethods;
    }

    public interface PaymentMethodClickListener {
        void onMethodSelected(PaymentMethod method);
    }

    public interface ActionListener {
        void onAddCardClick();

        void onInfoClick();
    }

    /**
     * Declaration order matters: ordinals serve as view types, as the filter threshold and as the
     * sort key, so reordering the constants changes the list order.
     */
    private enum MethodType {
        UNKNOWN,
        GIFT_CARD,
        BALANCE,
        CC,
        INFO
    }

    abstract static class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        final View rowView;

        PaymentMethodViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
        }

        abstract View bindMethod(PaymentMethod method);
    }

    private static class CreditCardViewHolder extends PaymentMethodViewHolder {
        private final TextView numberView;
        private final ImageView iconView;
        private final View expiredView;
        private PaymentMethodClickListener listener;

        CreditCardViewHolder(View itemView) {
            super(itemView);
            numberView = itemView.findViewById(R.id.cc_number);
            iconView = itemView.findViewById(R.id.cc_icon);
            expiredView = itemView.findViewById(R.id.text_expired);
        }

        CreditCardViewHolder(View itemView, PaymentMethodClickListener listener) {
            this(itemView);
            this.listener = listener;
        }

        @Override
        public View bindMethod(final PaymentMethod method) {
            numberView.setText(method.getCardLastFour());
            iconView.setImageDrawable(CollectionUtils.getCardIcon(CollectionUtils.getCardType(method), iconView.getContext()));
            expiredView.setVisibility(method.isExpired() ? View.VISIBLE : View.GONE);

            // A new listener is set on each bind, so a click reports the method currently shown in
            // the recycled row.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMethodSelected(method);
                    }
                }
            });
            return rowView;
        }
    }

    private static class InfoViewHolder extends PaymentMethodViewHolder {
        private final ImageView infoIcon;
        private ActionListener actionListener;

        InfoViewHolder(View itemView) {
            super(itemView);
            infoIcon = itemView.findViewById(R.id.info_icon);
            // The tint is applied once, at construction, because the icon does not depend on the
            // bound method.
            infoIcon.setImageDrawable(DrawableUtils.getTintedDrawable(itemView.getContext(), R.drawable.ic_mb_info_24dp_green, R.color.primaryAction));
        }

        InfoViewHolder(View itemView, ActionListener actionListener) {
            this(itemView);
            this.actionListener = actionListener;
        }

        @Override
        View bindMethod(PaymentMethod method) {
            // A click on the row triggers add-card, while the info icon has its own listener for
            // info.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAddCardClick();
                    }
                }
            });

            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onInfoClick();
                    }
                }
            });
            return rowView;
        }
    }

    private static class HeaderViewHolder extends PaymentMethodViewHolder {
        private final TextView headerView;
        private final TextView subtextView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.header);
            subtextView = itemView.findViewById(R.id.subtext);
        }

        @Override
        View bindMethod(PaymentMethod method) {
            if (method.isGiftCard()) {
                headerView.setText(rowView.getContext().getString(R.string.gift_card_label_with_number, method.getExternalId()));
            } else if (method.isAccount()) {
                headerView.setText(rowView.getContext().getString(R.string.account_credit_label));
            }
            // Gift card and account rows both show the method's balance in the shared currency
            // format.
            subtextView.setText(rowView.getContext().getString(R.string.balance, CollectionUtils.getCurrencyFormat().format(method.getBalance())));
            return rowView;
        }
    }
}
