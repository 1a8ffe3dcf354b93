// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.async;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.ws.MethodTypes;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends requests asynchronously over the JDK's HTTP client and answers through a handler. */
public class AsyncHttp {

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "async-http");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpClient client = HttpClient.newBuilder().executor(executor).build();

    /**
     * Sends the request with the given headers and every session token of the context. A 2xx answer
     * goes to onSuccess, any other to onError with the answer body as message, a failure to send to
     * onError with its cause.
     */
    public void invoke(String url, MethodTypes method, Context ctx, byte[] body, Map<String, List<String>> headers,
            AsyncHandler<AsyncResponse> handler) throws DataAdapterException {
        HttpRequest.Builder request;
        try {
            request = HttpRequest.newBuilder(URI.create(url));
        } catch (IllegalArgumentException e) {
            throw new DataAdapterException("Invalid URL " + url, e);
        }
        if (headers != null) {
            headers.forEach((name, values) -> values.forEach(value -> request.header(name, value)));
        }
        ctx.getSessionTokens().forEach(request::header);
        request.method(method.toString(), body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(body));
        client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()).whenComplete((response, error) -> {
            if (error != null) {
                handler.onError(new DataAdapterException(String.valueOf(error.getMessage()), error), ctx);
            } else if (response.statusCode() / 100 == 2) {
                handler.onSuccess(new AsyncResponse(response), ctx);
            } else {
                handler.onError(new DataAdapterException(new String(response.body(), StandardCharsets.UTF_8)), ctx);
            }
        });
    }

    /** Releases the client's threads; no request may follow. */
    public void destroy() {
        executor.shutdownNow();
    }
}
