// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

public class ConnectionInputGroupMetadata extends ConnectionInputMetadata {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
