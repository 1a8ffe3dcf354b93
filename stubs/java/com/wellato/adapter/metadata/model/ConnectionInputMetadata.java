// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

import java.util.ArrayList;
import java.util.List;

/** The inputs a host asks for: properties, or groups of them. */
public class ConnectionInputMetadata {

    private final List<Object> connectionInputs = new ArrayList<>();

    public void addConnectionInput(ConnectionInputGroupMetadata group) {
        connectionInputs.add(group);
    }

    public void addConnectionInput(ConnectionInputPropertyMetadata property) {
        connectionInputs.add(property);
    }

    public List<Object> getConnectionInputs() {
        return connectionInputs;
    }
}
