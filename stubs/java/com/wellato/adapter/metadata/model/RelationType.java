// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

public enum RelationType {
    ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE;

    /** The type of that name; null for null. */
    public static RelationType getByType(String type) {
        return type == null ? null : valueOf(type);
    }
}
