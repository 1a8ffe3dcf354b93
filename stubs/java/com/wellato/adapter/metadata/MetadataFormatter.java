// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;

/** Turns metadata into JSON that the host keeps, and back. */
public interface MetadataFormatter {

    String toJSON(Metadata metadata) throws DataAdapterException;

    Metadata fromJSON(String metadataJson) throws DataAdapterException;
}
