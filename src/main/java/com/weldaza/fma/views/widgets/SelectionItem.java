/*
 * Tree node for cascading spinners: getChildren returns the live list, which SelectionItemFactory
 * fills and SmartSpinner passes on as the next spinner's rows.
 */
package com.weldaza.fma.views.widgets;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a {@link SmartSpinner}: a label, the object it stands for (null for a grouping row or
 * the hint row) and the rows the next spinner offers once this one is chosen.
 */
public class SelectionItem {

    private final String label;
    private final Object data;
    private final List<SelectionItem> children = new ArrayList<>();

    public SelectionItem(String label, Object data) {
        this.label = label;
        this.data = data;
    }

    public String getLabel() {
        return label;
    }

    public Object getData() {
        return data;
    }

    public List<SelectionItem> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // The label is what an ArrayAdapter shows for the row.
        return label;
    }
}
