// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

import com.wellato.adapter.exception.DataAdapterException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

/** Conversions between the forms of binary content. */
public abstract class AbstractBinaryContent implements BinaryContent {

    protected String toBase64(InputStream stream) throws IOException {
        return Base64.getEncoder().encodeToString(stream.readAllBytes());
    }

    /** The base64 form of what the URL holds. */
    protected String toBase64(String url) throws DataAdapterException {
        try (InputStream stream = toStream(url, true)) {
            return toBase64(stream);
        } catch (IOException e) {
            throw new DataAdapterException("Could not read " + url, e);
        }
    }

    protected InputStream toStream(String base64) throws IOException {
        try {
            return new ByteArrayInputStream(Base64.getDecoder().decode(base64));
        } catch (IllegalArgumentException e) {
            throw new IOException("Not base64 content", e);
        }
    }

    /** A stream over what the URL holds. */
    protected InputStream toStream(String url, boolean isUrl) throws DataAdapterException {
        try {
            return new URL(url).openStream();
        } catch (IOException e) {
            throw new DataAdapterException("Could not open " + url, e);
        }
    }
}
