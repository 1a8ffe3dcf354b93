// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter;

import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.adapter.model.UserProfile;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceOutput;

import java.util.Date;
import java.util.Map;

public interface DataAdapter {

    void initialize(ConnectionProperties properties, Context ctx, AsyncHandler<DataAdapter> responseHandler);

    void testConnection(AsyncHandler<DataAdapter> responseHandler, Context ctx) throws DataAdapterException;

    void destroy(Context ctx, AsyncHandler<DataAdapter> responseHandler);

    void login(String username, String password, Context ctx, AsyncHandler<UserProfile> responseHandler)
            throws DataAdapterException;

    void login(Map<String, Object> authParamsMap, Context ctx, AsyncHandler<UserProfile> responseHandler)
            throws DataAdapterException;

    void logout(Context context, AsyncHandler<DataAdapter> responseHandler);

    void beginTransaction(Context context, AsyncHandler<DataAdapter> responseHandler);

    void commitTransaction(Context context, AsyncHandler<DataAdapter> responseHandler);

    void rollbackTransaction(Context context, AsyncHandler<DataAdapter> responseHandler);

    MetadataExplorer getMetaDataExplorer();

    void create(Entity entity, Context context, AsyncHandler<Entity> responseHandler) throws DataAdapterException;

    void update(Entity entity, Context context, AsyncHandler<Entity> responseHandler) throws DataAdapterException;

    void partialUpdate(Entity entity, Context context, AsyncHandler<Entity> responseHandler)
            throws DataAdapterException;

    void delete(EntityMetadata entityMetaData, Key key, Context context, AsyncHandler<Entity> responseHandler)
            throws DataAdapterException;

    void read(EntityMetadata metaData, Key key, Context context, AsyncHandler<Entity> responseHandler)
            throws DataAdapterException;

    void read(EntityMetadata metaData, Criteria criteria, Context context, AsyncHandler<EntityList> responseHandler)
            throws DataAdapterException;

    void bulkCreate(EntityList entityList, Context context, AsyncHandler<EntityList> responseHandler)
            throws DataAdapterException;

    void bulkUpdate(EntityList entityList, Context context, AsyncHandler<EntityList> responseHandler)
            throws DataAdapterException;

    void bulkDelete(EntityList entity, Context context, AsyncHandler<EntityList> responseHandler)
            throws DataAdapterException;

    void getServerCurrentTime(AsyncHandler<Date> responseHandler, Context context) throws DataAdapterException;

    void ping(AsyncHandler<DataAdapter> responseHandler, Context ctx) throws DataAdapterException;

    Entity createEntity(EntityMetadata metaData);

    void invokeService(ServiceMetadata metadata, ServiceInput payload, Context context, Criteria criteria,
            AsyncHandler<ServiceOutput> responseHandler);

    Map<AdapterPropertyType, Object> getAdapterProperties() throws DataAdapterException;
}
