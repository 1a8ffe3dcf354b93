// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

public interface EntityPermissions {

    boolean isCreatable();

    boolean isReadable();

    boolean isUpdatable();

    boolean isPartialUpdatable();

    boolean isDeletable();
}
