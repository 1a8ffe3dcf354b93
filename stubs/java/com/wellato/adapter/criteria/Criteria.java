// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.criteria;

import java.util.ArrayList;
import java.util.List;

/** What a read asks for: filters, selected fields, sort order and the related entities to expand. */
public class Criteria {

    private final List<IFilter> filters = new ArrayList<>();
    private final List<String> selectFields = new ArrayList<>();
    private final List<ColumnOrder> orderByFields = new ArrayList<>();
    private final TreeNode<String> expandTree = new TreeNode<>(null);

    public List<IFilter> getFilters() {
        return filters;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public List<ColumnOrder> getOrderByFields() {
        return orderByFields;
    }

    public TreeNode<String> getExpandTree() {
        return expandTree;
    }
}
