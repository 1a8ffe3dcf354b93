/*
 * Turns a buffer-based batch context into request headers for the next media fetch: an offset from
 * the batch pointer, a length from the buffer size, and the total size. Any other context, or
 * none, yields an empty map, and each header holds one value.
 */
package com.wellato.skyrest.util.batch;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.skyrest.constants.SkyConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilleEntityHeaderMapBuilder {

    private final BatchContext batchContext;
    
    public FilleEntityHeaderMapBuilder(BatchContext context) {
        this.batchContext = context;
    }
    
    public Map<String,List<String>> buildHeaderMap() {
        Map<String,List<String>>  headerMap = new HashMap<String,List<String>>();
        
        if(batchContext != null)
        {
            if(batchContext.getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED)
            {
                BufferBatchContext buffContext = (BufferBatchContext)batchContext;
                String buffId = buffContext.getBatchPointer();
                
               ArrayList<String> bufIdList = new ArrayList<String>();
               // A null pointer, as on a first request, sends no offset header.
               if(buffId !=null) {
                   bufIdList.add(buffId);
                   headerMap.put(SkyConstants.getRequestMediaOffset(), bufIdList);
               }
               
              long bufSize =  buffContext.getBufferSize();
              // A zero or negative buffer size sends no length header.
              if(bufSize > 0)
              {
                  ArrayList<String> sizeList = new ArrayList<String>();
                  sizeList.add(String.valueOf(bufSize));
                  headerMap.put(SkyConstants.getRequestMediaLength(), sizeList);
              }
              
              long  totalSize = buffContext.getTotalSize();
              // The total size is added only when the buffer size is positive, whatever the total
              // itself holds.
              if(bufSize >0) {
                  ArrayList<String> totalSizeList = new ArrayList<String>();
                  totalSizeList.add(String.valueOf(totalSize));
                  headerMap.put(SkyConstants.getRequestMediaSize(), totalSizeList);
              }
            }
        }
        return headerMap;
    }
    
}
