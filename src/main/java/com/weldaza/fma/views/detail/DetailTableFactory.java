/*
 * Builds a detail panel in code as a padded two-column TableLayout with a frosted background. It
 * adds a bold title row spanning both columns, then one label/value row per map entry, all with
 * small text in the menu text colour. Column 0 may shrink and column 1 stretches, so values take
 * the remaining width. The rows follow HashMap iteration order, so they need not match the order
 * in which entries were put into the map.
 */
package com.weldaza.fma.views.detail;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.weldaza.realfc.R;

import java.util.HashMap;

public class DetailTableFactory {

    /**
     * The public entry point delegates to createDetailTable and returns the table as a plain View.
     */
    public static View createDetailView(Context context, String title, HashMap<String, String> labelValues) {
        return createDetailTable(context, title, labelValues);
    }

    private static View createKeyValueRow(Context context, String label, String value) {
        TableRow row = new TableRow(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        
        TextView labelTextView = new TextView(context);
        labelTextView.setText(label);
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelTextView.setTypeface(Typeface.DEFAULT);
        labelTextView.setTextColor(ContextCompat.getColor(context, R.color.menuPrimaryText));
        row.addView(labelTextView, new TableRow.LayoutParams());
        
        TextView valueTextView = new TextView(context);
        valueTextView.setText(value);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        valueTextView.setTypeface(Typeface.DEFAULT);
        valueTextView.setTextColor(ContextCompat.getColor(context, R.color.menuPrimaryText));
        TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams();
        // A 15dp gap, converted to pixels for the current screen density, separates each value
        // from its label.
        valueLayoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
        row.addView(valueTextView, valueLayoutParams);
        return row;
    }

    private static View createTitleRow(Context context, String title) {
        TableRow row = new TableRow(context);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        TextView titleTextView = new TextView(context);
        titleTextView.setText(title);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.menuPrimaryText));
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // Spanning both columns lets the title stretch across label and value.
        params.span = 2;
        row.addView(titleTextView, params);
        return row;
    }

    private static View createDetailTable(Context context, String title, HashMap<String, String> labelValues) {
        TableLayout table = new TableLayout(context);
        // allow row columns to be shrank/stretched
        table.setColumnShrinkable(0, true);
        table.setColumnStretchable(1, true);
        table.setBackgroundColor(ContextCompat.getColor(context, R.color.menuBackgroundFrost));

        // apply padding to entire table
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        table.setPadding(padding, padding, padding, padding);

        View titleRow = createTitleRow(context, title);
        table.addView(titleRow);

        // Each key produces one row, so duplicate labels cannot appear.
        for (String label : labelValues.keySet()) {
            View detailRow = createKeyValueRow(context, label, labelValues.get(label));
            table.addView(detailRow);
        }
        return table;
    }
}
