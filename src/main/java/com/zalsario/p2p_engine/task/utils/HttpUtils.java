/*
 * Wraps OkHttp for GET and JSON POST requests. Each builds a Request, runs it on the calling
 * thread and returns the Response with no status check. A 404 therefore comes back as a response;
 * only network failures throw IOException.
 */
package com.zalsario.p2p_engine.task.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Synchronous calls on one shared client; the caller reads and closes the response.
 */
public class HttpUtils {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public static Response get(String url) throws IOException {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    public static Response post(String url, String json) throws IOException {
        // The two-argument form sends no extra headers.
        return post(url, json, Collections.emptyMap());
    }

    public static Response post(String url, String json, Map<String, String> headers) throws IOException {
        // The JSON string is encoded as UTF-8, the charset named in JSON.
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // addHeader appends, so a header name given twice is sent twice rather than replaced.
            builder.addHeader(header.getKey(), header.getValue());
        }
        return client.newCall(builder.build()).execute();
    }
}
