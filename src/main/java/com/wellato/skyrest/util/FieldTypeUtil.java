/*
 * Turns XSD type names into FieldType values using a fixed lookup table.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.metadata.model.FieldType;

import java.util.HashMap;
import java.util.Map;

public final class FieldTypeUtil {

    private static Map<String, FieldType> typeMappings = new HashMap<>();

    static {
        // Keys are matched exactly and case-sensitively; note that the date key uses the "xs:"
        // prefix while the others use "xsd:".
        typeMappings.put("xsd:string", FieldType.STRING);
        typeMappings.put("xsd:decimal", FieldType.DOUBLE);
        typeMappings.put("xsd:int", FieldType.INT);
        typeMappings.put("xsd:integer", FieldType.INT);
        typeMappings.put("xsd:boolean", FieldType.BOOLEAN);
        typeMappings.put("xs:date", FieldType.DATETIME);
        typeMappings.put("xsd:time", FieldType.TIME);
    }

    /**
     * An unknown or null type name throws IllegalArgumentException instead of returning null.
     */
    public static FieldType getFieldType(String xmlFieldType) {
        if (typeMappings.containsKey(xmlFieldType)) {
            return typeMappings.get(xmlFieldType);
        } else {
            throw new IllegalArgumentException("Invalid XSD Field Type: " + xmlFieldType);
        }
    }

    private FieldTypeUtil() {

    }

}
