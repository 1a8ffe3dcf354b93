package com.wellato.skyrest.util;

import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.skyrest.meta.impl.ChildRelationMeta;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds entity trees from flat lists and judges relationship cardinality from metadata.
 */
public final class HierarchyUtil {

    /**
     * Check if the child entity is related to the given parent entity
     * 
     * @param parent
     * @param child
     * @param links map from child field name to parent field name
     * @return
     */
    private static boolean checkRelated(Entity parent, Entity child, Map<String, String> links) {
        // An empty links map makes every child related to every parent of the named type.
        for (String childKey : links.keySet()) {
            String parentKey = links.get(childKey);
            // Each link compares the parent's value for the mapped parent field with the child's
            // value for the child field; a null parent value throws here, and one mismatch rules
            // the pair out.
            if (!parent.getFieldValue(parentKey).equals(child.getFieldValue(childKey))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Convert an Array of multiple Hierarchy into an single Hierarchical Entity
     * 
     * @param entityList
     * @param skyEntityMetaData
     * @return If EntitList is null or has 0 entity, return null
     *         If has exactly 1 entity, return that entity
     */
    public static Entity convertEntityListTohierarchy(EntityList entityList, SkyEntityMetaData skyEntityMetaData) {
        Entity entity = null;
        Map<String, List<Entity>> entityHash = new HashMap<String, List<Entity>>();
        // Only lists of two or more entities are linked; a single entity comes back as is, and
        // null or empty input yields null.
        if (null != entityList && entityList.getEntities().size() > 1) {

            // First pass groups entities by entity name, keeping input order, so parents can be
            // found by name in the second pass.
            for (int i = 0; i < entityList.getEntities().size(); i++) {
                entity = entityList.getEntities().get(i);
                String entityName = entity.getEntityName();
                if (entityHash.containsKey(entityName)) {
                    entityHash.get(entityName).add(entity);
                } else {
                    List<Entity> entityArray = new ArrayList<Entity>();
                    entityArray.add(entity);
                    entityHash.put(entityName, entityArray);
                }
            }

            // Map from child entity name to its relationship with the parent
            Map<String, ChildRelationMeta> cMap = skyEntityMetaData.getcMap();

            // For each child entity, attach it to every related parent, in input order
            for (int i = 0; i < entityList.getEntities().size(); i++) {
                entity = entityList.getEntities().get(i);
                String entityName = entity.getEntityName();

                if (cMap.containsKey(entityName)) {
                    // The entity is a child.
                    ChildRelationMeta cMeta = cMap.get(entityName);
                    // No relationship metadata for this child
                    if (cMeta == null)
                        continue;

                    String parentName = cMeta.getpName();
                    if (entityHash.containsKey(parentName)) {
                        List<Entity> entityArray = entityHash.get(parentName);
                        // For each parent, connect to child
                        for (Entity e : entityArray) {
                            // A child that matches several parents is attached to every one of
                            // them, so the same object may appear under more than one parent.
                            if (checkRelated(e, entity, cMeta.getrMap())) {
                                EntityList childList = e.getRelatedEntities(entityName);
                                if (null == childList) {
                                    childList = new EntityList();
                                    List<Entity> childArray = new ArrayList<Entity>();
                                    childArray.add(entity);
                                    childList.setEntities(childArray);
                                    e.setRelatedEntities(entityName, childList);
                                } else {
                                    // Children are appended in input order, so their order under a
                                    // parent follows the original list.
                                    childList.getEntities().add(entity);
                                }
                            }
                        }
                    }

                }
            }

            // The root is the first entity whose name matches the metadata's own name; if none is
            // present, the lookup returns null and this line throws.
            entity = entityHash.get(skyEntityMetaData.getName()).get(0);

        } else {
            if (null != entityList && entityList.getEntities().size() == 1) {
                entity = entityList.getEntities().get(0);
            }
        }
        return entity;
    }

    /**
     * check if there is Many relationship with a givenSkyEntityMetaData and its Parent key,for any one find in parent key if there is one which is present
     * in parent key and is not in child then it many relationship
     * 
     * @param currentTable :
     *        SkyEntityMetadata for which you need to find
     * @param relationKeys :
     *        ChildMatchColumnNames
     * @return true or false
     */
    public static boolean isManyRelationship(SkyEntityMetaData currentTable, Set<String> relationKeys) {
        // Returns true as soon as one primary key field is missing from relationKeys; with no
        // primary keys it stays false.
        boolean isManyRelation = false;
        List<FieldMetadata> primaryKeys = currentTable.getPrimaryKeyMetaData();
        for (FieldMetadata fieldMetadata : primaryKeys) {

            // Example: with primary key {id, line} and relationKeys {id}, "line" is absent, so
            // this is a many relationship.
            if (!relationKeys.contains(fieldMetadata.getName())) {
                isManyRelation = true;
                break;
            }

        }
        return isManyRelation;
    }

    private HierarchyUtil() {}
}
