// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.criteria;

/** Page-based batches: the pointer is the offset of the next page. */
public class PaginationBatchContext extends BatchContext {

    private boolean morePagesAvailable;

    public PaginationBatchContext(long pageSize) {
        super(BATCHTYPE.PAGE_BASED);
        setBatchSize(pageSize);
    }

    public long getPageSize() {
        return getBatchSize();
    }

    public boolean isMorePagesAvailable() {
        return morePagesAvailable;
    }

    public void setMorePagesAvailable(boolean morePagesAvailable) {
        this.morePagesAvailable = morePagesAvailable;
    }
}
