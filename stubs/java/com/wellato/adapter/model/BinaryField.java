// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A binary entity: its attributes, its content and how it is to be read. */
public class BinaryField {

    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<BinaryContextParamType, Object> binaryContext = new EnumMap<>(BinaryContextParamType.class);
    private final List<ByteRange> byteRange = new ArrayList<>();
    private BinaryContent.BINARY_CONTENT_TYPE requestType;
    private BinaryContent content;

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<BinaryContextParamType, Object> getBinaryContext() {
        return binaryContext;
    }

    public List<ByteRange> getByteRange() {
        return byteRange;
    }

    public BinaryContent.BINARY_CONTENT_TYPE getRequestType() {
        return requestType;
    }

    public void setRequestType(BinaryContent.BINARY_CONTENT_TYPE requestType) {
        this.requestType = requestType;
    }

    public BinaryContent getContent() {
        return content;
    }

    public void setContent(BinaryContent content) {
        this.content = content;
    }
}
