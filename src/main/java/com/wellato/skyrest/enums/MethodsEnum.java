package com.wellato.skyrest.enums;

import com.wellato.adapter.ws.MethodTypes;

/**
 * 
 * 
 * WebService Method types. Currently, this code support the following Methods GET, PUT, PATCH, POST, DELETE
 */
public enum MethodsEnum implements MethodTypes {
    /**
     * The HTTP methods this module can issue; each constant also serves as a MethodTypes value.
     */
    GET, PUT, PATCH, POST, DELETE;
}
