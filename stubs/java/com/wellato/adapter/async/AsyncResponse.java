// Stand-in for the host platform's adapter SDK, which cannot be had here.
package com.wellato.adapter.async;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/** One HTTP answer: status, headers (names in any case) and body. */
public class AsyncResponse {

    private final int statusCode;
    private final Map<String, Collection<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final byte[] body;

    public AsyncResponse(HttpResponse<byte[]> response) {
        statusCode = response.statusCode();
        response.headers().map().forEach((name, values) -> headers.put(name, new ArrayList<>(values)));
        body = response.body();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, Collection<String>> getHeaders() {
        return headers;
    }

    /** The first value of the header, or null. */
    public String getHeader(String name) {
        Collection<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    public String getResponseBody() throws IOException {
        String charSet = getCharSet();
        return getResponseBody(charSet == null ? StandardCharsets.UTF_8.name() : charSet);
    }

    public String getResponseBody(String charSet) throws IOException {
        return new String(body, Charset.forName(charSet));
    }

    public InputStream getResponseBodyAsStream() throws IOException {
        return new ByteArrayInputStream(body);
    }

    /** The charset that Content-Type names, or null. */
    public String getCharSet() {
        String contentType = getHeader("Content-Type");
        int index = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        return index < 0 ? null : contentType.substring(index + 8).split(";")[0].trim();
    }
}
