// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

/** A field that holds binary content. */
public interface BinaryFieldMetadata extends FieldMetadata {
}
