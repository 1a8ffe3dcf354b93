/*
 * Builds the query part of a request URL from a Criteria object and passes it to URIUtil with the
 * base URL. When criteria is present, buildRequestEndPoint asks buildFilters, buildSelection and
 * buildOrderBy for their "$filters=", "$select=" and "$sort=" parts and joins them with '&'. For a
 * page-based batch it then appends the paging query. The second constructor adds an entity name, a
 * select prefix and a field-name map; these change how field names are qualified and whether
 * paging is added.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.skyrest.enums.SkyFilterTypesEnum;
import com.wellato.skyrest.util.batch.PaginationQueryBuilder;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EndPointWithCriteriaBuilder {

    private static final Logger LOGGER = LogManager.getLogger(EndPointWithCriteriaBuilder.class);

    private final Criteria criteria;
    private final String baseUrl;
    private final BatchContext batchContext;
    /**
     * When not blank, this text is put first in the $select list, and no paging query is added to
     * the endpoint.
     */
    private final String sQuery;
    /**
     * Maps a filter field name to the name used in the query; a name not in the map is qualified
     * as entityName.fieldName.
     */
    private final Map<String, String> fMap;
    private final String entityName;

    /**
     * Leaves sQuery, fMap and entityName null, so filter fields are written unqualified and an
     * empty select list becomes "*".
     */
    public EndPointWithCriteriaBuilder(String baseUrl, Criteria criteria, BatchContext batchContext) {
        super();
        this.criteria = criteria;
        this.baseUrl = baseUrl;
        this.batchContext = batchContext;
        this.sQuery = null;
        this.fMap = null;
        this.entityName = null;
    }

    public EndPointWithCriteriaBuilder(String entityName, String sQuery, Map<String, String> fMap, String baseUrl,
            Criteria criteria, BatchContext batchContext) {
        super();
        this.criteria = criteria;
        this.baseUrl = baseUrl;
        this.batchContext = batchContext;
        this.sQuery = sQuery;
        this.fMap = fMap;
        this.entityName = entityName;
    }

    public String buildRequestEndPoint() throws DataAdapterException {
        StringBuilder builder = new StringBuilder();
        // With null criteria, no filter, select or sort part is built, and only paging can appear
        // in the query.
        if (criteria != null) {

            String filters = buildFilters();
            if (filters != null) {
                builder.append(filters);
                builder.append("&");
            }

            // buildSelection never returns null, so a $select part is written whenever criteria is
            // present.
            String select = buildSelection();
            if (select != null) {
                builder.append(select);
                builder.append("&");
            }

            String sort = buildOrderBy();
            if (sort != null) {
                builder.append(sort);
                builder.append("&");
            }
        }

        // The cast below assumes every PAGE_BASED context is a PaginationBatchContext.
        if (StringUtils.isBlank(sQuery) && batchContext != null
                && batchContext.getBatchType() == BatchContext.BATCHTYPE.PAGE_BASED) {
            PaginationBatchContext pageContext = (PaginationBatchContext) batchContext;
            PaginationQueryBuilder paginationBuilder =
                    new PaginationQueryBuilder(pageContext.getPageSize(), pageContext.getBatchPointer());
            String paginationQuery = paginationBuilder.build();
            if (paginationQuery.length() > 0) {
                builder.append(paginationQuery);
            }
        }

        // Each part is followed by '&', so when paging adds nothing the last character is a stray
        // '&', which is removed here.
        int length = builder.length();
        if (length > 0 && builder.lastIndexOf("&") == length - 1) {
            builder.deleteCharAt(length - 1);
        }

        LOGGER.debug("baseUrl: {}", baseUrl);
        URI uri = URIUtil.getURI(baseUrl, builder.toString());
        return uri.toString();
    }

    private String buildExpand() {
        StringBuilder builder = new StringBuilder();
        TreeNode<String> treeNode = criteria.getExpandTree();
        expandHierarchy(builder, treeNode);
        return builder.toString();
    }

    /**
     * Walks the tree depth first and writes "name.*," for each node; for children "a" (with child
     * "b") and "media" the result is "a.*,b.*,". A node whose data is "media" is skipped along
     * with its whole subtree.
     */
    private void expandHierarchy(StringBuilder builder, TreeNode<String> treeNode) {
        List<TreeNode<String>> childList = treeNode.getChildren();
        for (TreeNode<String> node : childList) {
            if (!node.getData().equals("media")) {
                builder.append(node.getData()).append(".*,");
                expandHierarchy(builder, node);
            }
        }
    }

    /**
     * Returns null when there are no filters, so the caller leaves out the $filters part.
     * Top-level filters are separated by ',', for example "$filters=a[eq]'1',b[eq]'2'".
     */
    public String buildFilters() throws DataAdapterException {
        List<IFilter> filters = criteria.getFilters();
        if (filters == null || filters.size() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("$filters=");
        buildFilter(builder, filters.get(0));
        for (int i = 1; i < filters.size(); i++) {
            builder.append(",");
            buildFilter(builder, filters.get(i));
        }
        return builder.toString();
    }

    private void buildFilter(StringBuilder builder, IFilter aFilter) throws DataAdapterException {
        if (aFilter instanceof Filter) {
            Filter simpleFilter = (Filter) aFilter;

            String filterType = getFilterType(simpleFilter);
            // An unsupported type stops the whole build with a DataAdapterException that wraps an
            // IllegalStateException.
            if (!SkyFilterTypesEnum.isSupported(filterType)) {
                IllegalStateException ex =
                        new IllegalStateException("Un supported Filter Type for Sky " + filterType);
                throw new DataAdapterException("Un supported Filter Type for Sky " + filterType, ex);
            }

            String fieldName = getFilterKey(simpleFilter);
            // With fMap null, the raw field name is used; otherwise the mapped name is used, or
            // entityName + "." + field when the field is not mapped.
            if (fMap == null) {
                builder.append(fieldName);
            } else {
                String parentfield = fMap.get(fieldName);
                if (parentfield != null) {
                    builder.append(parentfield);
                } else {
                    builder.append(entityName + "." + fieldName);
                }
            }

            // The type names are matched ignoring case. For example, field "name", type LIKE and
            // value "O'Neil" give "name[LIKE]'%O''Neil%'".
            if ("startswith".equalsIgnoreCase(filterType)) {
                builder.append("[STARTS WITH]");
                builder.append("'");
                builder.append(escapeSingleQuotes(simpleFilter));
                builder.append("'");
            } else if ("endswith".equalsIgnoreCase(filterType)) {
                builder.append("[ENDS WITH]");
                builder.append("'");
                builder.append(escapeSingleQuotes(simpleFilter));
                builder.append("'");
            } else if ("LIKE".equalsIgnoreCase(filterType)) {
                builder.append("[LIKE]");
                builder.append("'%");
                builder.append(escapeSingleQuotes(simpleFilter));
                builder.append("%'");
            } else {
                // Any other type is written as it stands in brackets, followed by the value in
                // quotes, for example "qty[eq]'5'".
                builder.append("[" + filterType);
                builder.append("]");
                builder.append(escapeValue(simpleFilter));
            }
        } else if (aFilter instanceof CompositeFilter) {
            CompositeFilter compositeFilter = (CompositeFilter) aFilter;
            IFilter[] innerFilters = compositeFilter.getFilters();

            String operatorString;
            // AND children are joined by " , " and any other operator by " ,or "; nested
            // composites recurse and add their own brackets.
            if (compositeFilter.getOperator() == CompositeFilter.OPERATOR.AND) {
                operatorString = " , ";
            } else {
                operatorString = " ,or ";
            }

            // A composite with no inner filters writes nothing, not even "()".
            if (innerFilters.length > 0) {
                builder.append("(");
                buildFilter(builder, innerFilters[0]);
                for (int i = 1; i < innerFilters.length; i++) {
                    builder.append(operatorString);
                    buildFilter(builder, innerFilters[i]);
                }
                builder.append(")");
            }
        }
    }

    /**
     * A filter operator, when set, takes priority over the filter's own key, type and value, in
     * this method and in the two after it.
     */
    private String getFilterKey(Filter filter) {
        return (filter.getFilterOperator() != null) ? filter.getFilterOperator().getFilterKey() : filter.getFilterKey();
    }

    private String getFilterType(Filter filter) {
        return (filter.getFilterOperator() != null) ? filter.getFilterOperator().getFilterOperatorType().name()
                : filter.getFilterType().toString();
    }

    private String getFilterValue(Filter filter) {
        return (filter.getFilterOperator() != null)
                ? filter.getFilterOperator().getFilterValue() : filter.getFilterValue();
    }

    private String escapeSingleQuotes(Filter simpleFilter) {
        String value = getFilterValue(simpleFilter);
        // The escape and enclosing characters are both a single quote, so each quote in the value
        // is doubled: "it's" becomes "it''s".
        String escapeVal = COLUMN_VALUE_ESCAPE_CHARACTER + COLUMN_VALUE_ESCAPE_CHARACTER;
        return value.replace(COLUMN_VALUE_ENCLOSING_CHARACTER, escapeVal);
    }

    private String escapeValue(Filter simpleFilter) {
        String value = escapeSingleQuotes(simpleFilter);
        StringBuilder escapeValue = new StringBuilder();
        escapeValue.append(COLUMN_VALUE_ENCLOSING_CHARACTER).append(value).append(COLUMN_VALUE_ENCLOSING_CHARACTER);
        return escapeValue.toString();
    }

    /**
     * Always returns a "$select=" part. With no select fields it falls back to "entity.*", or to
     * "*" when there is no entity name.
     */
    public String buildSelection() throws DataAdapterException {
        List<String> selectList = criteria.getSelectFields();
        String expandStr = buildExpand();
        StringBuilder builder = new StringBuilder();
        builder.append("$select=");
        // The sQuery text is added as it stands, with no entity prefix and no escaping, ahead of
        // the columns.
        if (sQuery != null && StringUtils.isNotBlank(sQuery)) {
            builder.append(sQuery);
            builder.append(",");
        }
        if (selectList != null && selectList.size() > 0) {
            for (String aColumn : selectList) {
                if (StringUtils.isNotBlank(entityName)) {
                    builder.append(entityName).append(".");
                }
                builder.append(aColumn);
                builder.append(",");
            }
        } else {
            // With no select fields, "Acct.*," is written for entity "Acct", or "*," when there is
            // no entity name.
            builder.append(StringUtils.isNotBlank(entityName) ? entityName + ".*," : "*,");
        }
        if (StringUtils.isNotBlank(expandStr)) {
            builder.append(expandStr);
        }
        // A trailing comma always exists at this point, from the fallback or from the last column
        // or expand entry, so removing the last character drops only that comma.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Returns null when no sort fields are set. A descending column gets a '-' prefix: name
     * ascending and date descending give "$sort=name,-date".
     */
    public String buildOrderBy() throws DataAdapterException {
        List<ColumnOrder> sortList = criteria.getOrderByFields();
        if (sortList == null || sortList.size() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("$sort=");
        for (ColumnOrder aColumn : sortList) {
            if (!aColumn.isAscending()) {
                builder.append("-");
            }
            builder.append(aColumn.getColumnName());
            builder.append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Used by escapeSingleQuotes and escapeValue to quote filter values and double any quote
     * inside them.
     */
    public static final String COLUMN_VALUE_ENCLOSING_CHARACTER = "'";
    public static final String COLUMN_VALUE_ESCAPE_CHARACTER = "'";

}
