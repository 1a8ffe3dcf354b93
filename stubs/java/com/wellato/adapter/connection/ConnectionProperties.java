// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.connection;

import java.util.HashMap;
import java.util.Map;

public class ConnectionProperties {

    private final Map<String, Object> properties = new HashMap<>();

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
