/*
 * Adds a timestamp format to the inherited column metadata for a last-modified field. The format
 * defaults to yyyyMMddHHmmss until the setter replaces it.
 */
package com.wellato.skyrest.meta.impl;

import com.wellato.adapter.metadata.model.LastModifiedTimestampFieldMetadata;

/**
 * 
 * This is to represent the Last Modified Field Metadata.
 */

public class SkyLastModifiedFieldMetadata extends SkyColumns implements LastModifiedTimestampFieldMetadata {

    private String timeStampFormat = "yyyyMMddHHmmss";

    public void setTimeStampFormat(String timeStampFormat) {
        this.timeStampFormat = timeStampFormat;
    }

    @Override
    public String getTimeStampFormat() {
        return this.timeStampFormat;
    }

}
