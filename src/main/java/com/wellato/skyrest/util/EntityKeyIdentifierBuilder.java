/*
 * Builds a path segment that identifies one entity. It takes the key fields of a Key, prefixes
 * each with the entity name, and adds any dependency filters without a prefix. The parts are
 * joined as "/(Acct.id=7,region=EU)".
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.model.Key;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EntityKeyIdentifierBuilder {

	private static final Logger LOGGER = LogManager.getLogger(EntityKeyIdentifierBuilder.class);
	private Map<String, Object> keysMap = new HashMap<String, Object>();
	private Map<String, String> dependencyFilterMap = new HashMap<String, String>();
	private final String delimiter = ",";
	private final String entityName;

	public EntityKeyIdentifierBuilder(Key key, String entityName) {
		if (key != null) {
			this.keysMap = key.getKeyFields();
		}
		this.entityName = entityName;
	}

	/**
	 * Returns null when both maps are empty. The key entries come first, then the dependency
	 * entries, and values are written with toString and no quoting.
	 */
	public String buildKeys() {
		if ((keysMap == null || keysMap.isEmpty())
				&& (dependencyFilterMap == null || dependencyFilterMap.isEmpty())) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("/(");

		for (Iterator<Map.Entry<String, Object>> iterator = keysMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> entry = iterator.next();
			builder.append(entityName + "." + entry.getKey());
			builder.append("=");
			builder.append(entry.getValue());
			builder.append(",");
		}

		for (Map.Entry<String, String> depEntry : dependencyFilterMap.entrySet()) {
			builder.append(depEntry.getKey());
			builder.append("=");
			builder.append(depEntry.getValue());
			builder.append(",");
		}

		builder.deleteCharAt(builder.length() - 1);// deleting the extra ','
		builder.append(")");
		return builder.toString();
	}

	@Deprecated
	public void addDependencyFiilter(SkyEntityMetaData metaData) {
		// The updated dependency map replaces any earlier one; it is not merged with it.
		Map<String, String> depFilterMap = metaData.getDependencyFilters();
		if (depFilterMap != null) {
			LOGGER.debug("Found Dependency Filter {}", depFilterMap);
			dependencyFilterMap = DependecyFilterUtil.getUpdatedDependencyFilterMap(depFilterMap);
		}
	}
}
