// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

import com.wellato.adapter.exception.DataAdapterException;

import java.io.InputStream;

/** Binary data held as base64 text, a stream or a URL. */
public interface BinaryContent {

    enum BINARY_CONTENT_TYPE {
        BASE_64, STREAM, URL
    }

    String getBase64Content() throws DataAdapterException;

    InputStream getStreamingContent() throws DataAdapterException;
}
