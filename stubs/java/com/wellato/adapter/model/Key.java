// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

import java.util.HashMap;
import java.util.Map;

/** The key fields that name one record. */
public class Key {

    private final Map<String, Object> keyFields = new HashMap<>();

    public Map<String, Object> getKeyFields() {
        return keyFields;
    }
}
