/*
 * Implements the data adapter contract over HTTP. Each remote operation takes the instance URL
 * from the Context (or an entity URL from the metadata), builds a request URL and optional XML
 * body, sends it through the shared AsyncHttp client, and in the callback unmarshals the XML reply
 * into an EntityList before calling the caller's AsyncHandler. Client-side failures pass through
 * parseDataAdapterException, which may swap in an exception built from the error body. The
 * instance shares its HTTP client, a lazily built metadata explorer and binary adapter, and an
 * observer list. INSTANCE_URL must be in the Context, put there by initialize or by the caller,
 * before any call that builds a URL, because getInstanceURL throws without it.
 */
package com.wellato.skyrest.adapter;

import com.wellato.adapter.AdapterPropertyType;
import com.wellato.adapter.BinaryAdapter;
import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.annotations.Adapter;
import com.wellato.adapter.async.AsyncClientFactory;
import com.wellato.adapter.async.AsyncHttp;
import com.wellato.adapter.async.AsyncResponse;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.adapter.model.UserProfile;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.skyrest.beans.SkyUserProfile;
import com.wellato.skyrest.constants.SkyConstants;
import com.wellato.skyrest.entity.SkyEntity;
import com.wellato.skyrest.enums.MethodsEnum;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;
import com.wellato.skyrest.meta.impl.SkyMetaDataExplorer;
import com.wellato.skyrest.util.DynamicDataValidatorUtil;
import com.wellato.skyrest.util.EndPointUtil;
import com.wellato.skyrest.util.EndPointWithCriteriaBuilder;
import com.wellato.skyrest.util.EntityKeyIdentifierBuilder;
import com.wellato.skyrest.util.GetKeyBuilder;
import com.wellato.skyrest.util.HeaderMapBuilder;
import com.wellato.skyrest.util.HierarchyUtil;
import com.wellato.skyrest.util.SimpleUUIDGenerator;
import com.wellato.skyrest.util.SkyEntityDocumentBuilderUtil;
import com.wellato.skyrest.util.SkyEntityXPathUnmarshallerUtil;
import com.wellato.skyrest.util.SkySummaryInformationXPathUtil;
import com.wellato.skyrest.util.batch.PostBachingHandler;
import com.wellato.skyrest.util.meta.PingXPathUtil;
import com.wellato.skyrest.util.meta.XPathUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SkyDataAdapter implements DataAdapter, DataAdapterEventNotifier {

	private static final Logger LOGGER = LogManager.getLogger(SkyDataAdapter.class);
	/**
	 * Used by every remote call. The instance initializer sets it, destroy shuts it down, and both
	 * getAsyncHttpClient and getAsyncClient return this same field.
	 */
	private AsyncHttp asyncHttpClient;
	/**
	 * Built lazily by getMetaDataExplorer and set back to null only after a successful logout, so
	 * the next call after logout builds a fresh explorer.
	 */
	private SkyMetaDataExplorer explorer;
	/**
	 * Built lazily by getBinaryAdapter and reused afterwards; delete routes media entities through
	 * it.
	 */
	private SkyBinaryAdapter fileAdapter;
	/**
	 * Stays null until the first register call. The CopyOnWriteArrayList lets notify iterate while
	 * observers are added or removed.
	 */
	private List<DataAdapterEventObserver> observers;

	{
		// An instance initializer runs before any constructor body, so the client exists as soon
		// as the object does; the factory is given this adapter.
		asyncHttpClient = AsyncClientFactory.getAsyncClient(this);
	} // default client, replaceable through setAsyncHttpClient

	public AsyncHttp getAsyncHttpClient() {
		return asyncHttpClient;
	}

	/**
	 * destroy, getAsyncHttpClient and getAsyncClient all read this field, so a replacement takes
	 * effect for every later call.
	 */
	public void setAsyncHttpClient(AsyncHttp asyncHttpClient) {
		this.asyncHttpClient = asyncHttpClient;
	}

	/**
	 * Opens no connection. It only checks the connection properties and copies them into the
	 * Context. Without INSTANCE_URL, onError is called and nothing is stored. Otherwise
	 * INSTANCE_URL is stored, DEFAULT_RESPONSE_ENCODING is stored too when set, and that context
	 * goes to onSuccess. Later calls read these keys from the context they receive, so callers
	 * must keep using the returned context.
	 */
	@Override
	public void initialize(ConnectionProperties properties, Context ctx, AsyncHandler<DataAdapter> responseHandler) {
		// The cast throws ClassCastException if the property holds a non-String value, before any
		// handler is called.
		String endPointPrefix = (String) properties.getProperty("INSTANCE_URL");
		if (endPointPrefix == null) {
			DataAdapterException ex = new DataAdapterException("INSTANCE_URL not found in the connection property");
			responseHandler.onError(ex, ctx);
			return;
		}
		String defaultEncoding = (String) properties.getProperty("DEFAULT_RESPONSE_ENCODING");
		// A null ctx gets a fresh Context, so the URL still has somewhere to be stored and
		// returned to the caller.
		Context returnContext = (ctx == null) ? new Context() : ctx;
		if (defaultEncoding != null) {
			returnContext.put("DEFAULT_RESPONSE_ENCODING", defaultEncoding);
		}
		returnContext.put("INSTANCE_URL", endPointPrefix);
		responseHandler.onSuccess(this, returnContext);
	}

	/**
	 * Delegates to ping, so success means the ping URL answered, and a missing INSTANCE_URL throws
	 * instead of reaching the handler.
	 */
	@Override
	public void testConnection(AsyncHandler<DataAdapter> responseHandler, Context ctx) throws DataAdapterException {
		// Http ping operation
		ping(responseHandler, ctx);
	}

	/**
	 * Shuts the client down and reports success straight away. Later remote calls reuse the
	 * destroyed client unless setAsyncHttpClient supplies a new one.
	 */
	@Override
	public void destroy(Context ctx, AsyncHandler<DataAdapter> responseHandler) {
		asyncHttpClient.destroy();
		responseHandler.onSuccess(this, ctx);
	}

	/**
	 * Always throws; the handler is never called. Callers must use the map-based overload below.
	 */
	@Override
	public void login(String username, String password, Context ctx, AsyncHandler<UserProfile> responseHandler)
			throws DataAdapterException {
		throw new UnsupportedOperationException(
				"Please try the overloaded method login( Map<String,String> authParamsMap, AsyncHandler<DataAdapter> responseHandler)");
	}

	/**
	 * Sends every auth parameter as an HTTP header on a GET to the log-on URL. On success the body
	 * becomes a SkyUserProfile, and the headers named in Access-Control-Expose-Headers are stored
	 * as session tokens in the callback context. Later calls that reuse that context carry those
	 * tokens.
	 */
	@Override
	public void login(Map<String, Object> authParamsMap, Context ctx, AsyncHandler<UserProfile> responseHandler)
			throws DataAdapterException {
		// Working copy, so removing INSTANCE_URL and adding a caller id leave the caller's map
		// unchanged.
		Map<String, Object> headerMap = new HashMap<String, Object>(authParamsMap);
		String instURL = (String) authParamsMap.get("INSTANCE_URL");

		// A URL in the map wins over the context. If neither has one, this throws synchronously,
		// unlike initialize, which reports through onError.
		if (instURL == null) {
			String instanceUrlFromContext = (String) ctx.get("INSTANCE_URL");
			if (StringUtils.isBlank(instanceUrlFromContext)) {
				throw new DataAdapterException("INSTANCE_URL\t not found in the authorization parameter map or Context");
			}
			instURL = instanceUrlFromContext;
		} else {
			// A URL taken from the map is dropped from the header copy so it is not sent as a
			// request header.
			headerMap.remove("INSTANCE_URL");
		}
		String endPoint = EndPointUtil.getLogOnURL(instURL);
		LOGGER.info("Logging in with the End Point = {}", endPoint);
		// The check uses the caller's map, and the generated id goes only into the header copy.
		if (authParamsMap.get(SkyConstants.getCallerIdKey()) == null) {
			String uuid = new SimpleUUIDGenerator().generate();
			LOGGER.info("Callier Id is not set by the requestee...Being assigned by the SDK {}", uuid);
			headerMap.put(SkyConstants.getCallerIdKey(), uuid);
		}
		asyncHttpClient.invoke(endPoint, MethodsEnum.GET, ctx, null, HeaderMapBuilder.getHeaderMap(headerMap),
				new AsyncHandler<AsyncResponse>() {
					@Override
					public void onSuccess(AsyncResponse response, Context context) {
						UserProfile userInfo;
						try {
							LOGGER.debug("Recieved the response");
							// The profile is parsed before the tokens are stored. If either step
							// throws, only onError runs. A response without
							// Access-Control-Expose-Headers therefore fails the login even when
							// the profile parsed.
							userInfo = prepareUserInfo(response, context);
							updateSessionTokens(context, response);
							responseHandler.onSuccess(userInfo, context);
						} catch (DataAdapterException ex) {
							responseHandler.onError(ex, context);
						}
					}

					@Override
					public void onError(DataAdapterException exception, Context context) {
						LOGGER.error("Client invoked onError()", exception);
						// parse the exception
						exception = parseDataAdapterException(exception, context);
						responseHandler.onError(exception, context);
					}
				});
	}

	/**
	 * GETs the logout URL built from the context's INSTANCE_URL. A missing URL and a synchronous
	 * invoke failure both go to onError instead of being thrown. Only a successful reply clears
	 * the cached explorer.
	 */
	@Override
	public void logout(Context context, AsyncHandler<DataAdapter> responseHandler) {
		String baseUrl = null;
		try {
			baseUrl = getInstanceURL(context);
		} catch (DataAdapterException e1) {
			responseHandler.onError(e1, context);
			return;
		}
		String endPoint = EndPointUtil.getLogoutURL(baseUrl);
		try {
			asyncHttpClient.invoke(endPoint, MethodsEnum.GET, context, null, null, new AsyncHandler<AsyncResponse>() {
				@Override
				public void onSuccess(AsyncResponse response, Context context) {
					LOGGER.debug("Recieved the response");
					// Dropping the cached explorer makes getMetaDataExplorer build a new one for
					// the next session.
					explorer = null;
					responseHandler.onSuccess(SkyDataAdapter.this, context);
				}

				@Override
				public void onError(DataAdapterException exception, Context context) {
					LOGGER.error("Client invoked onError()", exception);
					exception = parseDataAdapterException(exception, context);
					responseHandler.onError(exception, context);
				}
			});
		} catch (DataAdapterException e) {
			LOGGER.debug(e);
			responseHandler.onError(e, context);
		}
	}

	/**
	 * Always throws UnsupportedOperationException before the handler can run; the same holds for
	 * commit and rollback below.
	 */
	@Override
	public void beginTransaction(Context context, AsyncHandler<DataAdapter> responseHandler)
			throws UnsupportedOperationException {
		// Transactions are not supported
		throw new UnsupportedOperationException();
	}

	@Override
	public void commitTransaction(Context context, AsyncHandler<DataAdapter> responseHandler)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void rollbackTransaction(Context context, AsyncHandler<DataAdapter> responseHandler)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds the explorer once with this adapter as its data source and caches it in the field
	 * that logout clears.
	 */
	@Override
	public MetadataExplorer getMetaDataExplorer() {
		if (explorer == null) {
			explorer = new SkyMetaDataExplorer(this);
		}
		return explorer;
	}

	/**
	 * Sends one entity as a POST with op mode A to the entity endpoint, with the nested-XML
	 * request header set to false. populateGUID and populateOpMode act on the entity before
	 * marshall runs, so whatever they set is in the body. The reply is rebuilt into one
	 * hierarchical entity by HierarchyUtil; a null EntityList gives onSuccess(null). The
	 * timestamps only feed log lines for client latency and total adapter time.
	 */
	@Override
	public void create(Entity entity, Context context, AsyncHandler<Entity> responseHandler)
			throws DataAdapterException {
		final long reqReceivedTime = System.currentTimeMillis();
		LOGGER.info("Received Request No : {}\t @Time= {}", context.get("ADAPTER_REQUEST_ID"), reqReceivedTime);
		// Captured outside the callback because the callback declares its own entity variable,
		// which shadows the parameter.
		final SkyEntityMetaData skyEntityMetaData = (SkyEntityMetaData) entity.getEntityMetaData();
		String entityEndPoint = getEntityEndPoint(entity.getEntityMetaData(), context);
		Map<String, Object> headersList = new HashMap<String, Object>();
		// Single-entity writes and deletes send this header as false, while the criteria read
		// sends it as true.
		headersList.put("KonySAP-Request-Nested-Xml", "false");
		DynamicDataValidatorUtil.populateGUID(entity);
		DynamicDataValidatorUtil.populateOpMode(entity, "A");
		byte[] postBody = marshall(entity, "A");
		final long requestInvokeTime = System.currentTimeMillis();
		LOGGER.info("Request No : {}\t Invoking Request @Time={}", context.get("ADAPTER_REQUEST_ID"), requestInvokeTime);
		// The invoke runs with the caller's context. unMarshall later stores the HTTP status code
		// in the callback context under httpStatusCode.
		asyncHttpClient.invoke(entityEndPoint, MethodsEnum.POST, context, postBody,
				HeaderMapBuilder.getHeaderMap(headersList), new AsyncHandler<AsyncResponse>() {
					@Override
					public void onSuccess(AsyncResponse response, Context context) {
						try {
							long respReceivedTime = System.currentTimeMillis();
							LOGGER.info(
									"Request No : {}\t Success Response Received @Time={}\t Time Taken By AsyncNing {}",
									context.get("ADAPTER_REQUEST_ID"), respReceivedTime,
									(respReceivedTime - requestInvokeTime));
							Map<String, Collection<String>> respHeaders = response.getHeaders();
							LOGGER.info(
									"Request No : {}\t SAP Headers \t KonySAP-Response-Time-Gateway\t{} KonySAP-Response-Time-Sap\t{}",
									context.get("ADAPTER_REQUEST_ID"),
									respHeaders.get("KonySAP-Response-Time-Gateway"),
									respHeaders.get("KonySAP-Response-Time-Sap"));
							LOGGER.debug("Recieved the response");
							// unMarshall may return null, for example when the body holds no
							// entity. The null check below then leaves entity null instead of
							// calling HierarchyUtil.
							EntityList entityList = unMarshall(response, context);
							Entity entity = null;
							if (entityList != null) {
								entity = HierarchyUtil.convertEntityListTohierarchy(entityList, skyEntityMetaData);
							}
							long respCallBack = System.currentTimeMillis();
							LOGGER.info(
									"Request No : {}\t Just before invoking the success call back {}\t total Time at Adapter ={}",
									context.get("ADAPTER_REQUEST_ID"), respCallBack, (respCallBack - reqReceivedTime));
							responseHandler.onSuccess(entity, context);
						} catch (DataAdapterException e) {
							responseHandler.onError(e, context);
							try {
								LOGGER.error("Error While UnMarshalling the Response Error Message", e);
								LOGGER.error(response.getResponseBody());
							} catch (IOException e1) {
								LOGGER.error(e1, e1);
							}
						}
					}

					@Override
					public void onError(DataAdapterException exception, Context context) {
						LOGGER.error("Request No : {} Client invoked onError()", context.get("ADAPTER_REQUEST_ID"),
								exception);
						exception = parseDataAdapterException(exception, context);
						responseHandler.onError(exception, context);
					}
				});

	}

	/**
	 * Same flow as create, but with op mode C and PUT.
	 */
	@Override
	public void update(Entity entity, Context context, AsyncHandler<Entity> responseHandler)
			throws DataAdapterException {
		LOGGER.info("Calling the update method..");
		final long reqReceivedTime = System.currentTimeMillis();
		LOGGER.info("Received Request No : {}\t @Time= {}", context.get("ADAPTER_REQUEST_ID"), reqReceivedTime);
		final SkyEntityMetaData skyEntityMetaData = (SkyEntityMetaData) entity.getEntityMetaData();
		String entityEndPoint = getEntityEndPoint(entity.getEntityMetaData(), context);
		Map<String, Object> headersList = new HashMap<String, Object>();
		headersList.put("KonySAP-Request-Nested-Xml", "false");
		DynamicDataValidatorUtil.populateGUID(entity);
		DynamicDataValidatorUtil.populateOpMode(entity, "C");
		byte[] postBody = marshall(entity, "C");
		final long requestInvokeTime = System.currentTimeMillis();
		LOGGER.info("Request No : {}\t Invoking Request @Time={}", context.get("ADAPTER_REQUEST_ID"), requestInvokeTime);
		asyncHttpClient.invoke(entityEndPoint, MethodsEnum.PUT, context, postBody,
				HeaderMapBuilder.getHeaderMap(headersList), new AsyncHandler<AsyncResponse>() {
					@Override
					public void onSuccess(AsyncResponse response, Context context) {
						try {
							long respReceivedTime = System.currentTimeMillis();
							LOGGER.info(
									"Request No : {}\t Success Response Received @Time={}\t Time Taken By AsyncNing {}",
									context.get("ADAPTER_REQUEST_ID"), respReceivedTime,
									(respReceivedTime - requestInvokeTime));
							Map<String, Collection<String>> respHeaders = response.getHeaders();
							LOGGER.info(
									"Request No : {}\t SAP Headers \t KonySAP-Response-Time-Gateway\t{} KonySAP-Response-Time-Sap\t{}",
									context.get("ADAPTER_REQUEST_ID"),
									respHeaders.get("KonySAP-Response-Time-Gateway"),
									respHeaders.get("KonySAP-Response-Time-Sap"));
							EntityList entityList = unMarshall(response, context);
							Entity entity = null;
							// Unlike create, an empty reply also skips HierarchyUtil. A reply with
							// 0 entities gives onSuccess(null).
							if (entityList != null && entityList.getEntities().size() > 0) {
								entity = HierarchyUtil.convertEntityListTohierarchy(entityList, skyEntityMetaData);
							}
							long respCallBack = System.currentTimeMillis();
							LOGGER.info(
									"Request No : {}\t Just before invoking the success call back {}\t total Time at Adapter ={}",
									context.get("ADAPTER_REQUEST_ID"), respCallBack, (respCallBack - reqReceivedTime));
							responseHandler.onSuccess(entity, context);
						} catch (DataAdapterException e) {
							responseHandler.onError(e, context);
							try {
								LOGGER.error("Error While UnMarshalling the Response Error Message", e);
								LOGGER.error(response.getResponseBody());
							} catch (IOException e1) {
								LOGGER.error(e1, e1);
							}
						}
					}

					@Override
					public void onError(DataAdapterException exception, Context context) {
						LOGGER.error("Request No : {} Client invoked onError()", context.get("ADAPTER_REQUEST_ID"),
								exception);
						exception = parseDataAdapterException(exception, context);
						responseHandler.onError(exception, context);
					}
				});
	}

	/**
	 * Marshals with op mode C like update, but sends a PUT carrying a method-override header. The
	 * header's name comes from SkyConstants and its value is PATCH. The first returned entity is
	 * passed back as it is, with no hierarchy conversion.
	 */
	@Override
	public void partialUpdate(Entity entity, Context context, AsyncHandler<Entity> responseHandler)
			throws DataAdapterException {
		LOGGER.info("Calling the partial update method..");
		final long reqReceivedTime = System.currentTimeMillis();
		LOGGER.info("Received Request No : {}\t @Time= {}", context.get("ADAPTER_REQUEST_ID"), reqReceivedTime);
		String entityEndPoint = getEntityEndPoint(entity.getEntityMetaData(), context);
		DynamicDataValidatorUtil.populateGUID(entity);
		DynamicDataValidatorUtil.populateOpMode(entity, "C");
		byte[] postBody = marshall(entity, "C");
		LOGGER.info("Http Overridden Method in Partial Update Call:" + SkyConstants.getRequestHttpOverrideMeth());
		Map<String, Object> headerMp = new HashMap<String, Object>();
		// The header name is read from SkyConstants on each call. The transport method stays PUT,
		// and only this header carries PATCH.
		headerMp.put(SkyConstants.getRequestHttpOverrideMeth(), MethodsEnum.PATCH.toString());
		headerMp.put("KonySAP-Request-Nested-Xml", "false");
		final long requestInvokeTime = System.currentTimeMillis();
		LOGGER.info("Request No : {}\t Invoking Request @Time={}", context.get("ADAPTER_REQUEST_ID"), requestInvokeTime);
		asyncHttpClient.invoke(entityEndPoint, MethodsEnum.PUT, context, postBody,
				HeaderMapBuilder.getHeaderMap(headerMp), new AsyncHandler<AsyncResponse>() {
					@Override
					public void onSuccess(AsyncResponse response, Context context) {
						try {
							long respReceivedTime = System.currentTimeMillis();
							LOGGER.info(
									"Request No : {}\t Success Response Received @Time={}\t Time Taken By AsyncNing {}",
									context.get("ADAPTER_REQUEST_ID"), respReceivedTime,
									(respReceivedTime - requestInvokeTime));
							Map<String, Collection<String>> respHeaders = response.getHeaders();
							LOGGER.info(
									"Request No : {}\t SAP Headers \t KonySAP-Response-Time-Gateway\t{} KonySAP-Response-Time-Sap\t",
									context.get("ADAPTER_REQUEST_ID"),
									respHeaders.get("KonySAP-Response-Time-Gateway"),
									respHeaders.get("KonySAP-Response-Time-Sap"));
							EntityList entityList = unMarshall(response, context);
							Entity entity = null;
							if (entityList != null && entityList.getEntities().size() > 0) {
								entity = entityList.getEntities().get(0);
							}
							long respCallBack = System.currentTimeMillis();
							LOGGER.info(
									"Request No : {}\t Just before invoking the success call back {}\t total Time at Adapter =",
									context.get("ADAPTER_REQUEST_ID"), respCallBack, (respCallBack - reqReceivedTime));
							responseHandler.onSuccess(entity, context);
						} catch (DataAdapterException e) {
							responseHandler.onError(e, context);
							try {
								LOGGER.error("Error While UnMarshalling the Response Error Message", e);
								LOGGER.error(response.getResponseBody());
							} catch (IOException e1) {
								LOGGER.error(e1, e1);
							}
						}
					}

					@Override
					public void onError(DataAdapterException exception, Context context) {
						LOGGER.error("Request No : {} Client invoked onError()", context.get("ADAPTER_REQUEST_ID"),
								exception);
						exception = parseDataAdapterException(exception, context);
						responseHandler.onError(exception, context);
					}
				}

		);
	}

	/**
	 * Uses one of two paths. An entity named media is deleted through the binary adapter using its
	 * name key field, and success returns a new entity that carries only that name. Any other
	 * entity is sent as an HTTP DELETE to its endpoint with the key string appended, and the first
	 * entity of the reply, or null, is returned.
	 */
	@Override
	public void delete(final EntityMetadata entityMetaData, Key key, Context context,
			final AsyncHandler<Entity> responseHandler) throws DataAdapterException {
		if ("media".equals(entityMetaData.getName())) {
			// The cast needs the name key field to be a String. A missing field gives a null name,
			// which is passed on as it is.
			final String name = (String) key.getKeyFields().get(SkyConstants.BinaryAttributeEnum.name.getName());
			// The cast holds because getBinaryAdapter only ever creates a SkyBinaryAdapter.
			SkyBinaryAdapter skyBinaryAdapter = (SkyBinaryAdapter) getBinaryAdapter();
			skyBinaryAdapter.deleteMediawithContent(name, context, new AsyncHandler<String>() {
				@Override
				public void onSuccess(String response, Context context) {
					// The reply entity is built from the metadata, since the binary path returns
					// only a String.
					Entity entity = createEntity(entityMetaData);
					entity.setFieldValue(SkyConstants.BinaryAttributeEnum.name.getName(), name);
					responseHandler.onSuccess(entity, context);
				}

				@Override
				public void onError(DataAdapterException exception, Context context) {
					responseHandler.onError(exception, context);
				}
			});
		} else {

			final long reqReceivedTime = System.currentTimeMillis();
			LOGGER.info("Received Request No : {}\t @Time=  {}", context.get("ADAPTER_REQUEST_ID"), reqReceivedTime);
			String entityEndPoint = getEntityEndPoint(entityMetaData, context);
			EntityKeyIdentifierBuilder deleteBuilder = new EntityKeyIdentifierBuilder(key, entityMetaData.getName());
			String keyString = deleteBuilder.buildKeys();
			// When EntityKeyIdentifierBuilder yields null, the DELETE goes to the unchanged entity
			// endpoint.
			if (keyString != null)
				entityEndPoint = entityEndPoint + keyString;
			Map<String, Object> headersList = new HashMap<String, Object>();
			headersList.put("KonySAP-Request-Nested-Xml", "false");
			final long requestInvokeTime = System.currentTimeMillis();
			LOGGER.info("Request No : {}\t Invoking Request @Time={}", context.get("ADAPTER_REQUEST_ID"),
					requestInvokeTime);
			// No body is sent. The nested-XML header is the only header added here.
			asyncHttpClient.invoke(entityEndPoint, MethodsEnum.DELETE, context, null,
					HeaderMapBuilder.getHeaderMap(headersList), new AsyncHandler<AsyncResponse>() {
						@Override
						public void onSuccess(AsyncResponse response, Context context) {
							try {
								long respReceivedTime = System.currentTimeMillis();
								LOGGER.info(
										"Request No : {}\t Success Response Received @Time={}\t Time Taken By AsyncNing {}",
										context.get("ADAPTER_REQUEST_ID"), respReceivedTime,
										(respReceivedTime - requestInvokeTime));
								Map<String, Collection<String>> respHeaders = response.getHeaders();
								LOGGER.info(
										"Request No : {}\t SAP Headers \tKonySAP-Response-Time-Gateway\t{} KonySAP-Response-Time-Sap\t{}",
										context.get("ADAPTER_REQUEST_ID"),
										respHeaders.get("KonySAP-Response-Time-Gateway"),
										respHeaders.get("KonySAP-Response-Time-Sap"));
								EntityList entityList = unMarshall(response, context);
								Entity entity = null;
								if (entityList != null && entityList.getEntities().size() > 0) {
									entity = entityList.getEntities().get(0);
								}
								long respCallBack = System.currentTimeMillis();
								LOGGER.info(
										"Request No : {}\t Just before invoking the success call back {}\t total Time at Adapter ={}",
										context.get("ADAPTER_REQUEST_ID"), respCallBack, (respCallBack - reqReceivedTime));
								responseHandler.onSuccess(entity, context);
							} catch (DataAdapterException e) {
								responseHandler.onError(e, context);
								try {
									LOGGER.error("Error While UnMarshalling the Response Error Message", e);
									LOGGER.error(response.getResponseBody());
								} catch (IOException e1) {
									LOGGER.error(e1, e1);
								}
							}
						}

						@Override
						public void onError(DataAdapterException exception, Context context) {
							LOGGER.error("Request No : {} Client invoked onError()", context.get("ADAPTER_REQUEST_ID"),
									exception);
							exception = parseDataAdapterException(exception, context);
							responseHandler.onError(exception, context);
						}
					});

		}
	}

	/**
	 * Reads one entity by key. GetKeyBuilder combines the endpoint, key, metadata and batch
	 * context into the request URL, and HeaderMapBuilder builds the headers from the context.
	 * Media entries in the reply become BinaryFields attached to the first remaining entity, and
	 * the post-batching handler then sees the response headers, batch context and list.
	 */
	@Override
	public void read(final EntityMetadata metaData, Key key, Context context, final AsyncHandler<Entity> responseHandler)
			throws DataAdapterException {
		final long reqReceivedTime = System.currentTimeMillis();
		LOGGER.info("Received Request No : {}\t @Time=  {}", context.get("ADAPTER_REQUEST_ID"), reqReceivedTime);
		String entityEndPoint = getEntityEndPoint(metaData, context);
		GetKeyBuilder keyBuilder = new GetKeyBuilder(entityEndPoint, key, metaData, context.getBatchContext());
		Map<String, List<String>> bufferBatchHeaderMap = new HeaderMapBuilder(context).buildHeaderMap();
		final String endPt = keyBuilder.buildRequestEndPoint();
		final long requestInvokeTime = System.currentTimeMillis();
		LOGGER.info("Request No : {}\t Invoking Request @Time={}", context.get("ADAPTER_REQUEST_ID"), requestInvokeTime);
		asyncHttpClient.invoke(endPt, MethodsEnum.GET, context, null, bufferBatchHeaderMap,
				new AsyncHandler<AsyncResponse>() {
					@Override
					public void onSuccess(AsyncResponse response, Context context) {
						try {
							Entity entity = null;
							long respReceivedTime = System.currentTimeMillis();
							LOGGER.info("Request No : " + context.get("ADAPTER_REQUEST_ID")
									+ "\t Success Response Received @Time=" + respReceivedTime
									+ "\t Time Taken By AsyncNing " + (respReceivedTime - requestInvokeTime));
							Map<String, Collection<String>> respHeaders = response.getHeaders();
							LOGGER.info(
									"Request No : {}\t SAP Headers \t KonySAP-Response-Time-Gateway\t{} KonySAP-Response-Time-Sap\t {}",
									context.get("ADAPTER_REQUEST_ID"),
									respHeaders.get("KonySAP-Response-Time-Gateway"),
									respHeaders.get("KonySAP-Response-Time-Sap"));
							LOGGER.debug("Received Response from the Aync Client...");
							EntityList entityList = unMarshall(response, context);
							if (entityList != null) {
								// Always called, and before the first entity is picked, so media
								// entries are stripped from entityList and never taken for the
								// entity, even when there is no entity to attach them to.
								List<BinaryField> binaryEntList = prepareMediaList(entityList);
								if (entityList.getEntities().size() > 0) {
									entity = entityList.getEntities().get(0);
								}
								if (entity != null) {
									((SkyEntity) entity).setBinaryEntities(binaryEntList);
								}

								LOGGER.debug("Requesting Post Batching handler...");
								PostBachingHandler handler = new PostBachingHandler();
								// Runs after media were stripped, so the handler sees only
								// non-media entities. It runs even when no entity was found.
								handler.handle(respHeaders, context.getBatchContext(), entityList);
							}
							long respCallBack = System.currentTimeMillis();
							LOGGER.info(
									"Request No : {}\t Just before invoking the success call back {} \t total Time at Adapter ={}",
									context.get("ADAPTER_REQUEST_ID"), respCallBack, (respCallBack - reqReceivedTime));
							responseHandler.onSuccess(entity, context);
						} catch (DataAdapterException e) {
							responseHandler.onError(e, context);
							try {
								LOGGER.error("Error While UnMarshalling the Response Error Message", e);
								LOGGER.error(response.getResponseBody());
							} catch (IOException e1) {
								LOGGER.error(e1, e1);
							}
						}
					}

					@Override
					public void onError(DataAdapterException exception, Context context) {
						LOGGER.error("Request No : {} Client invoked onError()", context.get("ADAPTER_REQUEST_ID"),
								exception);
						exception = parseDataAdapterException(exception, context);
						responseHandler.onError(exception, context);
					}
				});

	}

	/**
	 * Posts the whole list as one body with op mode A to the endpoint of the first entity, with no
	 * extra headers, and returns the whole unmarshalled list. Validation errors from
	 * validateBulkEntities are thrown, not passed to onError.
	 */
	@Override
	public void bulkCreate(EntityList entityList, Context context, AsyncHandler<EntityList> responseHandler)
			throws DataAdapterException {
		String endPt = validateBulkEntities(entityList, context);
		DynamicDataValidatorUtil.populateGUID(entityList);
		DynamicDataValidatorUtil.populateOpMode(entityList, "A");
		byte[] postBody = marshall(entityList, "A");
		// A null header map is passed here, unlike single creates, so no nested-XML header is
		// sent.
		asyncHttpClient.invoke(endPt, MethodsEnum.POST, context, postBody, null, new AsyncHandler<AsyncResponse>() {
			@Override
			public void onSuccess(AsyncResponse response, Context context) {
				try {
					LOGGER.debug("Recieved the response");
					EntityList entityList = unMarshall(response, context);
					responseHandler.onSuccess(entityList, context);
				} catch (DataAdapterException e) {
					responseHandler.onError(e, context);
					try {
						LOGGER.error("Error While UnMarshalling the Response Error Message", e);
						LOGGER.error(response.getResponseBody());
					} catch (IOException e1) {
						LOGGER.error(e1, e1);
					}
				}
			}

			@Override
			public void onError(DataAdapterException exception, Context context) {
				LOGGER.error("Client invoked onError()", exception);
				exception = parseDataAdapterException(exception, context);
				responseHandler.onError(exception, context);
			}
		});

	}

	/**
	 * Same as bulkCreate, but with op mode C and PUT.
	 */
	@Override
	public void bulkUpdate(EntityList entityList, Context context, AsyncHandler<EntityList> responseHandler)
			throws DataAdapterException {

		String endPt = validateBulkEntities(entityList, context);
		DynamicDataValidatorUtil.populateGUID(entityList);
		DynamicDataValidatorUtil.populateOpMode(entityList, "C");
		byte[] postBody = marshall(entityList, "C");
		asyncHttpClient.invoke(endPt, MethodsEnum.PUT, context, postBody, null, new AsyncHandler<AsyncResponse>() {
			@Override
			public void onSuccess(AsyncResponse response, Context context) {
				try {
					LOGGER.debug("Recieved the response");
					EntityList entityList = unMarshall(response, context);
					responseHandler.onSuccess(entityList, context);
				} catch (DataAdapterException e) {
					responseHandler.onError(e, context);
					try {
						LOGGER.error("Error While UnMarshalling the Response Error Message", e);
						LOGGER.error(response.getResponseBody());
					} catch (IOException e1) {
						LOGGER.error(e1, e1);
					}
				}
			}

			@Override
			public void onError(DataAdapterException exception, Context context) {
				LOGGER.error("Client invoked onError()", exception);
				exception = parseDataAdapterException(exception, context);
				responseHandler.onError(exception, context);
			}
		});
	}

	/**
	 * Always throws UnsupportedOperationException; the handler is never called.
	 */
	@Override
	public void bulkDelete(EntityList entity, Context context, AsyncHandler<EntityList> responseHandler)
			throws DataAdapterException {
		throw new UnsupportedOperationException("Not Supported Yet");
	}

	/**
	 * For each entity in the list, in order, appends the related entities under the relation named
	 * child; entities without that relation add nothing. Example: parents P1 with children [a, b]
	 * and P2 with [c] give results [a, b, c].
	 */
	private void getChild(String child, EntityList parentEntityList, List<Entity> results) {
		List<Entity> parentEntity = parentEntityList.getEntities();

		for (Entity entity : parentEntity) {
			EntityList entityList = entity.getRelatedEntities(child);
			if (entityList != null) {
				results.addAll(entityList.getEntities());
			}
		}

	}

	/**
	 * Returns the text before the first dot, so "Order.pk" gives "Order", "A.b.c" gives "A", and a
	 * string with no dot gives null.
	 */
	private String getParentName(String parentNameWithPk) {
		int parentIndex = parentNameWithPk.indexOf(".");
		String parent = null;
		if (parentIndex != -1) {
			parent = parentNameWithPk.substring(0, parentIndex);
		}
		return parent;
	}

	/**
	 * Walks the response tree one hierarchy level at a time. parentHierarchy holds "Name.pk" items,
	 * and only the part before the first dot is used as the relation name. When index passes the
	 * last level, the children named child are collected from every entity reached.
	 */
	private void searchForChild(String[] parentHierarchy, String child, EntityList parentEntityList, int index,
			List<Entity> results) {
		List<Entity> parentEntity = parentEntityList.getEntities();
		// Example: with sQuery "Root.k,Order.k,Item.k" and a start index of 1, level 1 follows the
		// Order relation, level 2 follows Item, and at index 3, the array length, the named
		// children of every Item entity reached are collected.
		if (index < parentHierarchy.length) {
			String parentNameWithPk = parentHierarchy[index];
			String parentName = getParentName(parentNameWithPk);
			for (Entity entity : parentEntity) {
				EntityList entityList = entity.getRelatedEntities(parentName);
				if (entityList != null) {
					searchForChild(parentHierarchy, child, entityList, index + 1, results);
				}
			}
		} else {
			getChild(child, parentEntityList, results);
		}

	}

	/**
	 * Reads a list by criteria; a null criteria becomes an empty Criteria.
	 * EndPointWithCriteriaBuilder builds the URL from the entity name, the metadata's sQuery and
	 * fMap, the endpoint, the criteria and the batch context. When sQuery has a non-blank first
	 * item, the reply tree is searched along that path and the list is replaced by this entity's
	 * matches. Media are then moved into BinaryFields on the first entity, and post-batching runs.
	 */
	@SuppressWarnings("unused")
	@Override
	public void read(final EntityMetadata metaData, Criteria criteria, Context context,
			final AsyncHandler<EntityList> responseHandler) throws DataAdapterException {

		final long reqReceivedTime = System.currentTimeMillis();
		LOGGER.info("Received Request No : {}\t @Time=  {}", context.get("ADAPTER_REQUEST_ID"), reqReceivedTime);
		String entityEndPoint = getEntityEndPoint(metaData, context);
		if (criteria == null) {
			criteria = new Criteria();
		}
		Map<String, List<String>> bufferBatchHeaderMap = new HeaderMapBuilder(context).buildHeaderMap();
		final SkyEntityMetaData skyEntityMetaData = (SkyEntityMetaData) metaData;
		List<String> nestedxml = new ArrayList<String>();
		nestedxml.add("true");
		// Overwrites any value HeaderMapBuilder set for this header, so criteria reads always ask
		// for nested XML.
		bufferBatchHeaderMap.put("KonySAP-Request-Nested-Xml", nestedxml);
		// Final because the callback reads it to choose between a flat result and a hierarchy
		// search.
		final String sQuery = skyEntityMetaData.getsQuery();
		String endPt = new EndPointWithCriteriaBuilder(metaData.getName(), sQuery, skyEntityMetaData.getfMap(),
				entityEndPoint, criteria, context.getBatchContext()).buildRequestEndPoint();
		final long requestInvokeTime = System.currentTimeMillis();
		LOGGER.info("Request No : {}\t Invoking Request @Time={}", context.get("ADAPTER_REQUEST_ID"), requestInvokeTime);
		asyncHttpClient.invoke(endPt, MethodsEnum.GET, context, null, bufferBatchHeaderMap,
				new AsyncHandler<AsyncResponse>() {
					@Override
					public void onSuccess(AsyncResponse response, Context context) {
						try {
							long respReceivedTime = System.currentTimeMillis();
							LOGGER.info(
									"Request No : {}\t Success Response Received @Time={}\t Time Taken By AsyncNing ",
									context.get("ADAPTER_REQUEST_ID"), respReceivedTime,
									(respReceivedTime - requestInvokeTime));
							Map<String, Collection<String>> respHeaders = response.getHeaders();
							LOGGER.info(
									"Request No : {}\t SAP Headers \t KonySAP-Response-Time-Gateway {}\tKonySAP-Response-Time-Sap\t {}",
									context.get("ADAPTER_REQUEST_ID"),
									respHeaders.get("KonySAP-Response-Time-Gateway"),
									respHeaders.get("KonySAP-Response-Time-Sap"));
							EntityList responseEntity = unMarshall(response, context);
							LOGGER.debug("Requesting Post Batching handler...");
							if (responseEntity != null) {
								if (sQuery != null && StringUtils.isNotBlank(sQuery)) {
									// Item 0 is never followed, because the search starts at index
									// 1: the top-level entities of the reply stand for the first
									// level. Example: with sQuery "A.x,B.y" and entity name C,
									// each top entity's B relation is followed, and the C children
									// under those are collected.
									String[] parentHierarchy = sQuery.split(",");
									// With a blank first item, as in ",B.y", the list is returned
									// as unmarshalled without a hierarchy search.
									if (StringUtils.isNotBlank(parentHierarchy[0])) {
										List<Entity> results = new ArrayList<>();
										searchForChild(parentHierarchy, skyEntityMetaData.getName(), responseEntity, 1,
												results);
										// The unmarshalled top level is replaced entirely. If
										// nothing matched along the path, the reply becomes an
										// empty list and onSuccess still receives it.
										responseEntity.setEntities(results);
									}
								}
								// Runs on the searched results, not the original top level, so
								// only media found among the matches are moved out.
								List<BinaryField> binaryEntList = prepareMediaList(responseEntity);
								if (responseEntity.getEntities().size() > 0) {
									((SkyEntity) responseEntity.getEntities().get(0)).setBinaryEntities(binaryEntList);
								}
								PostBachingHandler handler = new PostBachingHandler();
								handler.handle(respHeaders, context.getBatchContext(), responseEntity);
							}
							long respCallBack = System.currentTimeMillis();
							LOGGER.info(
									"Request No : {}\t Just before invoking the success call back {}\t total Time at Adapter ={}",
									context.get("ADAPTER_REQUEST_ID"), respCallBack, (respCallBack - reqReceivedTime));
							responseHandler.onSuccess(responseEntity, context);
						} catch (DataAdapterException e) {
							responseHandler.onError(e, context);
							try {
								LOGGER.error("Error While UnMarshalling the Response Error Message", e);
								LOGGER.error(response.getResponseBody());
							} catch (IOException e1) {
								LOGGER.error(e1, e1);
							}
						}
					}

					@Override
					public void onError(DataAdapterException exception, Context context) {
						LOGGER.error("Request No : {} Client invoked onError()", context.get("ADAPTER_REQUEST_ID"),
								exception);
						exception = parseDataAdapterException(exception, context);
						responseHandler.onError(exception, context);
					}
				});
	}

	/**
	 * GETs the ping URL with an empty header map and reads the server date from the reply with
	 * PingXPathUtil, honouring DEFAULT_RESPONSE_ENCODING from the callback context. Any exception
	 * during parsing, runtime ones included, is wrapped in a DataAdapterException for onError. A
	 * missing INSTANCE_URL throws synchronously.
	 */
	@Override
	public void getServerCurrentTime(final AsyncHandler<Date> responseHandler, Context context)
			throws DataAdapterException {

		String baseUrl = getInstanceURL(context);
		String pingUrl = EndPointUtil.getPingURL(baseUrl);
		Map<String, Object> headerMap = new HashMap<String, Object>();
		asyncHttpClient.invoke(pingUrl, MethodsEnum.GET, context, null, HeaderMapBuilder.getHeaderMap(headerMap),
				new AsyncHandler<AsyncResponse>() {
					@Override
					public void onSuccess(AsyncResponse response, Context ct) {
						PingXPathUtil util = new PingXPathUtil();
						try {
							LOGGER.debug("Recieved the response");
							String defEncoding = (String) ct.get("DEFAULT_RESPONSE_ENCODING");
							util.build(response, (defEncoding == null) ? null : defEncoding);
							Date dt = util.getDate();
							responseHandler.onSuccess(dt, ct);
						} catch (Exception e) {
							LOGGER.error(e);
							DataAdapterException ex = new DataAdapterException("Exceptionw while retrieving the data",
									e);
							responseHandler.onError(ex, ct);
						}
					}

					@Override
					public void onError(DataAdapterException exception, Context ct) {
						LOGGER.error(exception);
						exception = parseDataAdapterException(exception, context);
						responseHandler.onError(exception, ct);
					}
				});

	}

	/**
	 * GETs the ping URL with no headers. Any reply the client reports as success counts as
	 * success, and its body is never read.
	 */
	@Override
	public void ping(final AsyncHandler<DataAdapter> responseHandler, Context ctx) throws DataAdapterException {

		String baseUrl = getInstanceURL(ctx);
		String pingUrl = EndPointUtil.getPingURL(baseUrl);
		asyncHttpClient.invoke(pingUrl, MethodsEnum.GET, ctx, null, null, new AsyncHandler<AsyncResponse>() {
			@Override
			public void onSuccess(AsyncResponse response, Context context) {
				LOGGER.debug("Recieved the response");
				responseHandler.onSuccess(SkyDataAdapter.this, context);
			}

			@Override
			public void onError(DataAdapterException exception, Context context) {
				LOGGER.error("Client invoked onError()", exception);
				exception = parseDataAdapterException(exception, context);
				responseHandler.onError(exception, context);
			}
		});
	}

	/**
	 * Picks the library listing URL or the service listing URL under the instance URL, and throws
	 * if the context has no INSTANCE_URL.
	 */
	public String getExploreAllMetadataEndPoint(Context ctx, boolean exploreLibraries) throws DataAdapterException {

		String instURL = getInstanceURL(ctx);
		if (exploreLibraries) {
			return EndPointUtil.getExploreAllLibraryURL(instURL);
		} else {
			return EndPointUtil.getExploreAllServiceURL(instURL);
		}
	}

	/**
	 * Stores the HTTP status code in the context first, so handlers can read it from the context
	 * they receive even when parsing fails. A READ_MODE of "batch", in any letter case, turns on
	 * batch reading. The whole body is read as a String in the chosen encoding and then parsed.
	 */
	private EntityList unMarshall(AsyncResponse response, Context ctx) throws DataAdapterException {
		ctx.put("httpStatusCode", response.getStatusCode());
		SkyEntityXPathUnmarshallerUtil util = new SkyEntityXPathUnmarshallerUtil();
		try {
			Object readMode = ctx.get("READ_MODE");
			boolean batchReading = readMode != null && "batch".equalsIgnoreCase(readMode.toString());

			String encoding = getEncodingCharSet(response, ctx);
			String responseBodyStr = response.getResponseBody(encoding);
			return util.unMarshall(responseBodyStr, encoding, batchReading);
		} catch (IOException e) {
			throw new DataAdapterException("Exception while getting the Response Stream ", e);
		}
	}

	/**
	 * Like unMarshall, but it parses straight from the body stream, which try-with-resources
	 * closes, and it does not record the status code.
	 */
	public EntityList unMarshallStream(AsyncResponse response, Context ctx) throws DataAdapterException {
		SkyEntityXPathUnmarshallerUtil util = new SkyEntityXPathUnmarshallerUtil();
		try (InputStream respStream = response.getResponseBodyAsStream()) {
			Object readMode = ctx.get("READ_MODE");
			boolean batchReading = readMode != null && "batch".equalsIgnoreCase(readMode.toString());
			return util.unMarshall(respStream, getEncodingCharSet(response, ctx), batchReading);
		} catch (IOException e) {
			throw new DataAdapterException("Exception while getting the Response Stream ", e);
		}
	}

	/**
	 * The entity must be a SkyEntity and marshal must return a ByteArrayOutputStream, or a cast
	 * throws ClassCastException. The bytes are copied out before the stream is closed.
	 */
	private byte[] marshall(Entity entity, String mode) throws DataAdapterException {
		SkyEntityDocumentBuilderUtil util = new SkyEntityDocumentBuilderUtil();
		try (ByteArrayOutputStream oStream = (ByteArrayOutputStream) util.marshal((SkyEntity) entity, mode)) {
			return oStream.toByteArray();
		} catch (IOException e) {
			throw new DataAdapterException("Error while closing the stream while marshalling", e);
		}
	}

	/**
	 * List form of marshall, with the same cast on the stream returned by marshal; all entities go
	 * into one body.
	 */
	private byte[] marshall(EntityList entityList, String mode) throws DataAdapterException {
		SkyEntityDocumentBuilderUtil util = new SkyEntityDocumentBuilderUtil();
		try (ByteArrayOutputStream oStream = (ByteArrayOutputStream) util.marshal(entityList, mode)) {
			return oStream.toByteArray();
		} catch (IOException e) {
			throw new DataAdapterException("Error while closing the stream while marshalling", e);
		}

	}

	/**
	 * Builds an empty SkyEntity bound to the metadata; delete uses it for the media reply.
	 */
	@Override
	public Entity createEntity(EntityMetadata metaData) {
		SkyEntity entity = new SkyEntity();
		entity.setEntityName(metaData.getName());
		entity.setEntityMetaData(metaData);
		return entity;
	}

	/**
	 * Every URL builder in this adapter passes through here. A null context or a blank
	 * INSTANCE_URL throws, so those operations fail before any request is sent.
	 */
	public String getInstanceURL(Context ctx) throws DataAdapterException {
		if (ctx == null) {
			throw new DataAdapterException("Context Can not be null");
		}
		String instURL = (String) ctx.get("INSTANCE_URL");
		if (StringUtils.isBlank(instURL)) {
			throw new DataAdapterException("INSTANCE_URL not found in the Context");
		}
		return instURL;
	}

	/**
	 * An entity URL set in the metadata is used first; otherwise the URL is built from the service
	 * name and instance URL. The metadata must be SkyEntityMetaData, or the cast throws.
	 */
	protected String getEntityEndPoint(EntityMetadata metaData, Context ctx) throws DataAdapterException {
		SkyEntityMetaData skyMetaData = (SkyEntityMetaData) metaData;
		String entityEndPt = skyMetaData.getEntityURL();
		return (entityEndPt == null) ? getEndPointBasedOnServiceName(metaData, ctx) : entityEndPt;

	}

	/**
	 * Null metadata, other metadata types and a null or empty service name all throw
	 * DataAdapterException. A missing INSTANCE_URL also throws, from getInstanceURL.
	 */
	private String getEndPointBasedOnServiceName(EntityMetadata metaData, Context ctx) throws DataAdapterException {
		if (metaData != null && metaData instanceof SkyEntityMetaData) {
			String serviceName = ((SkyEntityMetaData) metaData).getServiceName();
			if (serviceName == null || (StringUtils.isEmpty(serviceName))) {
				throw new DataAdapterException("Service Name could not be retrived from the EntityMetaData");
			}
			String baseUrl = getInstanceURL(ctx);
			return EndPointUtil.getEntityURL(baseUrl, serviceName);
		} else {
			throw new DataAdapterException(
					"Inavalid MetaData....Service Name could not be retrived ");
		}

	}

	/**
	 * Metadata URL for the named entity under the instance URL; throws without INSTANCE_URL.
	 */
	public String getMetaDataEndPoint(String entName, Context ctx) throws DataAdapterException {
		String baseUrl = getInstanceURL(ctx);
		return EndPointUtil.getEntityMetadataURL(baseUrl, entName);
	}

	/**
	 * Permission URL for the named entity under the instance URL; throws without INSTANCE_URL.
	 */
	public String getPermissionsEndPoint(String entName, Context ctx) throws DataAdapterException {
		String baseUrl = getInstanceURL(ctx);
		return EndPointUtil.getPermissionURL(baseUrl, entName);
	}

	/**
	 * Rejects a null list, a null inner list and an empty list. It then resolves the endpoint from
	 * the first entity's metadata and requires each entity to be equal to the first by
	 * Entity.equals; the first mismatch throws. The endpoint is resolved before the loop, so
	 * endpoint errors surface first.
	 */
	private String validateBulkEntities(EntityList entityList, Context context) throws DataAdapterException {
		if (entityList == null) {
			throw new DataAdapterException("Empty Enity List");
		}
		List<Entity> entList = entityList.getEntities();
		if (entList == null || entList.size() == 0) {
			throw new DataAdapterException("Empty Enity List");
		}
		Entity firstEntity = entList.get(0);
		String entityEndPoint = getEntityEndPoint(firstEntity.getEntityMetaData(), context);
		for (Entity entity : entList) {
			if (!firstEntity.equals(entity)) {
				throw new DataAdapterException("Entity List contains dis-similar Root Entities");
			}
		}
		return entityEndPoint;
	}

	/**
	 * Access-Control-Expose-Headers lists the names of the headers to keep. Each entry is used as
	 * a header name as it stands, and that header's value is stored as a session token in the
	 * context. Example: entries X-A and X-B store tokens X-A and X-B with their reply values. A
	 * reply with no header map returns quietly, but a map without that header throws.
	 */
	private void updateSessionTokens(Context ctx, AsyncResponse response) throws DataAdapterException {
		Map<String, Collection<String>> headerMap = response.getHeaders();
		if (headerMap == null) {
			return;
		}
		Collection<String> sessionHeaders = headerMap.get("Access-Control-Expose-Headers");
		if (sessionHeaders == null || sessionHeaders.size() == 0) {
			throw new DataAdapterException(
					"Missing Header Access-Control-Expose-Headers\tCould not retrieve the session Token");
		}
		Iterator<String> headerIterator = sessionHeaders.iterator();
		while (headerIterator.hasNext()) {
			String aHeader = headerIterator.next();
			String aHeaderValue = response.getHeader(aHeader);
			ctx.putSessionToken(aHeader, aHeaderValue);
		}
	}

	/**
	 * Parses the body stream into a map of summary attributes and wraps it in a new
	 * SkyUserProfile. A blank DEFAULT_RESPONSE_ENCODING is passed to the parser as null.
	 */
	@SuppressWarnings("unchecked")
	private SkyUserProfile prepareUserInfo(AsyncResponse response, Context context) throws DataAdapterException {
		SkySummaryInformationXPathUtil util = new SkySummaryInformationXPathUtil();
		try (InputStream responseStream = response.getResponseBodyAsStream();) {
			String defEncoding = (String) context.get("DEFAULT_RESPONSE_ENCODING");
			Map<String, Object> summaryMap = (util.unMarshall(responseStream,
					StringUtils.isBlank(defEncoding) ? null : defEncoding));
			SkyUserProfile userInfo = new SkyUserProfile();
			userInfo.setAttributes(summaryMap);
			return userInfo;
		} catch (IOException e) {
			LOGGER.error("Exception while reading response as Stream", e);
			throw new DataAdapterException("Exception while reading response as Stream", e);
		}
	}

	/**
	 * Returns the same field as getAsyncHttpClient.
	 */
	public AsyncHttp getAsyncClient() {
		return asyncHttpClient;
	}

	/**
	 * Moves media entities out of the list in place. Each entity named media, in any letter case,
	 * becomes a BinaryField holding its fields plus name, and is then removed. Returns an empty
	 * list when nothing matches and null for a null input. A media entity without a name field
	 * throws NullPointerException at the toString call.
	 */
	public List<BinaryField> prepareMediaList(EntityList entList) {
		if (entList == null)
			return null;
		List<BinaryField> mediaList = new ArrayList<BinaryField>();
		List<Entity> entToDelete = new ArrayList<Entity>();

		for (Entity ent : entList.getEntities()) {
			if ("media".equalsIgnoreCase(ent.getEntityName())) {
				BinaryField binaryEnt = new BinaryField();
				binaryEnt.getAttributes().put(SkyConstants.BinaryAttributeEnum.name.getName(),
						ent.getFieldValue("name").toString());
				// If getFieldNames includes name, this loop replaces the string form put above
				// with the raw stored value.
				for (String fieldName : ent.getFieldNames()) {
					binaryEnt.getAttributes().put(fieldName, ent.getFieldValue(fieldName));
				}
				mediaList.add(binaryEnt);
				entToDelete.add(ent);
			}
		}
		// Matches are gathered first and removed after the loop, so the list is not changed while
		// it is being iterated.
		entList.getEntities().removeAll(entToDelete);
		return mediaList;
	}

	@Override
	public void invokeService(ServiceMetadata metadata, ServiceInput payload, Context context, Criteria criteria,
			AsyncHandler<ServiceOutput> responseHandler) {

		throw new UnsupportedAddressTypeException();
	}

	/**
	 * Builds one SkyBinaryAdapter linked to this adapter on first use and returns that same
	 * instance afterwards.
	 */
	public BinaryAdapter getBinaryAdapter() throws DataAdapterException {
		if (fileAdapter == null) {
			fileAdapter = new SkyBinaryAdapter(this);
		}
		return fileAdapter;
	}

	/**
	 * Tries to read the exception message as an XML error document through XPathUtil.build. A
	 * DataAdapterException thrown by build replaces the original and is returned. Any other
	 * exception is logged, and the original is returned; the original is also returned when build
	 * succeeds or the message is empty.
	 */
	private DataAdapterException parseDataAdapterException(DataAdapterException dataAdapterException, Context context) {
		if (StringUtils.isNotEmpty(dataAdapterException.getMessage())) {
			try {
				XPathUtil util = new XPathUtil();
				String defEncoding = (String) context.get("DEFAULT_RESPONSE_ENCODING");
				String encoding = StringUtils.isBlank(defEncoding) ? null : defEncoding;
				util.build(dataAdapterException.getMessage(), encoding);

			} catch (DataAdapterException dae) {
				return dae;
			} catch (Exception ex) {
				LOGGER.error("could not parse error message", ex);
			}
		}
		return dataAdapterException;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void register(DataAdapterEventObserver observer) {
		// The list is created on first registration. Duplicates are kept, so an observer
		// registered twice is notified twice.
		if (observers == null) {
			observers = new CopyOnWriteArrayList<DataAdapterEventObserver>();
		}
		observers.add(observer);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void notify(DataAdapterEvent event) {
		// Each observer's exception is logged and dropped so the rest of the observers still run;
		// with no registration nothing happens.
		if (observers != null) {
			for (DataAdapterEventObserver observer : observers) {
				try {
					observer.onEvent(event);
				} catch (Exception e) {
					LOGGER.error("Exception thrown by observer in notify", e);
				}
			}
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Map<AdapterPropertyType, Object> getAdapterProperties()
			throws DataAdapterException {
		// Returns a new map on each call, with the name and the display name set to the same fixed
		// string.
		Map<AdapterPropertyType, Object> skyAdapterProperties = new HashMap<AdapterPropertyType, Object>();

		skyAdapterProperties.put(AdapterPropertyType.name, "Kony SAP Gateway");
		skyAdapterProperties.put(AdapterPropertyType.displayName, "Kony SAP Gateway");
		return skyAdapterProperties;
	}

	/**
	 * Reports every CriteriaParamType value as supported. The LinkedHashSet keeps them in enum
	 * declaration order and returns a new set each time.
	 */
	public Set<Adapter.CriteriaParamType> getSupportedCriteriaParams() {
		return new LinkedHashSet<Adapter.CriteriaParamType>(Arrays.asList(Adapter.CriteriaParamType.values()));
	}
	
	/**
	 * Buffer-based batching is reported. The batch context from the Context is what GetKeyBuilder,
	 * EndPointWithCriteriaBuilder and the post-batching handler receive.
	 */
	public BatchContext.BATCHTYPE getPreferredBatchingType() {
		return BatchContext.BATCHTYPE.BUFFER_BASED;
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public void unregister(DataAdapterEventObserver observer) {
		// Removing an observer that was never added, or calling this before any register, does
		// nothing.
		if (observers != null) {
			observers.remove(observer);
		}
	}

	// use this method through out the class to determine encoding unless there is any other specific requirement
	public String getEncodingCharSet(AsyncResponse response, Context ctx) {
		// Example: with no context value and a reply without a charset, the result is UTF-8. Only
		// null falls through to the next source, so any non-null context value is used as it is.
		String charEncoding = (String) ctx.get("DEFAULT_RESPONSE_ENCODING");
		if (charEncoding == null) {
			// Fetch encoding from response
			charEncoding = response.getCharSet();
		}
		if (charEncoding == null) {
			// Still null? Set it to UTF-8
			charEncoding = "UTF-8";
		}
		return charEncoding;
	}
}
