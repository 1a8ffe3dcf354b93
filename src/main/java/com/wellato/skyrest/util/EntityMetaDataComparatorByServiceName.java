/*
 * Orders SkyGroupMetaData by name, case-sensitively, with null names first.
 */
package com.wellato.skyrest.util;

import com.wellato.skyrest.meta.impl.SkyGroupMetaData;

import java.io.Serializable;
import java.util.Comparator;

public class EntityMetaDataComparatorByServiceName implements Comparator<SkyGroupMetaData>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SkyGroupMetaData entMeta1, SkyGroupMetaData entMeta2) {
        String name1 = entMeta1.getName();
        String name2 = entMeta2.getName();

        // Two null names are equal, and a null name sorts before any non-null one.
        if (name1 == null && name2 == null) {
            return 0;
        }
        if (name2 == null) {
            return 1;
        }
        if (name1 == null) {
            return -1;
        }
        
        return name1.compareTo(name2);
	}
}
