/*
 * execute uses the request's own client, or else a shared default created lazily. It reads the
 * whole body as UTF-8 and throws RestException for any status outside 200 to 299; otherwise it
 * hands the body to the subclass's parse. The request and response are released in finally,
 * whether parsing succeeds or throws.
 */
package com.evvera.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Runs an HTTP request and turns its body into a result; a status other than 2xx is a RestException.
 */
public class HttpCalls {
    /**
     * Created on first use under the class lock, then reused by every request that has no client
     * of its own.
     */
    private static HttpClient defaultClient;

    public static abstract class Request<T> {
        final HttpClient httpClient;
        final HttpUriRequest request;

        public Request(HttpUriRequest request) {
            this(null, request);
        }

        // a null client stands for the default one
        public Request(HttpClient httpClient, HttpUriRequest request) {
            this.httpClient = httpClient;
            this.request = request;
        }

        protected abstract T parse(String body) throws IOException;
    }

    public static class RestException extends IOException {
        private final int statusCode;

        public RestException(int statusCode, String message) {
            // With status 404 and message m, the text reads "HTTP 404: m".
            super(String.format("HTTP %d: %s", statusCode, message));
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    private static synchronized HttpClient getDefaultClient() {
        if (defaultClient == null) {
            defaultClient = HttpUtils.createClient(null);
        }
        return defaultClient;
    }

    public static <T> T execute(Request<T> request) throws IOException {
        HttpClient client = request.httpClient != null ? request.httpClient : getDefaultClient();
        HttpResponse response = null;
        try {
            response = client.execute(request.request);
            HttpEntity entity = response.getEntity();
            // A response without an entity counts as an empty body, so parse sees "" rather than
            // null.
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            int code = response.getStatusLine().getStatusCode();
            // For example, 204 goes on to parse, while 304 and 404 both raise RestException
            // carrying the code.
            if (code < 200 || code >= 300) {
                throw new RestException(code, request.request.getURI() + ": " + response.getStatusLine().getReasonPhrase());
            }
            return request.parse(body);
        } finally {
            // response is still null when client.execute throws, so releaseRequest then receives a
            // null response.
            HttpUtils.releaseRequest(request.request, response);
        }
    }
}
