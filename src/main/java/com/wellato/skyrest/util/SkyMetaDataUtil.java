package com.wellato.skyrest.util;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.RelatedFieldMetadata;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for walking entity metadata graphs and for building "entity.field" names; not
 * instantiable.
 */
public final class SkyMetaDataUtil {

    private static final Logger LOGGER = LogManager.getLogger(SkyMetaDataUtil.class);

    /******
     * 
     * @param aParentMetadata
     * @param searchName
     * @return scan through the entire parent graph recursively for an entity and return it's instance by searching via
     *         its name
     * @throws DataAdapterException
     */
    public static SkyEntityMetaData getChildByNameDeapthAnyLevel(SkyEntityMetaData aParentMetadata, String searchName)
            throws DataAdapterException {
        // Depth-first search; the root itself counts as a match, so searching for the root's own
        // name returns the root.
        return scanForThisEntityRecursively(aParentMetadata, searchName);

    }

    /************
     * 
     * @param aParentMetadata
     * @param searchName
     * @return recursively scanning the parent metadata, until finding an entity, and returns it's metadata.
     * @throws DataAdapterException
     */

    private static SkyEntityMetaData scanForThisEntityRecursively(SkyEntityMetaData aParentMetadata, String searchName)
            throws DataAdapterException {

        // return in case of a null parent
        if (aParentMetadata == null) {
            // A null parent ends this branch only; the caller keeps looking through the remaining
            // siblings.
            LOGGER.debug("The entity by name {} could not be scanned because parent metadata is null", searchName);
            return null;
        }

        // if the search name is parent's name , just return the parent's metadata
        if (aParentMetadata.getName().equals(searchName)) {
            return aParentMetadata;
        }

        SkyEntityMetaData returnObj = null;
        // recurse each child relationship to search for the search name
        List<RelationshipMetadata> relationshipList = aParentMetadata.getRelationships();

        // An entity with no relationship list is a leaf, so this branch yields no match.
        if (relationshipList == null) {
            return null;
        }

        for (RelationshipMetadata aRelationshipMeta : relationshipList) {
            EntityMetadata relationshipMeta = aRelationshipMeta.getRelatedEntityMetaData();
            // Direct children are checked by name before descending, so a match at this level is
            // returned without recursing into it.
            if (aRelationshipMeta.getRelatedEntityMetaData().getName().equals(searchName)) {
                // Every related entity is cast to SkyEntityMetaData, so a graph holding any other
                // EntityMetadata type throws ClassCastException.
                return (SkyEntityMetaData) aRelationshipMeta.getRelatedEntityMetaData();
            } else {
                // Cyclic relationships recurse without end and end in StackOverflowError, because
                // visited entities are not tracked.
                returnObj = scanForThisEntityRecursively((SkyEntityMetaData) relationshipMeta, searchName);
                if (returnObj != null) {
                    // The first match in relationship order wins; later siblings with the same
                    // name are never reached.
                    break;
                }
            }
        }
        return returnObj;

    }

    /********************************************************************************************************
     * 
     * @param parentMeta
     * @param relationshipMap
     *            <p>
     *            populating relationshipMap with entityName.Field --- parentName.Field
     */

    public static void populateRelationshipKeys(EntityMetadata parentMeta, Map<String, String> relationshipMap)
    {
        // A null parent or a parent without relationships leaves the map untouched.
        if (parentMeta == null || parentMeta.getRelationships() == null) {
            LOGGER.debug("Parent metadata is null .....Could not populate relationships ");
            return;
        }

        for (RelationshipMetadata aRelationship : parentMeta.getRelationships()) {

            for (RelatedFieldMetadata aRelatedFieldMeta : aRelationship.getRelatedFieldMetadata()) {
                String parentFieldName = getFullyQualifiedName(
                        aRelationship.getCurrentEntityMetaData().getName(),
                        aRelatedFieldMeta.getCurrentFieldMetadata()
                                .getName());
                String childFieldName = getFullyQualifiedName(
                        aRelationship.getRelatedEntityMetaData().getName(),
                        aRelatedFieldMeta.getRelatedFieldMetadata().getName());
                // full name of the child field will be key and parent field will be value
                relationshipMap.put(childFieldName, parentFieldName);
                LOGGER.debug("{}. {} \t isAutogen ?={}",
                        aRelationship.getCurrentEntityMetaData()
                                .getName(),
                        aRelatedFieldMeta.getCurrentFieldMetadata().getName(),
                        aRelatedFieldMeta.getCurrentFieldMetadata().isAutoGenerated());
            }

        }
    }

    /**
     * For example, ("Order", "id") gives "Order.id"; null parts become the text "null".
     */
    public static String getFullyQualifiedName(String entityName, String aField) {
        return entityName + '.' + aField;
    }

    private SkyMetaDataUtil() {
    }
}
