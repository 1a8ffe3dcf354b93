// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.criteria;

public class Filter implements IFilter {

    public enum FilterType {
        EQ, NE, GT, LT, GE, LE, CN, LIKE, STARTSWITH, ENDSWITH
    }

    private String filterKey;
    private FilterType filterType;
    private String filterValue;
    private FilterOperator filterOperator;

    public Filter(String filterKey, FilterType filterType, String filterValue) {
        this.filterKey = filterKey;
        this.filterType = filterType;
        this.filterValue = filterValue;
    }

    public Filter(FilterOperator filterOperator) {
        this.filterOperator = filterOperator;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public FilterOperator getFilterOperator() {
        return filterOperator;
    }
}
