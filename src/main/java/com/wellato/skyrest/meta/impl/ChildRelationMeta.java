package com.wellato.skyrest.meta.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * How a child entity hangs from its parent: the parent's name and the map from each child key
 * field to the parent key field it links to.
 */
public class ChildRelationMeta {

    private String pName;

    /**
     * Keyed by child key field, valued by the parent key field it links to; starts empty, not
     * null.
     */
    private Map<String, String> rMap = new HashMap<>();

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public Map<String, String> getrMap() {
        return rMap;
    }

    public void setrMap(Map<String, String> rMap) {
        this.rMap = rMap;
    }
}
