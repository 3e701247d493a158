/*
 * Stand-in: the sales SDK's parenthesised group of OData comparisons joined by one operator.
 */
package com.mindbodyonline.android.api.sales.model.pos.odata;

import com.mindbodyonline.android.api.sales.model.pos.ODataFilters;

import java.util.ArrayList;
import java.util.List;

public class FilterGrouping {
    private final ODataFilters.Operator operator;
    private final List<FilterPair> pairs = new ArrayList<>();

    public FilterGrouping(ODataFilters.Operator operator) {
        this.operator = operator;
    }

    public FilterGrouping add(FilterPair pair) {
        pairs.add(pair);
        return this;
    }

    public String getFields() {
        StringBuilder fields = new StringBuilder();
        for (FilterPair pair : pairs) {
            fields.append(pair.getField()).append(',');
        }
        return fields.toString();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("(");
        for (FilterPair pair : pairs) {
            out.append(out.length() == 1 ? "" : " " + operator.op + " ").append(pair);
        }
        return out.append(')').toString();
    }
}
