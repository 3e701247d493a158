/*
 * Shows one priced row: the constructor inflates the row layout into this horizontal LinearLayout
 * and keeps its three text views, and setPricingData fills all three in one call. Text is shown as
 * given, so any currency formatting happens in the caller.
 */
package com.weldaza.fma.views.listrow;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.realfc.R;

/**
 * List row with a name, an optional subtitle below it and a price at the end.
 */
public class SimplePricingListRowView extends LinearLayout {

    private final TextView nameView;
    private final TextView subtitleView;
    private final TextView priceView;

    public SimplePricingListRowView(Context context) {
        this(context, null);
    }

    public SimplePricingListRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.widget_simple_pricing_row, this, true);
        nameView = (TextView) findViewById(R.id.pricing_row_name);
        subtitleView = (TextView) findViewById(R.id.pricing_row_subtitle);
        priceView = (TextView) findViewById(R.id.pricing_row_price);
    }

    public void setPricingData(CharSequence name, CharSequence subtitle, CharSequence price) {
        nameView.setText(name);
        subtitleView.setText(subtitle);
        // A null or empty subtitle is hidden with GONE rather than left blank, so the name sits
        // alone without reserving the subtitle's space.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        priceView.setText(price);
    }
}
