// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.criteria;

/** The state of a read or transfer done in batches: its kind, pointer and sizes. */
public abstract class BatchContext {

    public enum BATCHTYPE {
        PAGE_BASED, BUFFER_BASED
    }

    private final BATCHTYPE batchType;
    private String batchPointer;
    private long batchSize;
    private long totalSize;

    protected BatchContext(BATCHTYPE batchType) {
        this.batchType = batchType;
    }

    public BATCHTYPE getBatchType() {
        return batchType;
    }

    public String getBatchPointer() {
        return batchPointer;
    }

    public void setBatchPointer(String batchPointer) {
        this.batchPointer = batchPointer;
    }

    public long getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
