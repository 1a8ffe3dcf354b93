/*
 * Builds a GET endpoint that selects entities by key. The constructor merges the key fields and
 * any dependency filters into one map. buildRequestEndPoint writes that map as "$filters="
 * equality terms, adds paging for a page-based batch, and hands the query to URIUtil with the base
 * URL.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Key;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;
import com.wellato.skyrest.util.batch.PaginationQueryBuilder;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetKeyBuilder {

    private static final Logger LOGGER = LogManager.getLogger(GetKeyBuilder.class);
    private Map<String, Object> keysMap = new HashMap<String, Object>();
    private final String delimiter = ",";
    private final String baseUrl;
    private final BatchContext batchContext;

    /**
     * When metaData is present, it must be a SkyEntityMetaData or the cast throws. Dependency
     * filters go into keysMap with putAll, so a dependency entry replaces a key field of the same
     * name.
     */
    public GetKeyBuilder(String baseUrl, Key key, EntityMetadata metaData, BatchContext batchContext) {
        super();
        this.baseUrl = baseUrl;
        this.batchContext = batchContext;
        if (key != null) {
            this.keysMap = key.getKeyFields();
        }
        if (metaData != null) {
            SkyEntityMetaData skyMeta = (SkyEntityMetaData) metaData;
            Map<String, String> dependencyFilterMap = skyMeta.getDependencyFilters();
            if (dependencyFilterMap != null) {
                LOGGER.debug("Found Dependency Filter {}", dependencyFilterMap);
                Map<String, String> dependencyMap =
                        DependecyFilterUtil.getUpdatedDependencyFilterMap(dependencyFilterMap);
                keysMap.putAll(dependencyMap);
            }
        }
    }

    /**
     * Key id=7 and region=EU give "$filters=id[eq]7,region[eq]EU". Values are written without
     * quotes, in the map's iteration order.
     */
    public String buildRequestEndPoint() throws DataAdapterException {
        StringBuilder builder = new StringBuilder();
        if (keysMap != null && !keysMap.isEmpty()) {
            builder.append("$filters=");
            for (Iterator<Map.Entry<String, Object>> iterator = keysMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, Object> entry = iterator.next();
                builder.append(entry.getKey());
                builder.append("[eq]");
                builder.append(entry.getValue());
                builder.append(",");
            }
            builder.deleteCharAt(builder.length() - 1);// deleting the extra ','
        }

        if (batchContext != null && batchContext.getBatchType() == BatchContext.BATCHTYPE.PAGE_BASED) {
            PaginationBatchContext pageContext = (PaginationBatchContext) batchContext;
            PaginationQueryBuilder paginationBuilder =
                    new PaginationQueryBuilder(pageContext.getPageSize(), pageContext.getBatchPointer());
            String paginationQuery = paginationBuilder.build();
            if (paginationQuery.length() > 0) {
                // The '&' goes in only when a filter part exists, so a query with only paging has
                // no leading separator.
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(paginationQuery);
            }
        }
        URI uri = URIUtil.getURI(baseUrl, builder.toString());
        return uri.toString();
    }

}
