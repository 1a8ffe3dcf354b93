// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

import com.wellato.adapter.criteria.BatchContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The state of one caller's calls: named values, session tokens and a batch context. */
public class Context {

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, String> sessionTokens = new ConcurrentHashMap<>();
    private BatchContext batchContext;

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void putSessionToken(String name, String value) {
        sessionTokens.put(name, value);
    }

    public Map<String, String> getSessionTokens() {
        return sessionTokens;
    }

    public BatchContext getBatchContext() {
        return batchContext;
    }

    public void setBatchContext(BatchContext batchContext) {
        this.batchContext = batchContext;
    }
}
