/*
 * Two label-and-value lines built from the shared totals-line layout; setContractTemplate fills
 * both from the contract template, formatting money and date in the given locale.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Short contract summary: the recurring (autopay) payment and the date of the first payment, which
 * is the prorate date when there is one, else the contract start date.
 */
public class MiniContractSummaryView extends LinearLayout {

    private final TextView rateView;
    private final TextView firstPaymentView;

    public MiniContractSummaryView(Context context) {
        this(context, null);
    }

    public MiniContractSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        rateView = addLine(R.string.contract_summary_recurring_payment);
        firstPaymentView = addLine(R.string.contract_summary_first_payment);
    }

    private TextView addLine(int labelRes) {
        // Inflates with attachToRoot false so the row can be added explicitly and its value view
        // returned; the label is set once here and never changes.
        View line = LayoutInflater.from(getContext()).inflate(R.layout.widget_totals_line, this, false);
        ((TextView) line.findViewById(R.id.totals_label)).setText(labelRes);
        addView(line);
        return (TextView) line.findViewById(R.id.totals_value);
    }

    public void setContractTemplate(ContractItemMetadataTemplate template, BigDecimal monthlyRate, Locale locale,
            PaymentConfiguration configuration) {
        // For example, 49.99 in Locale.US shows "$49.99"; a null rate shows an empty value but
        // keeps the line.
        rateView.setText(monthlyRate != null ? NumberFormat.getCurrencyInstance(locale).format(monthlyRate) : "");
        // template must not be null.
        Date firstPayment = template.getProrateDate() != null ? template.getProrateDate() : template.getStartDate();
        ((View) firstPaymentView.getParent()).setVisibility(firstPayment != null ? VISIBLE : GONE);
        if (firstPayment != null) {
            firstPaymentView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(firstPayment));
        }
    }
}
