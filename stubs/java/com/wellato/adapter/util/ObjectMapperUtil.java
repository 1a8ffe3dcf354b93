// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellato.adapter.exception.DataAdapterException;

/** JSON reading and writing, handed on to Jackson. */
public final class ObjectMapperUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T readValue(String json, Class<T> type) throws DataAdapterException {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new DataAdapterException("Could not read JSON", e);
        }
    }

    public static String writeValueAsString(Object value) throws DataAdapterException {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new DataAdapterException("Could not write JSON", e);
        }
    }

    private ObjectMapperUtil() {
    }
}
