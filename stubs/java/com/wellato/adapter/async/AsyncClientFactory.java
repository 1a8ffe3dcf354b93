// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.async;

import com.wellato.adapter.DataAdapter;

public final class AsyncClientFactory {

    /** A new HTTP client for the adapter. */
    public static AsyncHttp getAsyncClient(DataAdapter adapter) {
        return new AsyncHttp();
    }

    private AsyncClientFactory() {
    }
}
