// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

/** The field that marks a record as deleted. */
public interface SoftDeleteMetadata extends FieldMetadata {
}
