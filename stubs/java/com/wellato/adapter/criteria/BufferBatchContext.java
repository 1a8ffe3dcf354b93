// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.criteria;

/** Buffer-based batches: the pointer is written as "id---sequence". */
public class BufferBatchContext extends BatchContext {

    private boolean moreBufferAvailable;

    public BufferBatchContext() {
        super(BATCHTYPE.BUFFER_BASED);
    }

    /** The part of the pointer after "---", or null when it has none. */
    public String getBatchSequence() {
        String pointer = getBatchPointer();
        int index = pointer == null ? -1 : pointer.indexOf("---");
        return index < 0 ? null : pointer.substring(index + 3);
    }

    public long getBufferSize() {
        return getBatchSize();
    }

    public boolean isMoreBufferAvailable() {
        return moreBufferAvailable;
    }

    public void setMoreBufferAvailable(boolean moreBufferAvailable) {
        this.moreBufferAvailable = moreBufferAvailable;
    }
}
