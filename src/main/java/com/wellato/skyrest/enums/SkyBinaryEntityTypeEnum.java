package com.wellato.skyrest.enums;

/**
 * 
 * This is to represent binary entity types supported by this module. 
 */
public enum SkyBinaryEntityTypeEnum {

    Documents;

    /**
     * Case-insensitive name match, so "documents" is accepted; null or unknown names return false.
     */
    public static boolean isSupported(String aFilterType) {
        SkyBinaryEntityTypeEnum[] types = SkyBinaryEntityTypeEnum.values();
        for (SkyBinaryEntityTypeEnum aType : types) {
            if (aType.toString().equalsIgnoreCase(aFilterType)) {
                return true;
            }
        }
        return false;
    }
}
