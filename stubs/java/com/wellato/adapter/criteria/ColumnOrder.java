// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.criteria;

public class ColumnOrder {

    private final String columnName;
    private final boolean ascending;

    public ColumnOrder(String columnName, boolean ascending) {
        this.columnName = columnName;
        this.ascending = ascending;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isAscending() {
        return ascending;
    }
}
