/*
 * Replacement for Cling's Jetty-7 stream client: jUPnP's own stream client needs Jetty 9, which cannot share the
 * classpath with the project's Jetty 7.6. This one sends the UPnP stack's HTTP requests (GET, POST, SUBSCRIBE,
 * UNSUBSCRIBE, NOTIFY) with java.net.http.HttpClient over HTTP/1.1.
 */
package org.jupnp.transport.impl.jetty7;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.AbstractStreamClient;

public class JdkStreamClient extends AbstractStreamClient<StreamClientConfigurationImpl, HttpRequest> {

    private static final Logger log = Logger.getLogger(JdkStreamClient.class.getName());

    // headers the HttpClient writes itself and refuses from callers
    private static final Set<String> CLIENT_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private final StreamClientConfigurationImpl configuration;
    private final HttpClient httpClient;
    private final Map<HttpRequest, CompletableFuture<HttpResponse<byte[]>>> running =
            Collections.synchronizedMap(new IdentityHashMap<>());

    public JdkStreamClient(StreamClientConfigurationImpl configuration) {
        this.configuration = configuration;
        httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(configuration.getTimeoutSeconds()))
                .build();
    }

    @Override
    public StreamClientConfigurationImpl getConfiguration() {
        return configuration;
    }

    @Override
    protected HttpRequest createRequest(StreamRequestMessage requestMessage) {
        UpnpRequest operation = requestMessage.getOperation();
        HttpRequest.Builder builder = HttpRequest.newBuilder(operation.getURI())
                .timeout(Duration.ofSeconds(configuration.getTimeoutSeconds()))
                .method(operation.getHttpMethodName(), createBody(requestMessage));
        for (Map.Entry<String, List<String>> header : requestMessage.getHeaders().entrySet()) {
            if (CLIENT_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) continue;
            for (String value : header.getValue()) builder.header(header.getKey(), value);
        }
        if (!requestMessage.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT)) {
            builder.header("User-Agent", configuration.getUserAgentValue(
                    requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
        }
        return builder.build();
    }

    private static HttpRequest.BodyPublisher createBody(StreamRequestMessage requestMessage) {
        if (!requestMessage.hasBody()) return HttpRequest.BodyPublishers.noBody();
        if (requestMessage.getBodyType() == UpnpMessage.BodyType.STRING) {
            return HttpRequest.BodyPublishers.ofString(requestMessage.getBodyString(), requestMessage.getContentTypeCharset());
        }
        return HttpRequest.BodyPublishers.ofByteArray(requestMessage.getBodyBytes());
    }

    @Override
    protected Callable<StreamResponseMessage> createCallable(StreamRequestMessage requestMessage, HttpRequest request) {
        return () -> {
            CompletableFuture<HttpResponse<byte[]>> future = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray());
            running.put(request, future);
            try {
                return createResponse(future.get());
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception cause ? cause : e;
            } finally {
                running.remove(request);
            }
        };
    }

    private static StreamResponseMessage createResponse(HttpResponse<byte[]> response) {
        UpnpResponse.Status status = UpnpResponse.Status.getByStatusCode(response.statusCode());
        StreamResponseMessage responseMessage = new StreamResponseMessage(
                new UpnpResponse(response.statusCode(), status != null ? status.getStatusMsg() : ""));
        responseMessage.setHeaders(new UpnpHeaders(response.headers().map()));
        byte[] body = response.body();
        if (body.length > 0) {
            if (responseMessage.isContentTypeMissingOrText()) responseMessage.setBodyCharacters(body);
            else responseMessage.setBody(UpnpMessage.BodyType.BYTES, body);
        }
        return responseMessage;
    }

    @Override
    protected void abort(HttpRequest request) {
        CompletableFuture<HttpResponse<byte[]>> future = running.remove(request);
        if (future != null) future.cancel(true);
    }

    @Override
    protected boolean logExecutionException(Throwable t) {
        if (!(t instanceof IOException)) return false;
        // unreachable device, refused or closed connection, timeout
        log.info("UPnP HTTP request failed: " + t);
        return true;
    }

    @Override
    public void stop() {
        // the HttpClient of Java 17 cannot be closed: abort what is still running
        synchronized (running) {
            running.values().forEach(future -> future.cancel(true));
            running.clear();
        }
    }
}
