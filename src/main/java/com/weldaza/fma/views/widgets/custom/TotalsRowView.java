/*
 * Builds a vertical column of label and value lines from one layout, one line per amount, and
 * fills them in setTotals with a currency format for the signed-in session's studio locale.
 * Subtotal, tax and total are always shown. The discount, account credit and gift card lines are
 * hidden when null or zero and otherwise shown as a minus amount. setInfoIcon adds or removes an
 * icon beside the total's label.
 */
package com.weldaza.fma.views.widgets.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * Checkout totals: subtotal, discount, tax, applied account credit and gift card balance (the last
 * three amounts taken off and hidden when zero), then today's total. Amounts are formatted in the
 * studio's currency.
 */
public class TotalsRowView extends LinearLayout {

    private final TextView subtotalView;
    private final TextView discountView;
    private final TextView taxView;
    private final TextView creditView;
    private final TextView giftCardView;
    private final TextView totalView;
    private final TextView todaysTotalLabel;

    public TotalsRowView(Context context) {
        this(context, null);
    }

    public TotalsRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        subtotalView = addLine(R.string.totals_subtotal);
        discountView = addLine(R.string.totals_discount);
        taxView = addLine(R.string.totals_tax);
        creditView = addLine(R.string.account_credit_label);
        giftCardView = addLine(R.string.gift_card_label);
        totalView = addLine(R.string.totals_todays_total);
        // Every line has its own totals_label id, so the search starts at the total line;
        // searching from this view would return the first line's label.
        todaysTotalLabel = (TextView) ((View) totalView.getParent()).findViewById(R.id.totals_label);
    }

    private TextView addLine(int labelRes) {
        // attachToRoot is false, so inflate returns the line itself and not this layout; addView
        // then appends the lines in call order.
        View line = LayoutInflater.from(getContext()).inflate(R.layout.widget_totals_line, this, false);
        ((TextView) line.findViewById(R.id.totals_label)).setText(labelRes);
        addView(line);
        return (TextView) line.findViewById(R.id.totals_value);
    }

    public void setTotals(BigDecimal total, BigDecimal subtotal, BigDecimal tax, BigDecimal discount,
            BigDecimal previousBalance, BigDecimal giftCardBalance, PaymentConfiguration configuration) {
        LocationMBOSettings settings = SessionManager.getInstance(getContext()).getLocationSettings();
        NumberFormat format = NumberFormat.getCurrencyInstance(
                LocationMBOSettings.getLocale(settings != null ? settings.getStudioLocale() : null));
        subtotalView.setText(format.format(subtotal));
        taxView.setText(format.format(tax));
        totalView.setText(format.format(total));
        showDeduction(discountView, discount, format);
        showDeduction(creditView, previousBalance, format);
        showDeduction(giftCardView, giftCardBalance, format);
    }

    private void showDeduction(TextView view, BigDecimal amount, NumberFormat format) {
        // Null and any zero of any scale, such as 0.00, hide the whole line.
        boolean shown = amount != null && amount.signum() != 0;
        ((View) view.getParent()).setVisibility(shown ? VISIBLE : GONE);
        if (shown) {
            // abs keeps a single sign: 5 and -5 both show as a minus sign before the formatted 5.
            view.setText("-" + format.format(amount.abs()));
        }
    }

    public void setInfoIcon(boolean show) {
        // The icon goes in the right-hand slot; passing null clears it.
        todaysTotalLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, show
                ? new IconDrawable(getContext(), FontAwesomeIcons.fa_info_circle)
                        .color(ContextCompat.getColor(getContext(), R.color.primaryAction)).sizeDp(16)
                : null, null);
        // The padding is in pixels and goes back to 0 when the icon is removed.
        todaysTotalLabel.setCompoundDrawablePadding(show ? 8 : 0);
    }

    public View getTodaysTotalLabel() {
        return todaysTotalLabel;
    }
}
