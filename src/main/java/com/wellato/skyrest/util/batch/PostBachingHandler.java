/*
 * Advances a batch context after a response so the caller knows whether to fetch again and from
 * where. Page-based contexts are judged by how many entities came back. Buffer-based contexts
 * follow response headers that report whether more buffers exist, along with their id, sequence
 * and size. A null context or header map leaves everything as it was.
 */
package com.wellato.skyrest.util.batch;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.skyrest.constants.SkyConstants;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostBachingHandler {

    private static final Logger LOGGER = LogManager.getLogger(PostBachingHandler.class);

    /**
     * The entity list is read only for page-based batches, and it must then be non-null.
     */
    public void handle(Map<String, Collection<String>> headerMap,BatchContext batchContext,EntityList  entList) throws DataAdapterException
    {

        if (batchContext == null || headerMap == null) {
            return;
        }

        if (batchContext.getBatchType() == BatchContext.BATCHTYPE.PAGE_BASED) {
           
           
            PaginationBatchContext pageCnt = (PaginationBatchContext) batchContext;
            
            Object currPointer = pageCnt.getBatchPointer();
            
            List<Entity> returnEntList = entList.getEntities();
            
            // A page shorter than the page size is taken as the last one. A full page assumes
            // more, so a total that is an exact multiple of the page size costs one more request
            // that comes back empty.
            if (returnEntList == null || returnEntList.size() == 0 || returnEntList.size() < pageCnt.getPageSize()) {
                pageCnt.setMorePagesAvailable(false);
                return;
            }
            pageCnt.setMorePagesAvailable(true);
            
            long nextPointer;
            
            // With page size 50, a null pointer gives 50 and pointer 100 gives 150.
            if (currPointer == null) {
                nextPointer = pageCnt.getPageSize();
            } else {
                nextPointer = Long.parseLong(currPointer.toString()) + pageCnt.getPageSize();
            }
            
            batchContext.setBatchPointer(nextPointer + "");
        }
        
        else if (batchContext.getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED)
        {
            BufferBatchContext buffContext = (BufferBatchContext) batchContext ;
            
            Collection<String> hasMoreBuffer = headerMap.get(SkyConstants.getHasMoreBuffersIdKey());
            
            
            
            // Header values are joined with semicolons, and a missing header gives an empty string
            // that ends batching.
            String hasMoreBuff = getDelimitedString(hasMoreBuffer);

            if (StringUtils.isEmpty(hasMoreBuff))
            {
                LOGGER.info("More Buffer header {} is missing. Terminating the Batching", SkyConstants.getHasMoreBuffersIdKey() );
                buffContext.setMoreBufferAvailable(false);
                return;
            }
            
            // parseBoolean is true only for true in any case, so a joined value such as true;true
            // counts as false.
            boolean hasMore = Boolean.parseBoolean(hasMoreBuff);
            
            buffContext.setMoreBufferAvailable(hasMore);
            
            if(false == hasMore)
            {
                return;
            }
            
            // The pointer becomes the buffer id, plus ---sequence when a sequence header exists:
            // id b7 with sequence 3 gives b7---3. With no id header the pointer starts empty.
            Collection<String> bufSeqHeader = headerMap.get(SkyConstants.getResponseBufferSequenceKey());
            
            String buffSeq = getDelimitedString(bufSeqHeader);
            
            Collection<String> bufferIdHeader = headerMap.get(SkyConstants.getResponseBufferIdKey());
            
            String buffId = getDelimitedString(bufferIdHeader);
            
            if(StringUtils.isNotEmpty(buffSeq))
            {
                // the buffer sequence is appended only when it is present
                buffId+="---"+buffSeq;
            }
                
            buffContext.setBatchPointer(buffId);
            
            Collection<String> bufferSizeHeader = headerMap.get(SkyConstants.getResponseBufferSizeKey());
            
            String buffSize = getDelimitedString(bufferSizeHeader);
            
            // A missing or non-numeric size keeps the earlier batch size.
            if(buffSize !=null && StringUtils.isNumeric(buffSize))
            {
                buffContext.setBatchSize(Long.parseLong(buffSize));
            }
            
        }

    }


    /**
     * Joins values in iteration order with a semicolon between them, so [a, b] gives a;b. A null
     * or empty collection gives an empty string.
     */
    private String getDelimitedString(Collection<String> headerValues) {
        if(headerValues == null)
        {
            return "";
        }
        StringBuilder delimited = new StringBuilder();
        
        Iterator<String> iterator = headerValues.iterator();
        
        while(iterator.hasNext()) {
            delimited.append(iterator.next());
            delimited.append(";");
        }
        
        if(delimited.length()>0)
        {
            delimited.deleteCharAt(delimited.length()-1);
        }
        return delimited.toString();
    }
}
