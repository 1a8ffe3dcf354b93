// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

public enum BinaryContextParamType {
    CONTENT_LENGTH, SERVED_BYTE_RANGE
}
