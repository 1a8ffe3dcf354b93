// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata.model;

public enum FieldType {
    STRING, INT, DOUBLE, BOOLEAN, DATETIME, TIME, BINARY
}
