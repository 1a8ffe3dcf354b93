package com.wellato.skyrest.enums;

/**
 * 
 * This is to represent group types supported by this module.  
 */
public enum SkyGroupTypes {

    /**
     * Constant names are case-sensitive and used as written.
     */
    Library, Group, Service;
}
