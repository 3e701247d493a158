/*
 * Base choice field on a Spinner. setItems rebuilds the rows with the blank row first and installs
 * a new adapter. The spinner's selection callback then passes the chosen row to onItemChosen,
 * which stores its value. Subclasses that override onItemChosen must call super for the value to
 * be stored.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.weldaza.fma.views.adapters.FieldSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice field. The first row is blank (no value); a chosen row stores its value. setWidgetValue
 * selects the row whose value or label matches, ignoring case, and is kept until rows arrive.
 */
public class CreateAccountFieldSpinner extends CreateAccountFieldView<Spinner> {

    /**
     * Label and value may differ, as with a province name and code, or be the same string, as
     * setStringItems makes them.
     */
    public static class FieldSpinnerItem {
        private String label;
        private String value;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final List<FieldSpinnerItem> items = new ArrayList<>();
    /**
     * The last value asked for, kept even without a match so that setItems can select it once
     * matching rows arrive.
     */
    private String pendingValue;

    public CreateAccountFieldSpinner(Context context) {
        super(context);
    }

    @Override
    protected Spinner createWidget(Context context) {
        Spinner spinner = new Spinner(context);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onItemChosen(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the blank row's empty value is stored.
                onItemChosen(0);
            }
        });
        return spinner;
    }

    /** Row 0 is the blank row; rows from 1 are the items in order. */
    protected void onItemChosen(int position) {
        // Before setItems there are no rows, and any callback is ignored.
        if (!items.isEmpty()) {
            onValueChanged(items.get(position).getValue());
        }
    }

    public void setItems(List<FieldSpinnerItem> newItems) {
        items.clear();
        FieldSpinnerItem blank = new FieldSpinnerItem();
        blank.setLabel("");
        blank.setValue("");
        items.add(blank);
        items.addAll(newItems);
        FieldSpinnerAdapter adapter = new FieldSpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widget.setAdapter(adapter);
        if (pendingValue != null) {
            setWidgetValue(pendingValue);
        }
    }

    /**
     * Each label doubles as its stored value.
     */
    public void setStringItems(List<String> labels) {
        List<FieldSpinnerItem> list = new ArrayList<>();
        for (String label : labels) {
            FieldSpinnerItem item = new FieldSpinnerItem();
            item.setLabel(label);
            item.setValue(label);
            list.add(item);
        }
        setItems(list);
    }

    @Override
    public void setWidgetValue(String value) {
        pendingValue = value;
        // Starts at 1 so the blank row is never matched; for example, "male" matches the value
        // "Male" at row 1.
        for (int i = 1; i < items.size() && value != null; i++) {
            if (value.equalsIgnoreCase(items.get(i).getValue()) || value.equalsIgnoreCase(items.get(i).getLabel())) {
                widget.setSelection(i);
                return;
            }
        }
        // No match, and also a null value, falls back to the blank row.
        if (!items.isEmpty()) {
            widget.setSelection(0);
        }
    }
}
