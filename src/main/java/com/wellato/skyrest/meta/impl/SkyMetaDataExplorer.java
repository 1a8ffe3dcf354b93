/*
 * Browses the metadata of a remote instance through the adapter's asynchronous HTTP client:
 * top-level libraries, the services inside a library, the entities of a service, one entity's
 * details and permissions, and a flattened entity list across several services. Each request
 * builds an endpoint from the adapter and issues a GET. Its callback parses the response with a
 * newly built XPath util and hands the result to the caller's AsyncHandler. The root explore
 * returns once its request is issued, while the node explore, fetchDetails, exploreEntities and
 * fetchPermissions block the calling thread on CountDownLatch waits, counting successes atomically
 * and collecting error text in concurrent maps. Nodes passed in are changed in place, and
 * fetchDetails reads what earlier calls attached to skip repeat requests.
 */
package com.wellato.skyrest.meta.impl;

import com.wellato.adapter.async.AsyncHttp;
import com.wellato.adapter.async.AsyncResponse;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.EntityGroupMetadata;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.skyrest.adapter.SkyDataAdapter;
import com.wellato.skyrest.conn.SkyConnectionInputMetadata;
import com.wellato.skyrest.enums.MethodsEnum;
import com.wellato.skyrest.enums.SkyGroupTypes;
import com.wellato.skyrest.util.EndPointUtil;
import com.wellato.skyrest.util.EndPointWithCriteriaBuilder;
import com.wellato.skyrest.util.EntityMetaDataComparatorByServiceName;
import com.wellato.skyrest.util.MetaDataComparatorByName;
import com.wellato.skyrest.util.SkyBinaryUtil;
import com.wellato.skyrest.util.meta.EntityMetaDataXpathUtil;
import com.wellato.skyrest.util.meta.LibraryListXpathUtil;
import com.wellato.skyrest.util.meta.PermissionsXPathUtil;
import com.wellato.skyrest.util.meta.ServiceListXPathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Implements a lazy metadata loading strategy.<br>
 * {@inheritDoc}
 *
 */
public class SkyMetaDataExplorer implements MetadataExplorer {

    /** Logger */
    private static final Logger LOGGER = LogManager.getLogger(SkyMetaDataExplorer.class);
    /**
     * Source of the async HTTP client, the instance URL and every endpoint used here; it is the
     * only instance state, so one explorer can serve concurrent calls as far as this class is
     * concerned.
     */
    private final SkyDataAdapter adapter;

    /**
     * Keeps the adapter and initialises SkyBinaryUtil up front, since a service's entity listing
     * in explore(ctx, criteria, node, ...) has SkyBinaryUtil.getBinaryMetadata() appended to it.
     */
    public SkyMetaDataExplorer(final SkyDataAdapter adapter) {
        this.adapter = adapter;
        SkyBinaryUtil.init();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void explore(final Context ctx, final Criteria criteria,
            final AsyncHandler<List<Metadata>> responseHandler) throws DataAdapterException {
        final AsyncHttp asyncHttpClient = adapter.getAsyncClient();
        // The explore-all endpoint is taken from the adapter with the flag set to true, whereas
        // exploreEntities asks for the same endpoint with false.
        String metaDataEndPoint = adapter.getExploreAllMetadataEndPoint(ctx, true);
        // The builder merges the criteria into the base endpoint, so any filtering is done by the
        // request URL rather than after parsing; the third argument is passed as null.
        EndPointWithCriteriaBuilder builder = new EndPointWithCriteriaBuilder(metaDataEndPoint,
                criteria, null);
        String endPt = builder.buildRequestEndPoint();

        // The call returns without waiting; the result reaches the caller only through
        // responseHandler, never as a return value of explore.
        asyncHttpClient.invoke(endPt, MethodsEnum.GET, ctx, null, null,
                new AsyncHandler<AsyncResponse>() {
                    @Override
                    public void onSuccess(final AsyncResponse response, final Context context) {
                        List<Metadata> metaData = null;
                        try {
                            LOGGER.debug("Response Received from the client");
                            // Any parse failure is caught here and turned into onError, so an
                            // exception never escapes from the callback into the client that
                            // invoked it.
                            metaData = prepareHighLevelLibraries(response, context);
                            responseHandler.onSuccess(metaData, context);
                        } catch (Exception e) {
                            DataAdapterException ex = new DataAdapterException(
                                    "Error while preparing the MetaDataList", e);
                            responseHandler.onError(ex, context);
                        }
                    }

                    @Override
                    public void onError(DataAdapterException exception, Context context) {
                        LOGGER.error("Client invoked onError()", exception);
                        // Transport errors are logged and passed through unchanged, keeping the
                        // context the client supplied.
                        responseHandler.onError(exception, context);
                    }
                });
    }

    @Override
    public void explore(final Context ctx, final Criteria criteria, final Metadata node,
            final AsyncHandler<List<Metadata>> responseHandler) throws DataAdapterException {
        try {
            String baseUrl;
            // The instance URL is resolved before the null check, so it is requested even when the
            // call falls back to the root explore.
            baseUrl = adapter.getInstanceURL(ctx);

            // A null node means the caller wants the top level, which is the library listing
            // produced by the criteria-only explore.
            if (node == null) {
                explore(ctx, criteria, responseHandler);
                return;
            }
            // Only group nodes can be expanded; this exception, like the one for an unknown group
            // type, is caught at the bottom of the method and delivered through onError instead of
            // being thrown.
            if (!(node instanceof EntityGroupMetadata)) {
                throw new DataAdapterException("Node " + node.getName()
                        + "\this not an instanceof EntityGroupMetadata");
            }
            final EntityGroupMetadata groupNode = (EntityGroupMetadata) node;

            // Get Permission of the current Service (null for a Library)

            final PermissionsXPathUtil permissionsXPathUtil = getMetadataPermissionsXPathUtil(groupNode, ctx);
            // Get endpoint depending on the group type
            String metaDataEndpoint;
            // The group type string picks the endpoint: for a node whose type equals
            // SkyGroupTypes.Library.toString(), the library URL is built from the base URL and the
            // node name; for a Service it comes from the adapter's metadata endpoint for that
            // service name.
            if (SkyGroupTypes.Library.toString().equals(groupNode.getGroupType())) {
               metaDataEndpoint = EndPointUtil.getExploreALibraryURL(baseUrl,
                       node.getName());
            } else if (SkyGroupTypes.Service.toString().equals(groupNode.getGroupType())) {
                metaDataEndpoint = adapter.getMetaDataEndPoint(node.getName(), ctx);
            } else {
                throw new DataAdapterException("Group Type " + groupNode.getGroupType()
                        + "\t not supported");
            }

            // For a Service node the permissions were already fetched just above, and that fetch
            // blocks until its own response arrives, so the metadata request starts only after the
            // permissions request has finished.
            final AsyncHttp asyncHttpClient = adapter.getAsyncClient();

            asyncHttpClient.invoke(metaDataEndpoint, MethodsEnum.GET, ctx, null, null,
                    new AsyncHandler<AsyncResponse>() {
                        @Override
                        public void onSuccess(final AsyncResponse response, final Context context) {
                            LOGGER.debug("Response Received from the client");
                            List<Metadata> metaData = null;

                            try {
                                // if the group type is Library 
                                if (SkyGroupTypes.Library.toString().equals(groupNode.getGroupType())) {
                                    // A library response is parsed into the service groups it
                                    // contains, each of which can later be passed back in as a
                                    // node of type Service.
                                    metaData = prepareServicesGroupMetadataListInLibraries(response, context);
                                    ((SkyGroupMetaData) node).setExplored(true);
                                    // if the group type is Service
                                } else if (SkyGroupTypes.Service.toString().equals(groupNode.getGroupType())) {
                                    // A service response is flattened into its entities, with the
                                    // permissions util fetched before the request passed along;
                                    // that util is null when the permissions request failed.
                                    metaData = prepareFlatMetadataList(response, context, permissionsXPathUtil);
                                    // The binary entry is added only to a non-empty list, so a
                                    // service that lists no entities stays empty rather than
                                    // returning the binary metadata alone.
                                    if (metaData != null && metaData.size() > 0) {
                                        metaData.add(SkyBinaryUtil.getBinaryMetadata());
                                    }
                                    ((SkyGroupMetaData) node).setExplored(true);
                                }
                                // The caller's ctx is passed on here, not the callback's context
                                // that the error path below uses.
                                responseHandler.onSuccess(metaData, ctx);
                            } catch (Exception e) {
                                DataAdapterException ex = new DataAdapterException(
                                        "Error while Exploring the Group " + node.getName(), e);
                                responseHandler.onError(ex, context);
                            }
                        }

                        @Override
                        public void onError(DataAdapterException exception, Context context) {
                            LOGGER.error("Client invoked onError()", exception);
                            responseHandler.onError(exception, context);
                        }
                    });
        } catch (DataAdapterException e) {
            // Errors raised before the request is sent (bad node, unsupported type, endpoint
            // lookup) go to the handler with a fresh Context, so callers see them through onError
            // rather than as a thrown exception.
            responseHandler.onError(e, new Context());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchDetails(final Context ctx, final Metadata node,
            final AsyncHandler<Metadata> responseHandler) throws DataAdapterException {
        // Unlike explore, a wrong node type is thrown straight to the caller rather than reported
        // through the handler.
        if (!(node instanceof SkyEntityMetaData)) {
            throw new DataAdapterException("Node " + node.getName() + "\t not of type SkyEntityMetaData");
        }

        // Two units of work are tracked, entity details and permissions; each counts the latch
        // down once whether it succeeds or fails, and only a success count of 2 ends in onSuccess.
        final AtomicInteger successCounter = new AtomicInteger();
        final CountDownLatch latch = new CountDownLatch(2);
        // Errors are keyed by step, FETCH_ENTITY or FETCH_PERMISSIONS, so a second error for the
        // same step replaces the first.
        final Map<String, String> errorMsgMap = new ConcurrentHashMap<>();

        final SkyEntityMetaData requestNode = (SkyEntityMetaData) node;
        // A node not fetched before gets its details and permissions itself, which marks it fetched.
        EntityMetadata response = requestNode;
        // The xpath util is attached by prepareEntityDetail, so its presence means the service's
        // metadata was downloaded and parsed on an earlier call.
        boolean alreadyFetched = requestNode.getXpathUtil() != null;
        if (alreadyFetched) {
            try {
                // Get Entity Metadata from XPath
                response = requestNode.getEntityMetaDataByName(node.getName());
                successCounter.incrementAndGet();
            } catch (Exception e) {
                String errmsg = "Exception in fetching the details of entity metadata name"
                        + node.getName();
                LOGGER.error(errmsg, e);
                errorMsgMap.put("FETCH_ENTITY", e.getMessage());
            } finally {
                // The finally block counts down on both success and failure, so the wait below
                // cannot stall on this step.
                latch.countDown();
            }
        }

        // fetch entity details for this node if not already fetched

        final SkyEntityMetaData meta = (SkyEntityMetaData) response;

        // On this path nothing replaced response, so meta is the node itself and the parsed util
        // gets attached directly to it.
        if (!alreadyFetched) {
            String endPoint;
            // The endpoint is for the whole owning service, not for the single entity.
            endPoint = adapter.getMetaDataEndPoint(requestNode.getServiceName(), ctx);
            final AsyncHttp asyncHttpClient = adapter.getAsyncClient();
            asyncHttpClient.invoke(endPoint, MethodsEnum.GET, ctx, null, null,
                    new AsyncHandler<AsyncResponse>() {
                        @Override
                        public void onSuccess(final AsyncResponse response, final Context context) {
                            LOGGER.debug("Response Received from the client");
                            try {
                                // The explored flag is set before parsing, so it stays set even if
                                // prepareEntityDetail throws.
                                meta.setExplored(true);
                                // Attaching the parsed util to meta is what makes the next
                                // fetchDetails on this node take the cached branch instead of
                                // requesting again.
                                prepareEntityDetail(meta, response, context);
                                successCounter.incrementAndGet();
                            } catch (Exception e) {
                                String errmsg = "Exception occurred in processing the Permissions for the Entities at Service "
                                        + requestNode.getServiceName();
                                LOGGER.error(errmsg, e);
                                errorMsgMap.put("FETCH_ENTITY", e.getMessage());
                                // The return does not skip the finally block, so the latch is
                                // still counted down for a failed parse.
                                return;
                            } finally {
                                latch.countDown();
                            }
                        }

                        @Override
                        public void onError(DataAdapterException exception, Context context) {
                            String errmsg = "Error in processing the Permissions for the Entities at Service "
                                    + requestNode.getServiceName();
                            LOGGER.error(errmsg, exception);
                            errorMsgMap.put("FETCH_ENTITY", exception.getMessage());
                            // A transport error also releases the latch, keeping the count at
                            // exactly one per step.
                            latch.countDown();
                        }
                    });

        }
        // Check for Permissions XPath and fetch latest if not already fetched
        if (requestNode.getPermissionsXPathUtil() == null && !requestNode.isBinary()) {
            // Reached only when the node has no permissions util yet and is not binary; binary
            // entries skip the permissions request entirely.
            final String serviceName = requestNode.getServiceName();
            LOGGER.info("Fetching permissions serviceName : {}", serviceName);
            String endPoint = adapter.getPermissionsEndPoint(serviceName, ctx);
            final AsyncHttp asyncHttpClient = adapter.getAsyncClient();

            asyncHttpClient.invoke(endPoint, MethodsEnum.GET, ctx, null, null,
                    new AsyncHandler<AsyncResponse>() {
                        @Override
                        public void onSuccess(final AsyncResponse response, final Context ctx) {
                            try {
                                LOGGER.debug("Response Received from the client");
                                PermissionsXPathUtil util = new PermissionsXPathUtil();
                                // No encoding is passed for permissions responses, unlike the
                                // metadata parses that read DEFAULT_RESPONSE_ENCODING from the
                                // context.
                                util.build(response, null);
                                // The util is stored on meta, the object passed to onSuccess.
                                meta.setPermissionsXPathUtil(util);
                                successCounter.incrementAndGet();
                            } catch (Exception exception) {
                                String errmsg = "Exception occurred in processing the Permissions for the Entities with service name"
                                        + serviceName;
                                LOGGER.error(errmsg, exception);
                                errorMsgMap.put("FETCH_PERMISSIONS", errmsg);
                                return;
                            } finally {
                                latch.countDown();
                            }

                        }

                        @Override
                        public void onError(DataAdapterException exception, Context context) {
                            String errmsg = "Exception occurred in processing the Permissions for the Entities service name"
                                    + serviceName;
                            LOGGER.error(errmsg, exception);
                            errorMsgMap.put("FETCH_PERMISSIONS", errmsg);
                            latch.countDown();
                        }
                    });

        } else {
            // Skipping the permissions request counts as its success, so for a binary node or one
            // with permissions already present only the details step decides the outcome.
            successCounter.incrementAndGet();
            latch.countDown();
        }

        try {
            // The calling thread blocks until both steps have counted down; an interrupt is only
            // logged, and the result below is then decided on whatever count has been reached.
            latch.await();
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted ....", e);
        }

        // Example: details parse fine but the permissions request fails, so the counter reaches 1
        // and the handler receives an error whose message carries the FETCH_PERMISSIONS entry.
        if (successCounter.get() == 2) {
            responseHandler.onSuccess(meta, ctx);
        } else {

            String errMsg = "Fetching on Services encountered Excetions \t" + errorMsgMap.toString();
            DataAdapterException ex = new DataAdapterException(errMsg);
            responseHandler.onError(ex, ctx);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionInputMetadata getConnectionInputMetadata() {

        // The connection input description is static and identical for every explorer instance.
        return SkyConnectionInputMetadata.getConnectionInputMetaData();
    }

    /**
     * Converts the response to the list of libraries
     * 
     * @param response
     *            The response
     * @param ctx
     *            The Context
     * @return The list of libraries
     * @throws DataAdapterException
     *             Adapter exception
     */
    private List<Metadata> prepareHighLevelLibraries(final AsyncResponse response, final Context ctx)
            throws DataAdapterException {
        // Each call parses into its own util, so listings parsed at the same time stay apart.
        LibraryListXpathUtil serviceListXpathUtil = new LibraryListXpathUtil();
        // The encoding comes from the context under DEFAULT_RESPONSE_ENCODING; a missing or blank
        // value is passed to the parser as null rather than as a blank string.
        String defEncoding = (String) ctx.get("DEFAULT_RESPONSE_ENCODING");
        serviceListXpathUtil.build(response, StringUtils.isBlank(defEncoding) ? null
                : defEncoding);
        // Only the library list of the parsed response is returned; the util itself is not kept
        // anywhere.
        return serviceListXpathUtil.getLibraries();
    }
    
    /**
     * Converts the response to List<SkyGroupMetaData> that conatins services inside Libraries
     * 
     * @param response
     *            The response
     * @param ctx
     *            The Context
     * @return The list of services in the library
     * @throws DataAdapterException
     *             Adapter exception
     */
    private List<Metadata> prepareServicesGroupMetadataListInLibraries(final AsyncResponse response, final Context ctx)
            throws DataAdapterException {
        // Same parse as prepareHighLevelLibraries, but it reads the services listed inside a
        // single library, which is what a library node response contains.
        LibraryListXpathUtil serviceListXpathUtil = new LibraryListXpathUtil();
        String defEncoding = (String) ctx.get("DEFAULT_RESPONSE_ENCODING");
        serviceListXpathUtil.build(response, StringUtils.isBlank(defEncoding) ? null
                : defEncoding);
        // The unchecked cast widens the util's result to a Metadata list so it can go to the
        // explore handler unchanged.
        return (List<Metadata>) serviceListXpathUtil.getServicesInThisLibrary();
    }

    /**
     * Parses the response into an EntityMetaDataXpathUtil and attaches it to the given entity
     * 
     * @param skyEntMetaData
     *            The entity to attach the util to
     * @param response
     *            The response
     * @param ctx
     *            The Context
     * @return The built EntityMetaDataXpathUtil
     * @throws DataAdapterException
     *             Adapter exception
     */
    private EntityMetaDataXpathUtil prepareEntityDetail(SkyEntityMetaData skyEntMetaData,
            final AsyncResponse response, final Context ctx) throws DataAdapterException {
        // A new util per call keeps parses of different services apart.
        EntityMetaDataXpathUtil util = new EntityMetaDataXpathUtil();
        String defEncoding = (String) ctx.get("DEFAULT_RESPONSE_ENCODING");
        util.build(response, StringUtils.isBlank(defEncoding) ? null : defEncoding);
        // Attaching the util to the entity is the state that fetchDetails later checks to decide
        // whether the entity was already fetched.
        skyEntMetaData.setXpathUtil(util);
        return util;
    }

    /**
     * Converts the response to the set of services matching the criteria
     * 
     * @param response
     *            The response
     * @param criteria
     *            The criteria to filter the services
     * @param ctx
     *            The Context
     * @return The set of service group metadata
     * @throws DataAdapterException
     *             Adapter exception
     */
    private Set<SkyGroupMetaData> prepareServiceGroupMetadata(final AsyncResponse response,
            final Criteria criteria, final Context ctx) throws DataAdapterException {
        // The full service list is parsed and then filtered by the criteria locally, rather than
        // through the request URL as in the root explore.
        ServiceListXPathUtil serviceListXpathUtil = new ServiceListXPathUtil();
        String defEncoding = (String) ctx.get("DEFAULT_RESPONSE_ENCODING");
        serviceListXpathUtil.build(response, StringUtils.isBlank(defEncoding) ? null
                : defEncoding);
        return serviceListXpathUtil.exploreServicesByCriteria(criteria);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exploreEntities(final Context ctx, final Criteria criteria,
            final AsyncHandler<List<EntityMetadata>> responseHandler) throws DataAdapterException {
        // Works in two blocking phases: first the list of services matching the criteria, then the
        // entities of each of those services, merged into one flat list.
        final AsyncHttp asyncHttpClient = adapter.getAsyncClient();
        String metaDataEndPoint = adapter.getExploreAllMetadataEndPoint(ctx, false);
        final AtomicBoolean success = new AtomicBoolean(false);
        // Services are ordered and de-duplicated by EntityMetaDataComparatorByServiceName, so two
        // groups comparing equal under it are fetched only once.
        final Set<SkyGroupMetaData> firstLevelMetaDataSet = new TreeSet<>(
                new EntityMetaDataComparatorByServiceName());
        // Carries the callback's context out of the anonymous handler so it can accompany the
        // final onSuccess.
        final List<Context> returnedContext = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        asyncHttpClient.invoke(metaDataEndPoint, MethodsEnum.GET, ctx, null, null,
                new AsyncHandler<AsyncResponse>() {
                    @Override
                    public void onSuccess(final AsyncResponse response, final Context context) {
                        try {
                            LOGGER.debug("Response Received from the client");
                            // The outer ctx, not the callback's context, supplies the response
                            // encoding for this parse.
                            Set<SkyGroupMetaData> serviceSet = prepareServiceGroupMetadata(response, criteria, ctx);
                            firstLevelMetaDataSet.addAll(serviceSet);
                            returnedContext.add(context);
                            success.set(true);
                            // Results are stored before the count down; CountDownLatch guarantees
                            // that what happens before countDown is visible to the thread
                            // returning from await.
                            latch.countDown();
                        } catch (Exception e) {
                            DataAdapterException ex = new DataAdapterException(
                                    "Error while preparing the MetaDataList", e);
                            // The failure is reported here and success stays false, so the second
                            // phase and onSuccess are skipped.
                            responseHandler.onError(ex, context);
                            latch.countDown();
                        }
                    }

                    @Override
                    public void onError(DataAdapterException exception, Context context) {
                        LOGGER.error("Client invoked onError()", exception);
                        responseHandler.onError(exception, context);
                        latch.countDown();
                    }
                });

        try {
            // Blocks until the service list callback has run, whichever way it ends.
            latch.await();
        } catch (InterruptedException e) {
            LOGGER.error("Latch was interrupted the results may not be fetched completely", e);
            responseHandler.onError(new DataAdapterException("Interrupted exception", e), ctx);
        }

        // Only a parsed service list leads on; failures were already passed to the handler inside
        // the callback.
        if (success.get()) {
            LOGGER.debug("First level Meta Data Size {}\n {}", firstLevelMetaDataSet.size(), firstLevelMetaDataSet);
            Set<EntityMetadata> childEntitiesSet = checkForChildEntityMetaData(ctx,
                    firstLevelMetaDataSet);
            LOGGER.debug("Flattened entity metadata for the selected service/s are {}\n {}",
                    childEntitiesSet.size(), firstLevelMetaDataSet);
            // The merged set is copied into a list in the set's name order and sent with the
            // context returned by the service list request.
            responseHandler.onSuccess(new ArrayList<EntityMetadata>(childEntitiesSet),
                    returnedContext.get(0));
        }

    }

    /**
     * method check for child entity meta data
     * 
     * @param ctx
     *            request context
     * @param metaDataSet
     *            , first level meta data
     * @return set of entity meta data
     * @throws DataAdapterException
     *             , exception for error handling
     */
    private Set<EntityMetadata> checkForChildEntityMetaData(final Context ctx,
            final Set<SkyGroupMetaData> metaDataSet) throws DataAdapterException {

        // No services means nothing to fetch, so an empty set is returned without any request.
        if (metaDataSet == null || metaDataSet.size() == 0) {
            // return EMPTY set
            return new HashSet<>();
        }

        // Get Endpoint for each of the element of the list
        LOGGER.debug("Countdown latch = {}", metaDataSet.size());
        // One count per service; each service counts down exactly once, on parse success, parse
        // failure, transport error or a failure while sending.
        final CountDownLatch downLatch = new CountDownLatch(metaDataSet.size());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("About to fetch for the Entity Meta data for {}\t DOBS  are {}",
                    metaDataSet.size(), metaDataSet);
        }

        // The set is synchronized because entities from different service callbacks are added to
        // it; entries that compare equal under MetaDataComparatorByName are kept only once,
        // whichever is added first.
        final Set<EntityMetadata> entityMetaDataSet = Collections
                .synchronizedSet(new TreeSet<EntityMetadata>(new MetaDataComparatorByName()));

        for (SkyGroupMetaData node : metaDataSet) {
            final String serviceName = node.getName();
            // Permissions are fetched synchronously per service inside the loop, so each service's
            // permissions response is awaited before its metadata request is sent; the call sits
            // outside the try, so a DataAdapterException from it leaves this method.
            PermissionsXPathUtil permissionsXPathUtil = getPermissionsXPathUtil(serviceName, ctx);

            try {

                // The metadata endpoint is looked up by the service name, the same name used for
                // the permissions request above.
                String metaDataEndpoint = adapter.getMetaDataEndPoint(node.getName(), ctx);
                AsyncHttp asyncHttpClient = adapter.getAsyncClient();

                asyncHttpClient.invoke(metaDataEndpoint, MethodsEnum.GET, ctx, null, null,
                        new AsyncHandler<AsyncResponse>() {
                            @Override
                            public void onSuccess(final AsyncResponse response,
                                    final Context context) {
                                LOGGER.debug("Response Received from the client");
                                List<EntityMetadata> flatEntMetaList = null;
                                try {
                                    flatEntMetaList = prepareFlatEntityMetadataList(
                                            response, context, permissionsXPathUtil);
                                    LOGGER.debug(
                                            "The service {}\t fetched Total EntityMetadata = {}",
                                            serviceName, flatEntMetaList.size());
                                    // Each service contributes its entities as one batch; a failed
                                    // service contributes none while the rest are still returned.
                                    entityMetaDataSet.addAll(flatEntMetaList);
                                    LOGGER.debug("Appended the response EntityMetadata from of the service {}",serviceName);
                                    downLatch.countDown();
                                } catch (Exception e) {
                                    LOGGER.error("Error while Exploring the Service {}",
                                            serviceName, e);
                                    // A failed service is only logged, so the caller receives a
                                    // partial entity set with no error for it.
                                    downLatch.countDown();
                                }

                            }

                            @Override
                            public void onError(DataAdapterException exception, Context context) {
                                LOGGER.error("Exception in exploring the service: {}", serviceName,
                                        exception);
                                downLatch.countDown();
                            }
                        });
            } catch (Exception e) {
                LOGGER.error("Exception in exploring the service: {}", serviceName, e);
                // Failures while building or sending the request count down too, keeping the await
                // below from waiting on a request that was never sent.
                downLatch.countDown();
            }
        }

        try {
            // Unlike the other waits here, an interrupt is turned into an exception, so a partly
            // filled set is not returned.
            downLatch.await();
        } catch (InterruptedException e) {
            throw new DataAdapterException(
                    "Could not wait till all the EntityMetadata information is retrieved. Some EntityMetadata might have been lost!.",
                    e);
        }
        LOGGER.debug("Returning child entities  Count={}\t {}", metaDataSet.size(), metaDataSet);
        return entityMetaDataSet;
    }

    /**
     * Fetches the Permissions for the list of Entityies, The list should be of SkyMetaData
     * 
     * @param ctx
     *            The Context
     * @param metaDataList
     *            A List of SkyMetaData, This list is modified without changing the reference by
     *            adding the permissions to the same List as input
     * @param responseHandler
     *            The response handler<br>
     *            <b>The Reference of the list containing the EntityMetadata with the Permissions
     *            will be passed to onSuccess()</b>
     * @throws DataAdapterException
     *             DataAdapter Exception
     */
    @Deprecated
    public void fetchPermissions(final Context ctx, final List<EntityMetadata> metaDataList,
            final AsyncHandler<List<EntityMetadata>> responseHandler) throws DataAdapterException {
        // Prepare Map of the Services and Entites of the particular Service.
        final Map<String, List<EntityMetadata>> servMap = prepareServiceMap(metaDataList);
        // Groups the entities by owning service so each service's permissions are requested once,
        // however many of its entities are in the list.
        LOGGER.info("Fethcing permissions for total {} Services", servMap.size());
        LOGGER.debug("Consolidated Service and EntityList map {}", servMap);
        final AtomicInteger successCounter = new AtomicInteger();
        // prepareServiceMap rejects an empty list, so the latch is sized to at least one service.
        final CountDownLatch latch = new CountDownLatch(servMap.size());
        final Map<String, String> errorMsgMap = new ConcurrentHashMap<>();
        // Each callback captures its own map entry, so a response updates only the entities of the
        // service it was requested for.
        for (final Map.Entry<String, List<EntityMetadata>> anEntry : servMap.entrySet()) {
            String endPoint = adapter.getPermissionsEndPoint(anEntry.getKey(), ctx);
            final AsyncHttp asyncHttpClient = adapter.getAsyncClient();
            asyncHttpClient.invoke(endPoint, MethodsEnum.GET, ctx, null, null,
                    new AsyncHandler<AsyncResponse>() {
                @Override
                public void onSuccess(final AsyncResponse response, final Context ctx) {
                    try {
                        LOGGER.debug("Response Received from the client");
                        PermissionsXPathUtil util = new PermissionsXPathUtil();
                        util.build(response, null);
                        // Permissions are written onto the entity objects held in this service's
                        // list, which are the same objects as in metaDataList, so the caller's
                        // list gains them in place.
                        util.populatePermissions(anEntry.getValue());
                        successCounter.incrementAndGet();
                    } catch (Exception ex) {
                        LOGGER.error(
                                "Exception occurred in processing the Permissions for the Entities {} at Service {}",
                                anEntry.getValue(), anEntry.getKey(), ex);
                        errorMsgMap.put(anEntry.getKey(), ex.getMessage());
                        // The finally block still counts down after this return.
                        return;
                    } finally {
                        latch.countDown();
                    }
                }

                @Override
                public void onError(DataAdapterException exception, Context context) {
                    LOGGER.error(
                            "Exception occurred in processing the Permissions for the Entities {} at Service {}",
                            anEntry.getValue(), anEntry.getKey(), exception);
                    errorMsgMap.put(anEntry.getKey(), exception.getMessage());
                    latch.countDown();
                }
            });
        }

        try {
            // An interrupt is only logged; the check below then sees fewer successes than services
            // and reports an error.
            latch.await();
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted ....", e);
        }

        // Example: three services where one request fails gives 2 against 3, so onError is sent
        // even though entities of the other two services already carry their permissions.
        if (successCounter.get() == servMap.size()) {
            responseHandler.onSuccess(metaDataList, ctx);
        } else {

            // The message lists each failing service name with its error text.
            String errMsg = "Fetching permissions on Services encountered Excetions \t" + errorMsgMap.toString();
            DataAdapterException ex = new DataAdapterException(errMsg);
            responseHandler.onError(ex, ctx);
        }
    }

    /**
     * Method to prepare service map to set with list of entity meta data
     * 
     * @param metaDataList
     *            list to keep entity meta data
     * @return service map
     * @throws DataAdapterException
     *             , Data Adapter exception
     */
    private Map<String, List<EntityMetadata>> prepareServiceMap(
            final List<EntityMetadata> metaDataList) throws DataAdapterException {
        // An empty or null list is rejected before any request is made, so fetchPermissions never
        // waits on a zero-sized latch.
        if (metaDataList == null || metaDataList.size() == 0) {
            IllegalStateException ex = new IllegalStateException("Entity Metadata list is empty or null ");
            throw new DataAdapterException("Invalid argument", ex);
        }

        // Organize the List of Passed EntityMetadata into Map
        Map<String, List<EntityMetadata>> serviceMap = new HashMap<>();
        for (EntityMetadata meta : metaDataList) {
            // One null or foreign entity rejects the whole list, so no permissions are fetched for
            // the valid ones either.
            if (meta == null || !(meta instanceof SkyEntityMetaData)) {
                IllegalStateException ex = new IllegalStateException(
                        "Entity meta data is null or Not instnace of SkyEntityMetadata " + meta);
                throw new DataAdapterException("Invalid argument", ex);
            }

            SkyEntityMetaData skyMeta = (SkyEntityMetaData) meta;
            String serviceName = skyMeta.getServiceName();
            String entityName = skyMeta.getName();
            // Both names are required because the service name is the map key and the entity name
            // identifies the entity within its service.
            if (StringUtils.isEmpty(serviceName) || StringUtils.isEmpty(entityName)) {
                IllegalStateException ex = new IllegalStateException(
                        "Entity Name or Service Name missing");
                throw new DataAdapterException("Invalid argument", ex);
            }

            // Example: entities A of svc1, B of svc2 and C of svc1 give {svc1=[A, C], svc2=[B]};
            // input order is kept within each list, while the order of services in the HashMap is
            // not defined.
            List<EntityMetadata> entityNameList = serviceMap.get(serviceName);
            if (entityNameList == null) {
                entityNameList = new ArrayList<>();
                serviceMap.put(serviceName, entityNameList);
            }
            entityNameList.add(meta);
        }

        return serviceMap;
    }

    /**
     * Returns flattened metadata list
     * 
     * @param response
     *            the response
     * @param ctx
     *            the Context
     * @return the flattened metadata list
     * @throws DataAdapterException
     *             , DataAdapterException
     */
    private List<Metadata> prepareFlatMetadataList(final AsyncResponse response,
            final Context ctx, final PermissionsXPathUtil permissionsXPathUtil) throws DataAdapterException {
        EntityMetaDataXpathUtil util = new EntityMetaDataXpathUtil();
        // Here the encoding is read as any object and passed through toString, so unlike the
        // helpers that use StringUtils.isBlank a blank value is not turned into null.
        Object defEncoding = ctx.get("DEFAULT_RESPONSE_ENCODING");
        util.build(response, defEncoding == null ? null : defEncoding.toString());
        // The permissions util may be null when its request failed; it is passed to the flattening
        // as given.
        List<Metadata> returnList = (List<Metadata>) util.getFlatEntityMetaData(permissionsXPathUtil);
        // The list is sorted in place by name before being handed to the explore handler.
        Collections.sort(returnList, new MetaDataComparatorByName());
        return returnList;
    }

    /**
     * Returns flattened metadata list
     * 
     * @param response
     *            the response
     * @param ctx
     *            the Context
     * @return the flattened metadata list
     * @throws DataAdapterException
     *             , DataAdapterException
     */
    private List<EntityMetadata> prepareFlatEntityMetadataList(final AsyncResponse response,
            final Context ctx, final PermissionsXPathUtil permissionsXPathUtil) throws DataAdapterException {
        EntityMetaDataXpathUtil util = new EntityMetaDataXpathUtil();
        Object defEncoding = ctx.get("DEFAULT_RESPONSE_ENCODING");
        util.build(response, defEncoding == null ? null : defEncoding.toString());
        // Left unsorted because its only caller adds the entities to a TreeSet, which orders them
        // by name.
        return (List<EntityMetadata>) util.getFlatEntityMetaData(permissionsXPathUtil);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetadataFormatter getMetadataFormatter() {
        // A new formatter is created on every call rather than shared.
        return new SkyMetadataFormatter();
    }

    /**
     * Given a particular service and context, this api will return permissions XpathUtil object
     * 
     * @param serviceName
     *            Name Of Service
     * @param ctx
     *            context for invoking request
     * @return null or PermssionsXpathUtil Object
     */
    private PermissionsXPathUtil getPermissionsXPathUtil(final String serviceName, final Context ctx)
            throws DataAdapterException {
        // Blocks the calling thread until the permissions response has been handled, turning the
        // asynchronous request into a plain return value.
        final CountDownLatch latch = new CountDownLatch(1);
        // The list is a holder for the callback's result, since the anonymous handler cannot
        // assign a local variable of this method.
        final List<PermissionsXPathUtil> permissionXPathUtilList = new ArrayList<PermissionsXPathUtil>();
        LOGGER.info("Fetching permissions serviceName :{}", serviceName);
        String endPoint = adapter.getPermissionsEndPoint(serviceName, ctx);
        final AsyncHttp asyncHttpClient = adapter.getAsyncClient();
        asyncHttpClient.invoke(endPoint, MethodsEnum.GET, ctx, null, null,
                new AsyncHandler<AsyncResponse>() {
            @Override
            public void onSuccess(final AsyncResponse response, final Context ctx) {
                PermissionsXPathUtil util = null;
                try {
                    LOGGER.debug("Response Received from the client");
                    util = new PermissionsXPathUtil();
                    util.build(response, null);
                } catch (Exception exception) {
                    LOGGER.error(
                            "Exception occurred in processing the Permissions for the Entities with service name {}",
                            serviceName, exception);
                    // A util that failed to parse is not handed on. The finally block still adds
                    // null and releases the latch, so get(0) below always finds an element once a
                    // callback has run.
                    util = null;
                    return;
                } finally {
                    permissionXPathUtilList.add(util);
                    latch.countDown();
                }

            }

            @Override
            public void onError(DataAdapterException exception, Context context) {
                LOGGER.error(
                        "Exception occurred in processing the Permissions for the Entities service name {}",
                        serviceName, exception);
                // A transport error also adds null, so the caller gets null for both a failed
                // request and a failed parse.
                permissionXPathUtilList.add(null);
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt is only logged and the method goes on to read the holder.
            LOGGER.error("Interrupted ....", e);
        }
        // Returns the parsed util, or null when the request or its parse failed; callers pass that
        // null on to the entity flattening.
        return permissionXPathUtilList.get(0);

    }

    /**
     * Returns the permissions XpathUtil for a Service group, null for any other group type
     * 
     * @param groupNode
     *            the group node
     * @param ctx
     *            context for invoking request
     * @return null or PermissionsXPathUtil Object
     */
    private PermissionsXPathUtil getMetadataPermissionsXPathUtil(EntityGroupMetadata groupNode, final Context ctx)
            throws DataAdapterException {
        // Only Service groups carry permissions, so a Library node gets null here without any
        // request being made.
        if (SkyGroupTypes.Service.toString().equals(groupNode.getGroupType())) {
            return getPermissionsXPathUtil(groupNode.getName(), ctx);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionInputMetadata getLoginInputMetadata() {
        // The login input description is static, like the connection input description above.
        return SkyConnectionInputMetadata.getLoginInputMetadata();
    }

}
