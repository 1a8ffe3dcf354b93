package com.wellato.skyrest.util;

/**
 * Source of unique identifier strings.
 */
public interface UUIDGenarator {

    /********
     * 
     * @return UUID String
     */
    String generate();
}
