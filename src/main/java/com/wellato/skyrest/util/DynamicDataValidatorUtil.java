/*
 * Fills in OPMODE and GUID fields on entities and on the related entities nested under them. Each
 * entity's SkyEntityMetaData config decides which columns exist. GUIDs come from a static,
 * replaceable UUIDGenarator guarded by a read-write lock, so setUUIDGenerator can swap it while
 * populateGUID calls are generating values. Both operations cast entities to SkyEntity when
 * walking related entities.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.skyrest.entity.SkyEntity;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class DynamicDataValidatorUtil {
    /**
     * SimpleUUIDGenerator is used until setUUIDGenerator replaces it.
     */
    private static UUIDGenarator generator = new SimpleUUIDGenerator();

	private DynamicDataValidatorUtil() {

    }

    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    public static void setUUIDGenerator(final UUIDGenarator gen) {
        try {
            lock.writeLock().lock();
            generator = gen;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static void populateOpMode(final EntityList entityList, final String opModeValue) {
        for (Entity ent: entityList.getEntities()) {
            populateOpMode(ent, opModeValue);
        }
    }

    public static void populateOpMode(final Entity entity, final String opModeValue) {

        // The skip test looks only at the top entity: if it already has an OPMODE field, its
        // related entities are not visited either.
        final Set<String> fieldSet = entity.getFieldNames();
        // if the entity already contains OPMODE, skip it
        if (fieldSet == null || fieldSet.contains("OPMODE")) {
            return;
        }

        recursivelyInjectOpmodeValueForEntity(entity, opModeValue);

    }

    public static void populateGUID(final EntityList entityList) {
        for (Entity ent: entityList.getEntities()) {
            populateGUID(ent);
        }

    }

    public static void populateGUID(final Entity entity) {
        // The GUID column must be declared in the metadata config, which requires the metadata to
        // be a SkyEntityMetaData.
        boolean doesThisEntityHasGuidColumn = containsColumn(
			((SkyEntityMetaData) entity.getEntityMetaData()).getConfig(),
			"GUID");
        if (!doesThisEntityHasGuidColumn) {
            return;
        }
        final Set<String> fieldSet = entity.getFieldNames();
        // Entity without fields, nothing to populate
        if (fieldSet == null) {
            return;
        }
        final Object guidVal = entity.getFieldValue("GUID");

        // A GUID is kept only if it is non-null and non-blank after trimming, so a whitespace-only
        // value gets replaced.
        if (guidVal != null && guidVal.toString().trim().length() > 0) {
            return;
        }
        String uuid = null;
        try {
            lock.readLock().lock();
            uuid = generator.generate();
        } finally {
            lock.readLock().unlock();
        }
        final Map.Entry<String, Object> aCol = new AbstractMap.SimpleEntry<String, Object>("GUID", uuid);

        // The single generated value is written to this entity and to every related entity below
        // it, whatever their own configs or existing GUIDs.
        recursivelyInjectEntityData(entity, aCol);

    }

    private static void recursivelyInjectEntityData(final Entity entity, final Map.Entry<String, Object> aColumn) {
        entity.setFieldValue(aColumn.getKey(), aColumn.getValue());
        final List<Entity> relatedEntities = ((SkyEntity) entity).getRelatedEntityList();
        if (relatedEntities != null) {
            for (Entity aRelatedEntity : relatedEntities) {
                recursivelyInjectEntityData(aRelatedEntity, aColumn);
            }
        }
    }

    private static void recursivelyInjectOpmodeValueForEntity(final Entity entity, final String defaultOpModeValue) {
        // Only entities whose config declares OPMODE are changed, and an existing non-null value
        // is kept. Recursion into related entities happens either way.
        if (entity.getEntityMetaData() != null && containsColumn(((SkyEntityMetaData) entity.getEntityMetaData()).getConfig(), "OPMODE")) {
            final String opModeValue = (String) entity.getFieldValue("OPMODE");
            entity.setFieldValue("OPMODE", (opModeValue != null) ? opModeValue : defaultOpModeValue);
        }
        final List<Entity> relatedEntities = ((SkyEntity) entity).getRelatedEntityList();
        if (relatedEntities != null) {
            for (Entity aRelatedEntity : relatedEntities) {
                recursivelyInjectOpmodeValueForEntity(aRelatedEntity, defaultOpModeValue);
            }
        }
    }

    private static boolean containsColumn(final Map<String, String> config, final String colName) {
        // A null config counts as not containing the column.
        return config != null && config.containsKey(colName);
    }


}
