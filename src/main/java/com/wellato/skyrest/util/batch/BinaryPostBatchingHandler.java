/*
 * Updates a page-based batch context after a binary download, using the total media size from a
 * response header to decide whether another page exists and where it starts. A null context, a
 * null header map or another batch type leaves the context as it was.
 */
package com.wellato.skyrest.util.batch;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.skyrest.constants.SkyConstants;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinaryPostBatchingHandler {

    private static final Logger LOGGER = LogManager.getLogger(PostBachingHandler.class);

    public void handle(Map<String, Collection<String>> headerMap,BatchContext batchContext) throws DataAdapterException
    {
        if (batchContext == null || headerMap == null) {
            return;
        }
        LOGGER.debug("Handling the binary data");
        if (batchContext.getBatchType() == BatchContext.BATCHTYPE.PAGE_BASED) {
           
            PaginationBatchContext pageCnt = (PaginationBatchContext) batchContext;
            Object currPointer = pageCnt.getBatchPointer();
            
            Collection<String> mediaSizeList = headerMap.get(SkyConstants.getResponseMediaSizeKey());
            
            if(mediaSizeList == null || mediaSizeList.size() == 0) {
                throw new DataAdapterException(SkyConstants.getResponseMediaSizeKey() + "\t is not retured in the header");
            }
            
            // Only the first header value is used, and isNumeric then rejects signs, spaces and
            // decimals.
            String st =(String)mediaSizeList.toArray()[0];
            
            if (st == null || !StringUtils.isNumeric(st)) {
                throw new DataAdapterException(SkyConstants.getResponseMediaSizeKey() + " Returned non numeric value ="+st);
            }
            // Strips leading zeros but keeps the last digit, so 0005 becomes 5 and 000 becomes 0.
            st = st.replaceFirst("^0+(?!$)", "");
            long totalSizeOfTheMediaFile = Long.parseLong(st);
            
            // stop when the current page reaches the end of the media, saving one extra http call
            long currentOffset = currPointer == null ? 0L : Long.parseLong(currPointer.toString());
            // With page size 100 and total 250, offset 200 ends paging because 250 <= 300, while
            // offset 100 goes on.
            if (totalSizeOfTheMediaFile <= pageCnt.getPageSize() + currentOffset) {
                pageCnt.setMorePagesAvailable(false);
                return;
            }
            
            pageCnt.setMorePagesAvailable(true);
            long nextPointer;
            
            // A null pointer marks the first page, so the next offset is one page size. Otherwise
            // offset 100 becomes 200, which is stored as a string.
            if (currPointer == null) {
                nextPointer = pageCnt.getPageSize();
            } else {
                nextPointer = Long.parseLong(currPointer.toString()) + pageCnt.getPageSize();
            }
            
            batchContext.setBatchPointer(nextPointer + "");
        }
    }

    
}
