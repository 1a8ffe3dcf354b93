/*
 * Holds one piece of binary data in the form it was given (Base64 text, an InputStream or a URL)
 * and converts it to the form a caller asks for. The constructors store the value together with a
 * content-type tag. getBase64Content and getStreamingContent branch on that tag and hand the
 * conversion to the inherited toBase64 and toStream helpers.
 */
package com.wellato.skyrest.util.binary;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.AbstractBinaryContent;
import com.wellato.adapter.model.BinaryContent;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SkyBinaryContent extends AbstractBinaryContent {

    private static final Logger LOGGER = LogManager.getLogger(SkyBinaryContent.class);
    private InputStream streamContent;
    private String base64Content;
    private String url;
    /**
     * Decides which of the three content fields is live; each constructor sets exactly one of them
     * and leaves the others null.
     */
    private BinaryContent.BINARY_CONTENT_TYPE contentType;

    public SkyBinaryContent(String base64content) {
        initialize(base64content, false);
    }

    public SkyBinaryContent(final InputStream stream) {
        streamContent = stream;
        contentType = BinaryContent.BINARY_CONTENT_TYPE.STREAM;
    }

    /**
     * With isUrl true the string is kept as a URL, otherwise as Base64 text; the one-argument
     * String constructor is the false case.
     */
    public SkyBinaryContent(final String content, boolean isUrl) {
        initialize(content, isUrl);
    }

    private void initialize(final String content, boolean isUrl) {
        if (isUrl) {
            url = content;
            contentType = BinaryContent.BINARY_CONTENT_TYPE.URL;
        } else {
            base64Content = content;
            contentType = BinaryContent.BINARY_CONTENT_TYPE.BASE_64;
        }

    }

    public String getContentType() {
        return contentType.toString();
    }

    @Override
    public String getBase64Content() throws DataAdapterException {
        // Stored Base64 text comes back unchanged, while stream and URL content is converted. A
        // missing source for the active tag is raised as DataAdapterException rather than returned
        // as null.
        if (BinaryContent.BINARY_CONTENT_TYPE.BASE_64.equals(contentType)) {
            return base64Content;
        } else if (BinaryContent.BINARY_CONTENT_TYPE.STREAM.equals(contentType)) {
            if (streamContent == null) {
                throw new DataAdapterException("StreamContent  is null for the Content Type BASE_64");
            }
            try {
                return super.toBase64(streamContent);
            } catch (IOException e) {
                throw new DataAdapterException("Exception in converting the Stream to Base64", e);
            }
        } else if (BinaryContent.BINARY_CONTENT_TYPE.URL.equals(contentType)) {
            if (url == null) {
                throw new DataAdapterException("URL  is null for the Content Type BASE_64");
            }
            return super.toBase64(url);
        } else {
            LOGGER.error("Content Type ={} not supported", contentType);
            throw new DataAdapterException("Content Type =" + contentType + "\t not supported");
        }

    }

    public InputStream getStreamingContent() throws DataAdapterException {
        if (BinaryContent.BINARY_CONTENT_TYPE.BASE_64.equals(contentType)) {
            if (base64Content == null) {
                throw new DataAdapterException("Base 64 content is null for the Content Type Stream");
            }
            try {
                return super.toStream(base64Content);
            } catch (IOException e) {
                throw new DataAdapterException(
                    "Exception in converting Decoding the Base64 contents and creating the stream", e);
            }
        } else if (BinaryContent.BINARY_CONTENT_TYPE.STREAM.equals(contentType)) {
            // Hands out the held stream itself, so every caller reads from the same object and its
            // current position.
            return streamContent;
        } else if (BinaryContent.BINARY_CONTENT_TYPE.URL.equals(contentType)) {
            if (url == null) {
                throw new DataAdapterException("URL  is null for the Content Type Stream");
            }
            return super.toStream(url, true);
        } else {
            throw new DataAdapterException("Content Type =" + contentType + "\t not supported");
        }

    }

    /**
     * Returns the stored URL whatever the current tag is, so it stays null unless the URL form was
     * chosen at construction.
     */
    public String getURL() throws DataAdapterException {
        return url;
    }

	/**
	 * Changes only the tag, never the stored value. Switching from STREAM to BASE_64, for example,
	 * makes getBase64Content return the still-null base64Content field.
	 */
	public void setContentType(BinaryContent.BINARY_CONTENT_TYPE contentType) {
		this.contentType = contentType;
	}

}
