// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.criteria;

/** A key, an operator and a value given together. */
public class FilterOperator {

    private final String filterKey;
    private final Filter.FilterType filterOperatorType;
    private final String filterValue;

    public FilterOperator(String filterKey, Filter.FilterType filterOperatorType, String filterValue) {
        this.filterKey = filterKey;
        this.filterOperatorType = filterOperatorType;
        this.filterValue = filterValue;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public Filter.FilterType getFilterOperatorType() {
        return filterOperatorType;
    }

    public String getFilterValue() {
        return filterValue;
    }
}
