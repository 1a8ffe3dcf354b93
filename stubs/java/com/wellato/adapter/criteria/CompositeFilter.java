// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.criteria;

public class CompositeFilter implements IFilter {

    public enum OPERATOR {
        AND, OR
    }

    private final OPERATOR operator;
    private final IFilter[] filters;

    public CompositeFilter(OPERATOR operator, IFilter... filters) {
        this.operator = operator;
        this.filters = filters;
    }

    public OPERATOR getOperator() {
        return operator;
    }

    public IFilter[] getFilters() {
        return filters;
    }
}
