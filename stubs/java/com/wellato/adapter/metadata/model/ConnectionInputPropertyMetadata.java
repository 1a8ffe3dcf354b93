// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

public class ConnectionInputPropertyMetadata {

    private final String name;
    private final String displayName;
    private final String description;
    private final FieldType type;
    private final Object defaultValue;
    private final boolean required;

    public ConnectionInputPropertyMetadata(String name, String displayName, String description, FieldType type,
            Object defaultValue, boolean required) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }
}
