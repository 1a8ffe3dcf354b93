/*
 * Combines a base URL and a query string into one URI by reparsing the base and rebuilding it from
 * its parts with the new query.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.exception.DataAdapterException;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class URIUtil {

    private static final Logger LOGGER = LogManager.getLogger(URIUtil.class);

    /********
     * 
     * @param urlWithoutCriteria
     * @param queryString
     * @return Returns URI from a Valid URL Encoded String
     */
    public static URI getURI(String urlWithoutCriteria, String queryString) throws DataAdapterException {
        try {
            URI baseURI = new URI(urlWithoutCriteria);
            final String query = queryString.length() > 0 ? queryString : null;
            return new URI(baseURI.getScheme(), baseURI.getUserInfo(), baseURI.getHost(), baseURI.getPort(),
                    baseURI.getPath(), query, null);
        } catch (URISyntaxException e) {
            LOGGER.error("Error While converting to URI {}",urlWithoutCriteria,e);
            throw new DataAdapterException("Error While converting to URI " + urlWithoutCriteria, e);
        }
    }

    private URIUtil() {
    }
}
