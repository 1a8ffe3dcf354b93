// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.metadata;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;

import java.util.List;

public interface MetadataExplorer {

    void explore(Context ctx, Criteria criteria, AsyncHandler<List<Metadata>> responseHandler)
            throws DataAdapterException;

    void explore(Context ctx, Criteria criteria, Metadata node, AsyncHandler<List<Metadata>> responseHandler)
            throws DataAdapterException;

    void fetchDetails(Context ctx, Metadata node, AsyncHandler<Metadata> responseHandler) throws DataAdapterException;

    void exploreEntities(Context ctx, Criteria criteria, AsyncHandler<List<EntityMetadata>> responseHandler)
            throws DataAdapterException;

    ConnectionInputMetadata getConnectionInputMetadata();

    ConnectionInputMetadata getLoginInputMetadata();

    MetadataFormatter getMetadataFormatter();
}
