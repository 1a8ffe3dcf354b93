// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.handler;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;

public interface AsyncHandler<T> {

    void onSuccess(T response, Context context);

    void onError(DataAdapterException exception, Context context);
}
