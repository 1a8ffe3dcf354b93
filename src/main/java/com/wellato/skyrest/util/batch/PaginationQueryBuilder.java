/*
 * Builds a $top and $skip query fragment from a page size and an optional offset pointer.
 */
package com.wellato.skyrest.util.batch;

import com.wellato.adapter.exception.DataAdapterException;

import org.apache.commons.lang3.StringUtils;

public class PaginationQueryBuilder {

    private final long pageSize;

    private final String pointer;

    public PaginationQueryBuilder(long pageSize, String pointer) {

        this.pointer = pointer;

        this.pageSize = pageSize;

    }

    public String build() throws DataAdapterException {

        if (pageSize < 0) {
            throw new DataAdapterException("Batch Size should be positive integer , found=" + pageSize);
        }

        // A null pointer adds no skip, while an empty or non-digit pointer is rejected.
        if (pointer != null && (!StringUtils.isNumeric(pointer) || Integer.parseInt(pointer) < 0)) {
            throw new DataAdapterException("Invalid Pointer " + pointer);
        }

        // Size 50 with pointer 100 gives $top=50&$skip=100, and a size of zero passes.
        String returnString = "$top=" + pageSize;

        if (pointer != null) {
            returnString += "&$skip=" +pointer;
        }

        return returnString;

    }

}
