// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.model;

import java.math.BigInteger;

/** An inclusive range of bytes; a null end runs to the end of the content. */
public class ByteRange {

    private final BigInteger startPosition;
    private final BigInteger endPosition;

    public ByteRange(BigInteger startPosition, BigInteger endPosition) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public BigInteger getStartPosition() {
        return startPosition;
    }

    public BigInteger getEndPosition() {
        return endPosition;
    }
}
