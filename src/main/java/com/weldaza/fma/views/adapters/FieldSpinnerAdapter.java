/*
 * Serves items for an account-creation field spinner, using ArrayAdapter's standard row and giving
 * its text a color list so disabled items look faded. The color list is added only when a new row
 * is created, and recycled rows keep it.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.realfc.R;

import java.util.List;

public class FieldSpinnerAdapter extends ArrayAdapter<CreateAccountFieldSpinner.FieldSpinnerItem> {
    public FieldSpinnerAdapter(Context context, int resource, List<CreateAccountFieldSpinner.FieldSpinnerItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // When convertView is given, super.getView reuses it, and that row already has this color
        // list.
        if (convertView == null) {
            TextView textView = (TextView)row.findViewById(android.R.id.text1);
            int enabledColor;
            int disabledColor;

            enabledColor = ContextCompat.getColor(getContext(), R.color.menuPrimaryText);
            // The disabled color is the menu text color passed through withAlpha with 0.7.
            disabledColor = ColorUtils.withAlpha(enabledColor, 0.7f);

            // ColorStateList uses the first state set that matches, so enabled rows take the first
            // color and rows not enabled take the second.
            int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] { -android.R.attr.state_enabled}, // disabled
            };

            int[] colors = new int[] {
                enabledColor,
                disabledColor
            };
            textView.setTextColor(new ColorStateList(states, colors));
        }
        return row;
    }
}
