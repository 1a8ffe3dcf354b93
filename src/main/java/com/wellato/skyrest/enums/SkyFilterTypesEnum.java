package com.wellato.skyrest.enums;

/**
 * 
 * This is to represent filter types supported by this module. 
 */
public enum SkyFilterTypesEnum {

    EQ, NE, GT, LT, GE, LE, CN, LIKE, STARTSWITH, ENDSWITH;

    /**
     * Matches case-insensitively against the constant names, so "eq" and "Eq" both pass; null
     * returns false.
     */
    public static boolean isSupported(String aFilterType) {
        SkyFilterTypesEnum[] types = SkyFilterTypesEnum.values();
        for (SkyFilterTypesEnum aType : types) {
            if (aType.toString().equalsIgnoreCase(aFilterType)) {
                return true;
            }
        }
        return false;
    }
}
