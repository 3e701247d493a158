/*
 * Stand-in: the sales SDK's catalog filter, written as an OData $filter string. Each filter added
 * is joined to the others with "and"; adding one for fields already filtered replaces it.
 */
package com.mindbodyonline.android.api.sales.model.pos;

import com.mindbodyonline.android.api.sales.model.pos.odata.FilterGrouping;
import com.mindbodyonline.android.api.sales.model.pos.odata.FilterPair;

import java.util.LinkedHashMap;
import java.util.Map;

public class ODataFilters {
    private final Map<String, Object> filters = new LinkedHashMap<>();

    public enum FilterType {
        EQ("eq");

        public final String op;

        FilterType(String op) {
            this.op = op;
        }
    }

    public enum Operator {
        AND("and");

        public final String op;

        Operator(String op) {
            this.op = op;
        }
    }

    public ODataFilters addOrSet(FilterPair pair) {
        filters.put(pair.getField(), pair);
        return this;
    }

    public ODataFilters addOrSet(FilterGrouping grouping) {
        filters.put(grouping.getFields(), grouping);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Object filter : filters.values()) {
            out.append(out.length() == 0 ? "" : " and ").append(filter);
        }
        return out.toString();
    }
}
