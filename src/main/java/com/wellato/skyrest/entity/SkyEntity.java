/*
 * Holds one data record: a map of field names to values, plus an entity name, metadata, lists of
 * related entities keyed by name, binary fields and an op code. getFieldValue, setFieldValue and
 * getFieldNames all work on the map that getFieldData returns. setFieldData swaps in a new map, so
 * later calls act on that one. Related lists stay in the order their names were first set, and
 * getRelatedEntityList flattens them.
 */
package com.wellato.skyrest.entity;

import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SkyEntity implements Entity {

    /**
     * A HashMap, so field order is not kept; getFieldNames hands out its live key set.
     */
    private Map<String, Object> fieldData;

    private String entityName;

    private EntityMetadata entityMetaData;

    /**
     * Insertion order is kept, so setting a name again replaces its list but leaves it in its
     * first position.
     */
    private final Map<String, EntityList> relatedEntityMap = new LinkedHashMap<String, EntityList>();

    /**
     * Starts empty; setBinaryEntities replaces the list outright and may leave it null.
     */
    private List<BinaryField> binaryEntityList = new ArrayList<BinaryField>();

    private String opCode;

    public SkyEntity() {
        this.fieldData = new HashMap<String, Object>();
    }

    public SkyEntity(EntityMetadata metaData) {
        this.fieldData = new HashMap<String, Object>();
        this.entityMetaData = metaData;
    }

    /**
     * Two entities are equal when their entity names match; field values are ignored, so records
     * of the same entity all compare equal. An entity without a name equals only itself, as its
     * hashCode implies.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof SkyEntity)) {
            SkyEntity thatEntity = (SkyEntity) obj;
            if (entityName == null) {
                return this == thatEntity;
            }
            return entityName.equals(thatEntity.getEntityName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by falling back to identity hashing when there is no name. Renaming an
        // entity after it is stored in a hash-based collection leaves it under its old hash.
        if (entityName == null)
            return super.hashCode();
        return entityName.hashCode();
    }

    public Map<String, Object> getFieldData() {
        return fieldData;
    }

    public EntityMetadata getEntityMetaData() {
        return this.entityMetaData;
    }

    public void setEntityMetaData(EntityMetadata entityMetadata) {
        this.entityMetaData = entityMetadata;
    }

    public void setFieldData(Map<String, Object> fieldData) {
        this.fieldData = fieldData;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Builds a fresh list on every call, so edits to the result never reach the map; with "A"
     * holding [a1, a2] and "B" holding [b1], the result is [a1, a2, b1].
     */
    public List<Entity> getRelatedEntityList() {
        List<Entity> returnList = new ArrayList<Entity>();
        for (EntityList entList : relatedEntityMap.values()) {
            returnList.addAll(entList.getEntities());
        }
        return returnList;
    }

    /**
     * Returns null both for a missing field and for a field stored with a null value.
     */
    public Object getFieldValue(String fieldName) {
        return fieldData.get(fieldName);
    }

    public void setFieldValue(String fieldName, Object value) {
        fieldData.put(fieldName, value);
    }

    public Set<String> getFieldNames() {
        return fieldData.keySet();
    }

    public EntityList getRelatedEntities(String entityNameInput) {
        return relatedEntityMap.get(entityNameInput);
    }

    /**
     * A null name or list is ignored without notice, so this method cannot remove a relation.
     */
    public void setRelatedEntities(String entityNameInput, EntityList relatedEntityList) {
        if (entityNameInput != null && relatedEntityList != null) {
            relatedEntityMap.put(entityNameInput, relatedEntityList);
        }
    }

    /**
     * Returns the live map, so writes through it bypass the null checks in setRelatedEntities.
     */
    public Map<String, EntityList> getRelatedEntityMap() {
        return relatedEntityMap;
    }

    /**
     * Output runs together with no separator, for example "Name =ORDERdataColumns ={id=1}". The
     * English locale keeps upper-casing independent of the default locale.
     */
    public String toString() {
        StringBuilder bldr = new StringBuilder();
        bldr.append("Name =");
        if (this.entityName != null) {
            bldr.append(this.entityName.toUpperCase(Locale.ENGLISH));
        }
        bldr.append("dataColumns =");
        bldr.append(fieldData);
        return bldr.toString();
    }

    public void setBinaryEntities(List<BinaryField> binaryEntityListInput) {
        this.binaryEntityList = binaryEntityListInput;
    }

    public List<BinaryField> getBinaryEntities() {
        return this.binaryEntityList;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

}
