package com.wellato.skyrest.util;

import com.wellato.skyrest.meta.impl.SkyGroupMetaData;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders groups by name, with null names first. Implements Serializable so that sorted collections
 * using it can be serialized.
 */
public class EntityMetaDataComparatorByServiceName implements Comparator<SkyGroupMetaData>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SkyGroupMetaData entMeta1, SkyGroupMetaData entMeta2) {
        String obj1 = entMeta1.getName();
        String obj2 = entMeta2.getName();

        if (obj1 == null && obj2 == null) {
            return 0;
        }
        if (obj2 == null) {
            return 1;
        }
        if (obj1 == null) {
            return -1;
        }
        
        return obj1.compareTo(obj2);
	}
}
