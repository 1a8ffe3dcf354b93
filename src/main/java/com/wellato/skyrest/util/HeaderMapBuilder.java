/*
 * Builds request headers as a map from header name to a list of values, each list holding one
 * value. For a buffer-based batch, it adds the buffer sequence, buffer id and buffer size when
 * present. When the context's READ_MODE is "batch", it adds a batch content type and a nested-XML
 * flag of "false". The static helpers wrap plain values into the same one-element-list form.
 */
package com.wellato.skyrest.util;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.model.Context;
import com.wellato.skyrest.constants.SkyConstants;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates the request headers map.
 * 
 */
public class HeaderMapBuilder {

    private final Context context;

    public HeaderMapBuilder(Context context) {
        this.context = context;
    }

    public Map<String, List<String>> buildHeaderMap() {
        Map<String, List<String>> headerMap = new HashMap<>();

        if (context != null && context.getBatchContext() != null
                && context.getBatchContext().getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED) {
            // putting the batch context if available
            BufferBatchContext buffContext = (BufferBatchContext) context.getBatchContext();
            String batchSequence = buffContext.getBatchSequence();
            ArrayList<String> bufIdList = new ArrayList<>();
            String buffId = buffContext.getBatchPointer();

            // When a sequence exists, the pointer holds the id and more text joined by "---", and
            // only the first part is sent: "abc---2" becomes "abc". Without a sequence, the
            // pointer is sent as it is.
            if (StringUtils.isNotEmpty(batchSequence)) {
                ArrayList<String> bufSeqList = new ArrayList<>();
                bufSeqList.add(batchSequence);
                headerMap.put(SkyConstants.getRequestBufferSequenceKey(), bufSeqList);
                buffId = buffId.split("---")[0];
            }

            if (buffId != null) {
                bufIdList.add(buffId);
                headerMap.put(SkyConstants.getRequestBufferIdKey(), bufIdList);
            }

            long bufSize = buffContext.getBufferSize();
            // A zero or negative buffer size leaves the size header out.
            if (bufSize > 0) {
                ArrayList<String> sizeList = new ArrayList<>();
                sizeList.add(String.valueOf(bufSize));
                headerMap.put(SkyConstants.getRequestBufferSizeKey(), sizeList);
            }
        }

        // READ_MODE is cast to String, so a value of another type throws ClassCastException.
        String readMode = context != null ? (String) context.get("READ_MODE") : null;
        if ("batch".equals(readMode)) {
            Map.Entry<String, List<String>> entry =
                    getHeaderMap(SkyConstants.getRequestContentType(), "batch");
            headerMap.put(entry.getKey(), entry.getValue());
            entry = getHeaderMap(SkyConstants.getRequestNestedXML(), "false");
            headerMap.put(entry.getKey(), entry.getValue());
        }

        return headerMap;
    }

    /**
     * Every value in mp must be a String, or the cast throws; each becomes a one-element list
     * under the same key.
     */
    public static Map<String, List<String>> getHeaderMap(Map<String, Object> mp) {
        Map<String, List<String>> returnMap = new HashMap<String, List<String>>();
        Set<Map.Entry<String, Object>> entriesSet = mp.entrySet();
        for (Map.Entry<String, Object> entry : entriesSet) {
            ArrayList<String> list = new ArrayList<String>();
            list.add((String) entry.getValue());
            returnMap.put(entry.getKey(), list);
        }
        return returnMap;

    }

    /**
     * Wraps one header as an entry, so callers can put the key and its one-element value list into
     * a header map.
     */
    public static Map.Entry<String, List<String>> getHeaderMap(String key, String value) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(value);
        return new AbstractMap.SimpleEntry<String, List<String>>(key, list);
    }
}
