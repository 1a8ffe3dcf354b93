// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Policy;

import java.util.List;

public interface BinaryAdapter {

    void create(BinaryField binaryField, Context context, List<Policy> policy, AsyncHandler<BinaryField> responseHandler)
            throws DataAdapterException;

    void update(BinaryField binaryField, Context context, List<Policy> policy, AsyncHandler<BinaryField> responseHandler)
            throws DataAdapterException;

    void delete(BinaryField binaryField, Context context, AsyncHandler<BinaryField> responseHandler)
            throws DataAdapterException;

    void read(BinaryField binaryField, Context context, AsyncHandler<BinaryField> responseHandler)
            throws DataAdapterException;
}
