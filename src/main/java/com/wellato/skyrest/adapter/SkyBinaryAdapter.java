/*
 * Turns binary-field operations into HTTP calls against a media endpoint, built from the wrapped
 * data adapter's instance URL plus the binary's name encoded as a path segment. Create and update
 * share one PUT that sends the field's base64 text as UTF-8 bytes. Delete sends a DELETE. Read
 * sends a GET whose headers ask for either a raw binary stream or base64 text, and whose query can
 * carry a byte range. Each operation checks its input and may throw before any request; the HTTP
 * outcome reaches the caller only through its AsyncHandler.
 */
package com.wellato.skyrest.adapter;

import com.wellato.adapter.BinaryAdapter;
import com.wellato.adapter.async.AsyncHttp;
import com.wellato.adapter.async.AsyncResponse;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryContextParamType;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.ByteRange;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Policy;
import com.wellato.skyrest.constants.SkyConstants;
import com.wellato.skyrest.enums.MethodsEnum;
import com.wellato.skyrest.util.EndPointUtil;
import com.wellato.skyrest.util.GetKeyBuilder;
import com.wellato.skyrest.util.HeaderMapBuilder;
import com.wellato.skyrest.util.URIUtil;
import com.wellato.skyrest.util.batch.BinaryPostBatchingHandler;
import com.wellato.skyrest.util.batch.FilleEntityHeaderMapBuilder;
import com.wellato.skyrest.util.binary.SkyBinaryContent;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SkyBinaryAdapter implements BinaryAdapter {
    /**
     * Supplies the async HTTP client and the per-context instance URL that every endpoint here is
     * built from.
     */
    private final SkyDataAdapter adapter;

    private static final Logger LOGGER = LogManager.getLogger(SkyBinaryAdapter.class);

    public SkyBinaryAdapter(SkyDataAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Hands off to updateFileContent; the policy list is not read, so create sends the same PUT as
     * update.
     */
    @Override
    public void create(BinaryField binaryField, Context context, List<Policy> policy, AsyncHandler<BinaryField> responseHandler)
            throws DataAdapterException {

        updateFileContent(binaryField, context, responseHandler);
    }

    /**
     * Same PUT as create, addressed by the binary's name.
     */
    @Override
    public void update(BinaryField binaryField, Context context, List<Policy> policy, AsyncHandler<BinaryField> responseHandler)
            throws DataAdapterException {

        updateFileContent(binaryField, context, responseHandler);

    }

    /**
     * Deletes by name alone; on success the callback returns that same name, and on error it
     * passes the client's exception through unchanged.
     */
    public void deleteMediawithContent(String binaryName, Context context, AsyncHandler<String> responseHandler) throws DataAdapterException {

        AsyncHttp asyncHttpClient = adapter.getAsyncClient();
        // A blank name throws before any request is made, so the handler is never called in that
        // case.
        if(StringUtils.isBlank(binaryName)) {
            throw new DataAdapterException("Binary Entity Name can not be null...");
        }
        String binaryFileEndPoint = getMediaEndPoint(context, encodeBinaryName(binaryName));
        asyncHttpClient.invoke(binaryFileEndPoint, MethodsEnum.DELETE, context, null, null, new AsyncHandler<AsyncResponse>() {

            @Override
            public void onSuccess(AsyncResponse response, Context context) {

                LOGGER.debug("Binary Content Deletion Succesful");
                responseHandler.onSuccess(binaryName, context);
            }

            @Override
            public void onError(DataAdapterException exception, Context context) {

                LOGGER.error("Client invoked onError()", exception);
                responseHandler.onError(exception, context);

            }
        });
    }

    /**
     * Reads the name attribute and delegates to deleteMediawithContent, wrapping the handler so
     * the caller gets its own BinaryField back rather than the name string.
     */
    @Override
    public void delete(BinaryField binaryField, Context context, AsyncHandler<BinaryField> responseHandler)
            throws DataAdapterException {

        // A missing or blank name makes deleteMediawithContent throw synchronously instead of
        // reporting through the handler.
        final String binaryName = (String) binaryField.getAttributes().get(SkyConstants.BinaryAttributeEnum.name.getName());
        deleteMediawithContent(binaryName, context, new AsyncHandler<String>() {

            @Override
            public void onSuccess(String response, Context context) {

                responseHandler.onSuccess(binaryField, context);
            }

            @Override
            public void onError(DataAdapterException exception, Context context) {

                responseHandler.onError(exception, context);

            }
        });
    }

    /**
     * Builds a GET from the encoded name, any batch pagination and an optional byte range, then
     * decodes the body in the callback according to the requested content type.
     */
    @Override
    public void read(BinaryField binaryField, Context context, AsyncHandler<BinaryField> responseHandler)
            throws DataAdapterException {

        String name = (String) binaryField.getAttributes().get(SkyConstants.BinaryAttributeEnum.name.getName());
        if(StringUtils.isBlank(name)) {
            throw new DataAdapterException("Binary Entity Name can not be null...");
        }
        // The name is URL-encoded here, as for delete and create/update.
        name = encodeBinaryName(name);
        Map<String, Object> headersMap = new HashMap<>();

        String entityEndPoint = getMediaEndPoint(context, name);

        AsyncHttp asyncHttpClient = adapter.getAsyncClient();

        // Starts from headers derived from the context; the raw-media and encoding headers are
        // merged in later with putAll, so they replace any header with the same key.
        Map<String, List<String>> bufferBatchHeaderMap = new HeaderMapBuilder(context).buildHeaderMap();

        headersMap.put(SkyConstants.getRequestRawMediaKey(), "true");

        // Pagination from the batch context is applied first, and the byte-range parameters are
        // appended to that result.
        GetKeyBuilder keyBuilder = new GetKeyBuilder(entityEndPoint, null, null, context.getBatchContext());

        String endPointWithPaginationFilters = keyBuilder.buildRequestEndPoint();

        // Only the first range in the list is used; any further ranges are ignored.
        if (isRequestedForByteRange(binaryField)) {
            ByteRange requestedRange = binaryField.getByteRange().get(0);
            endPointWithPaginationFilters = addRangeURIParams(endPointWithPaginationFilters, requestedRange);
        }

        // Only STREAM asks for raw binary; every other request type, including null, falls through
        // to base64.
        if(BinaryContent.BINARY_CONTENT_TYPE.STREAM.equals(binaryField.getRequestType())) {

            headersMap.put(SkyConstants.getRequestRawMediaType(),"binary");
            // The choice is stored in the context because the callback decodes the body by reading
            // "Request-Type" back from the context it receives.
            context.put("Request-Type","binary");
        }else {
            headersMap.put(SkyConstants.getRequestContentEncodingType(),"base64");
            context.put("Request-Type","base64");
        }
        bufferBatchHeaderMap.putAll(HeaderMapBuilder.getHeaderMap(headersMap));

        asyncHttpClient.invoke(endPointWithPaginationFilters, MethodsEnum.GET, context, null, bufferBatchHeaderMap,
                new AsyncHandler<AsyncResponse>() {

                    @Override
                    public void onSuccess(AsyncResponse response, Context context) {

                        LOGGER.debug("Binary Entity Read Succesful");
                        try {
                            // Updates the batch context from the response headers before the body
                            // is consumed.
                            BinaryPostBatchingHandler handler = new BinaryPostBatchingHandler();
                            handler.handle(response.getHeaders(), context.getBatchContext());
                            SkyBinaryContent fileContent=null;
                            String requestedType= (String) context.get("Request-Type");
                            // For binary, the live stream is wrapped unread and is not closed
                            // here; for base64, the whole body is read into a UTF-8 string and the
                            // stream is closed by try-with-resources.
                            if("binary".equals(requestedType)) {
                                fileContent = new SkyBinaryContent(response.getResponseBodyAsStream());
                            }else {
                                try(InputStream input = response.getResponseBodyAsStream()) {
                                    fileContent = new SkyBinaryContent(IOUtils.toString(input, StandardCharsets.UTF_8));
                                }
                            }
                            // Content length is recorded only when the size header is non-blank; a
                            // non-numeric value makes BigInteger throw, and the catch below turns
                            // that into onError.
                            if(StringUtils.isNotBlank(response.getHeader(SkyConstants.getResponseMediaSizeKey()))){
                                binaryField.getBinaryContext().put(BinaryContextParamType.CONTENT_LENGTH,new BigInteger(response.getHeader(SkyConstants.getResponseMediaSizeKey())));
                            }
                            if (isRequestedForByteRange(binaryField)) {
                                // The served range recorded here is the first requested range as
                                // given, not a value parsed from the response.
                                binaryField.getBinaryContext().put(BinaryContextParamType.SERVED_BYTE_RANGE, binaryField.getByteRange().get(0));
                            }
                            binaryField.setContent(fileContent);
                            responseHandler.onSuccess(binaryField, context);
                        } catch (Exception e) {
                            DataAdapterException ex = new DataAdapterException("Exception while downloading the content or response might be null" ,e);
                            LOGGER.error(ex);
                            responseHandler.onError(ex,context);
                        }
                    }

                    @Override
                    public void onError(DataAdapterException exception, Context context) {

                        LOGGER.error("Client invoked onError", exception);
                        responseHandler.onError(exception, context);
                    }
                });
    }

    // Maps an inclusive byte range onto $skip/$top query parameters.
    private String addRangeURIParams(String endPointWithPaginationFilters, ByteRange requestedRange)
            throws DataAdapterException {

        // Example: start 100 and end 199 give "$skip=100&$top=100", because top is end − start +
        // 1; start 100 with no end gives only "$skip=100", an open-ended read.
        StringBuilder byteRangeURIParamBuilder = new StringBuilder();

        // A range with no start cannot be expressed as a skip, so it is rejected and the GET is
        // never sent.
        if (requestedRange.getStartPosition() == null) {
            throw new DataAdapterException("Un-Supported Range header value, Start-byte-position is missing");
        }
        byteRangeURIParamBuilder.append("$skip=" + requestedRange.getStartPosition());
        if (requestedRange.getEndPosition() != null) {
            byteRangeURIParamBuilder
                    .append("&$top=" + (requestedRange.getEndPosition().subtract(requestedRange.getStartPosition())).add(BigInteger.ONE));
        }
        // URIUtil combines these parameters with whatever query the paginated endpoint already
        // carries.
        return URIUtil.getURI(endPointWithPaginationFilters, byteRangeURIParamBuilder.toString()).toString();
    }

    /**
     * True only when the range list is non-null and has at least one entry.
     */
    private boolean isRequestedForByteRange(BinaryField binaryField) {

        return !(binaryField.getByteRange() == null || binaryField.getByteRange().size() <= 0);

    }

    /**
     * Builds the media URL for the context's instance, with no binary name.
     */
    protected String getMediaEndPoint(Context ctx) throws DataAdapterException {

        String baseUrl = adapter.getInstanceURL(ctx);
        return EndPointUtil.getMediaURL(baseUrl);
    }

    /**
     * Expects an already encoded name; callers here pass the output of encodeBinaryName.
     */
    protected String getMediaEndPoint(Context ctx, String binaryEntityName) throws DataAdapterException {

        String baseUrl = adapter.getInstanceURL(ctx);
        return EndPointUtil.getMediaURL(baseUrl, binaryEntityName);
    }

    /**
     * Shared by create and update: it checks the name and the base64 content, makes sure a batch
     * context exists, then sends a PUT.
     */
    private void updateFileContent(BinaryField binaryField, Context context, AsyncHandler<BinaryField> responseHandler)
            throws DataAdapterException {

        String name = (String) binaryField.getAttributes().get(SkyConstants.BinaryAttributeEnum.name.getName());

        if(StringUtils.isBlank(name)) {
            throw new DataAdapterException("Binary Entity Name can not be null...");
        }

        BinaryContent binaryContent = binaryField.getContent();

        // If content is present but yields no base64 string, the request is still rejected in the
        // else branch below.
        String base64content = binaryContent != null ? binaryContent.getBase64Content() : null;

        if (binaryContent != null && base64content != null) {
            BatchContext batchContext = context.getBatchContext();
            // With no batch context, the whole payload is treated as one batch: a 4096-character
            // string gives batch size 4096 and total size 4096. An existing batch context is left
            // unchanged.
            if (batchContext == null) {
                batchContext = new BufferBatchContext();
                batchContext.setBatchSize(base64content.length());
                batchContext.setTotalSize(base64content.length());
                context.setBatchContext(batchContext);
            }
            String entityEndPoint = getMediaEndPoint(context, encodeBinaryName(name));
            // The header builder reads the batch context, so it has to be created after the
            // context is set above.
            FilleEntityHeaderMapBuilder builder = new FilleEntityHeaderMapBuilder(context.getBatchContext());
            AsyncHttp asyncHttpClient = adapter.getAsyncClient();
            byte[] contentByte;
            try {
                // The request body is the base64 text encoded as UTF-8, not the decoded binary.
                contentByte = base64content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error(e);
                throw new DataAdapterException("UnSupported Encoding UTF-8", e);
            }
            asyncHttpClient.invoke(entityEndPoint, MethodsEnum.PUT, context, contentByte, builder.buildHeaderMap(),
                    new AsyncHandler<AsyncResponse>() {

                        @Override
                        public void onSuccess(AsyncResponse response, Context context) {

                            LOGGER.debug("Binary Entity Creation/Updation Succesful");
                            responseHandler.onSuccess(binaryField, context);
                        }

                        @Override
                        public void onError(DataAdapterException exception, Context context) {

                            LOGGER.error("Client invoked onError()", exception);
                            responseHandler.onError(exception, context);

                        }
                    });

        } else {
            // Missing content throws synchronously, so the response handler is never called.
            throw new DataAdapterException("Base 64 content is not set");
        }
    }

    /**
     * Chooses the SkyBinaryContent constructor that matches the content type. The content object
     * must match that type, or the cast throws ClassCastException. A null or unrecognised type
     * falls through to the exception.
     */
    public BinaryContent createBinaryContent(Object content, BinaryContent.BINARY_CONTENT_TYPE contentType) throws DataAdapterException {

        BinaryContent binaryContent = null;

        if (BinaryContent.BINARY_CONTENT_TYPE.BASE_64.equals(contentType)) {
            binaryContent = new SkyBinaryContent((String) content);
        } else if (BinaryContent.BINARY_CONTENT_TYPE.STREAM.equals(contentType)) {
            binaryContent = new SkyBinaryContent((InputStream) content);
        } else if (BinaryContent.BINARY_CONTENT_TYPE.URL.equals(contentType)) {
            // URL content uses the two-argument constructor with true, which tells it apart from
            // base64 text, which is also a String.
            binaryContent = new SkyBinaryContent((String) content, true);
        } else {
            throw new DataAdapterException("Invalid Binary Content Type");
        }
        return binaryContent;
    }
    /**
     * Encodes the name as a URL path segment: form encoding writes a space as '+', which a path
     * reads as a plus, so a space becomes %20. If UTF-8 encoding fails, the raw name is returned
     * so the request still proceeds, only with an unencoded path segment.
     */
    private String encodeBinaryName(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Exception while encoding binary name.",e);
            return name;
        }
    }
}
