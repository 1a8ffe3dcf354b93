/*
 * Copies a filter map and cuts each key down to the text after its last dot, so Order.Line.ID
 * becomes ID while the values are kept. A null map gives an empty map. When two keys end in the
 * same segment, the one iterated later overwrites the earlier one.
 */
package com.wellato.skyrest.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DependecyFilterUtil {
    public static Map<String, String> getUpdatedDependencyFilterMap(final Map<String, String> argumentMap) {
        if (argumentMap == null) {
            return new HashMap<>();
        }
        Iterator<Map.Entry<String, String>> entryIterator = argumentMap.entrySet().iterator();
        Map.Entry<String, String> anEntry;
        Map<String, String> returnMap = new HashMap<String, String>();
        while (entryIterator.hasNext()) {
            anEntry = entryIterator.next();
            String key = anEntry.getKey();
            if (key.contains(".")) {
                key = key.substring(key.lastIndexOf('.') + 1, key.length());
            }
            returnMap.put(key, anEntry.getValue());
        }
        return returnMap;

    }

    private DependecyFilterUtil() {

    }
}
