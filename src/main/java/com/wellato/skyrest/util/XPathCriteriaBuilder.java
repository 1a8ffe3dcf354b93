package com.wellato.skyrest.util;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathVariableResolver;

public class XPathCriteriaBuilder {

    private final Criteria criteria;

    private static final String AND_OPERATOR = "and";

    private final Map<String, String> values = new HashMap<>();

    public XPathCriteriaBuilder(Criteria criteria) {
        this.criteria = criteria;
    }

    /**
     * Builds an XPath predicate such as [contains(name,$v0) and not(contains(id,$v1))], or "" when
     * there is nothing to filter; the variables resolve to the filter values.
     */
    public String build() {
        if (criteria == null) {
            return "";
        }
        List<IFilter> filterList = criteria.getFilters();

        if (filterList == null || filterList.size() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("[");

        for (IFilter filter : filterList) {

            // Only simple Filter instances contribute; other IFilter kinds are silently ignored.
            if (filter instanceof Filter) {
                Filter simpleFilter = (Filter) filter;
                // A filter type other than EQ or NE gets neither prefix nor suffix, leaving
                // "key,$v0" inside the predicate.
                appendFilterPrefix(simpleFilter.getFilterType(), builder);
                builder.append(simpleFilter.getFilterKey());
                // The value is bound as a variable, so a quote or XPath syntax in it stays text.
                String variable = "v" + values.size();
                values.put(variable, String.valueOf(simpleFilter.getFilterValue()));
                builder.append(",$").append(variable);
                appendFilterSuffix(simpleFilter.getFilterType(), builder);
                builder.append(AND_OPERATOR);
                builder.append(" ");
            }
        }
        // if any filter is evaluated , it must end with an and , which needs to be removed
        int start = builder.lastIndexOf(AND_OPERATOR);
        if (start < 0) {
            return "";
        }
        builder.delete(start, builder.length());

        builder.append("]");

        return builder.toString();
    }

    /**
     * Resolves the variables that build wrote in place of the filter values.
     */
    public XPathVariableResolver getVariableResolver() {
        return variableName -> values.get(variableName.getLocalPart());
    }

    private void appendFilterPrefix(Filter.FilterType filterType, StringBuilder builder) {
        if (filterType == Filter.FilterType.EQ) {
            builder.append("contains(");

        } else if (filterType == Filter.FilterType.NE) {
            builder.append("not(contains(");
        }

    }

    private void appendFilterSuffix(Filter.FilterType filterType, StringBuilder builder) {
        if (filterType == Filter.FilterType.EQ) {
            builder.append(")");
        } else if (filterType == Filter.FilterType.NE) {
            builder.append("))");
        }

    }
}
