/*
 * Orders metadata by name in natural String order, placing a null name before any non-null name
 * and treating two null names as equal.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.metadata.model.Metadata;

import java.io.Serializable;
import java.util.Comparator;

public class MetaDataComparatorByName implements Comparator<Metadata>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Metadata entMeta1, Metadata entMeta2) {
        String name1 = entMeta1.getName();
        String name2 = entMeta2.getName();

        if (name1 == null && name2 == null) {
            return 0;
        } else if (name2 == null) {
            return 1;
        } else if (name1 == null) {
            return -1;
        }

        // The comparison is case-sensitive, so "B" sorts before "a".
        return name1.compareTo(name2);

    }

}
