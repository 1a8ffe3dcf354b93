// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

import java.util.List;

public interface RelationshipMetadata {

    EntityMetadata getCurrentEntityMetaData();

    EntityMetadata getRelatedEntityMetaData();

    List<RelatedFieldMetadata> getRelatedFieldMetadata();

    RelationType getRelationType();
}
