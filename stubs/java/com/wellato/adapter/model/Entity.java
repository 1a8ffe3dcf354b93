// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

import com.wellato.adapter.metadata.model.EntityMetadata;

import java.util.Set;

/** One record: its fields and its related records. */
public interface Entity {

    String getEntityName();

    EntityMetadata getEntityMetaData();

    Object getFieldValue(String fieldName);

    void setFieldValue(String fieldName, Object value);

    Set<String> getFieldNames();

    EntityList getRelatedEntities(String entityName);

    void setRelatedEntities(String entityName, EntityList relatedEntityList);
}
