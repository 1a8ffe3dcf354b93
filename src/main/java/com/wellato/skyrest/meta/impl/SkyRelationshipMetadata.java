/*
 * Models a relationship from a current entity to a related child entity, together with the field
 * metadata linking them, a relation type and an optional mandatory flag. Name, display name and
 * description all come from the current entity, not the child. Only the relation type can change
 * after construction.
 */
package com.wellato.skyrest.meta.impl;

import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.RelatedFieldMetadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.metadata.model.RelationshipMetadata;

import java.util.List;

/**
 * Sky Relationship Metadata Class
 *
 */
public class SkyRelationshipMetadata implements RelationshipMetadata {

    private final SkyEntityMetaData currEntity;

    private final SkyEntityMetaData childEntity;

    private RelationType relationType;

    /**
     * The caller's list is kept by reference, so later changes to that list show through
     * getRelatedFieldMetadata.
     */
    private final List<RelatedFieldMetadata> relatedFieldMetadata;

    /**
     * A Boolean rather than a boolean, so null stands for "not specified".
     */
    private final Boolean isMandatoryWithThisEntity;

    public SkyRelationshipMetadata(final SkyEntityMetaData currEntity, final SkyEntityMetaData childEntity,
            final List<RelatedFieldMetadata> relatedFieldMeta, final RelationType relationType) {
        // Passing null here means isMandatory returns null for relationships built with this
        // constructor.
        this(currEntity, childEntity, relatedFieldMeta, relationType, null);
    }

    public SkyRelationshipMetadata(final SkyEntityMetaData currEntity, final SkyEntityMetaData childEntity,
            final List<RelatedFieldMetadata> relatedFieldMeta, final RelationType relationType, final Boolean isMandatory) {
        this.currEntity = currEntity;
        this.childEntity = childEntity;
        this.relatedFieldMetadata = relatedFieldMeta;
        this.relationType = relationType;
        this.isMandatoryWithThisEntity = isMandatory;
    }

    public String getName() {
        return currEntity.getName();
    }

    public String getDisplayName() {
        return currEntity.getDisplayName();
    }

    @Override
    public EntityMetadata getCurrentEntityMetaData() {
        return currEntity;
    }

    @Override
    public EntityMetadata getRelatedEntityMetaData() {
        return childEntity;
    }

    public boolean isCascadeDelete() {
        // Always false, whatever the constructor arguments, so callers never see cascading
        // deletes.
        return false;
    }

    public String getDescription() {
        // Returns the same value as getName, the current entity's name.
        return currEntity.getName();
    }

    public Boolean isMandatory() {
        return isMandatoryWithThisEntity;
    }

    @Override
    public List<RelatedFieldMetadata> getRelatedFieldMetadata() {
        return relatedFieldMetadata;
    }

    @Override
    public RelationType getRelationType() {
        return relationType;
    }

    /**
     * Lets the type be changed after construction, which is why relationType alone is not final.
     */
    public void setRelationType(final RelationType relationType) {
        this.relationType = relationType;
    }

}
