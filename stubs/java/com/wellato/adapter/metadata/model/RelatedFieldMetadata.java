// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

/** A pair of linked fields: one of the current entity and one of the related entity. */
public class RelatedFieldMetadata {

    private final FieldMetadata currentFieldMetadata;
    private final FieldMetadata relatedFieldMetadata;

    public RelatedFieldMetadata(FieldMetadata currentFieldMetadata, FieldMetadata relatedFieldMetadata) {
        this.currentFieldMetadata = currentFieldMetadata;
        this.relatedFieldMetadata = relatedFieldMetadata;
    }

    public FieldMetadata getCurrentFieldMetadata() {
        return currentFieldMetadata;
    }

    public FieldMetadata getRelatedFieldMetadata() {
        return relatedFieldMetadata;
    }
}
