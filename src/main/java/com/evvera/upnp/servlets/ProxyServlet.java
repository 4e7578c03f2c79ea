/*
 * Forwards each incoming HTTP request to an upstream URL chosen by a subclass, then streams the
 * answer back through a suspended continuation. service strips the context path, builds an
 * HttpExchange, copies the client's end-to-end headers and adds Via and X-Forwarded-* headers. It
 * then sends the exchange on the one HttpClient made in init. The exchange callbacks write status,
 * headers and body to the suspended response and complete the continuation on success or failure.
 * A per-exchange sleep lock is taken before sending and is released once, by whichever end path
 * runs first.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.SystemSleepManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Asynchronous HTTP proxy servlet in the manner of Jetty 7's ProxyServlet: the request is sent upstream with a Jetty
 * HttpClient while the servlet request waits suspended, and the upstream status, headers and content are copied to
 * the response as they arrive.
 *
 * Subclasses choose the upstream URL (proxyHttpURI), may adjust the upstream request (customizeExchange) and the
 * handling of the response (createHttpExchange, usually a LogDefaultHttpExchange subclass). While a proxied request
 * runs the system is kept awake, for the requests shouldHandleSystemSleep accepts.
 *
 * Init parameter "timeout": ms an upstream exchange and its connection may last idle (default: Jetty's).
 */
public abstract class ProxyServlet implements Servlet {
    private static final Logger log = Logger.getLogger(ProxyServlet.class.getName());

    /** lower-case names of the headers not copied between client and upstream, either way */
    protected final HashSet<String> _DontProxyHeaders = new HashSet<>();

    /** context path of the whole web application, taken off the request URI given to proxyHttpURI */
    protected final String _webContextPath;
    /**
     * May be null; then no request keeps the system awake, since shouldHandleSystemSleep and
     * startPreventSleeping both check it.
     */
    protected final SystemSleepManager _systemSleepManager;

    /**
     * _client is created in init and shared by every request. It stays null if init never
     * succeeded, which is why destroy checks it.
     */
    protected ServletConfig _config;
    protected ServletContext _context;
    protected HttpClient _client;

    public ProxyServlet(String webContextPath, SystemSleepManager systemSleepManager) {
        // the root context "/" takes nothing off: the URI keeps its leading slash
        _webContextPath = webContextPath == null || "/".equals(webContextPath) ? "" : webContextPath;
        _systemSleepManager = systemSleepManager;

        // hop-by-hop headers
        _DontProxyHeaders.add("proxy-connection");
        _DontProxyHeaders.add("connection");
        _DontProxyHeaders.add("keep-alive");
        _DontProxyHeaders.add("transfer-encoding");
        _DontProxyHeaders.add("te");
        _DontProxyHeaders.add("trailer");
        _DontProxyHeaders.add("proxy-authorization");
        _DontProxyHeaders.add("proxy-authenticate");
        _DontProxyHeaders.add("upgrade");
    }

    /**
     * This name is used for the client thread pool, the Via header, getServletInfo and every log
     * line.
     */
    protected abstract String getServletName();

    /**
     * @param uri the request URI without the web context path, with the query string if any
     * @return the upstream URL
     * @throws MalformedURLException when the request names no valid upstream URL (answered with 400)
     */
    protected abstract HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String serverName, int serverPort, String uri) throws MalformedURLException;

    /**
     * A failure while creating the client becomes a ServletException, so the container does not
     * put the servlet into service.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        _config = config;
        _context = config.getServletContext();

        try {
            _client = createHttpClient(config);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    protected HttpClient createHttpClient(ServletConfig config) throws Exception {
        HttpClient client = new HttpClient();
        // The select-channel connector is Jetty's non-blocking connector.
        client.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);

        QueuedThreadPool threadPool = new QueuedThreadPool();
        // The pool's threads carry the servlet's name.
        threadPool.setName(getServletName());
        client.setThreadPool(threadPool);

        String timeout = config.getInitParameter("timeout");
        if (timeout != null) {
            // One value sets both the exchange timeout and the connection idle timeout. A value
            // that is not a number fails init through NumberFormatException.
            client.setTimeout(Long.parseLong(timeout));
            client.setIdleTimeout(Long.parseLong(timeout));
        }

        // The client is started here, so it is ready before the first service call; destroy stops
        // it.
        client.start();
        return client;
    }

    @Override
    public void destroy() {
        if (_client != null) {
            try {
                _client.stop();
            } catch (Exception e) {
                // A failed stop is only logged, so destroy still returns normally.
                log.warning(getServletName() + ": failed to stop http client: " + e);
            }
        }
    }

    @Override
    public ServletConfig getServletConfig() {
        return _config;
    }

    @Override
    public String getServletInfo() {
        return getServletName();
    }

    /**
     * Whether the system is kept awake while this request is proxied.
     */
    protected boolean shouldHandleSystemSleep(ServletRequest request) {
        // By default every request keeps the system awake whenever a sleep manager was given;
        // subclasses can narrow this per request.
        return _systemSleepManager != null;
    }

    /**
     * Last changes to the upstream request before it is sent.
     */
    protected void customizeExchange(HttpExchange exchange, HttpServletRequest request) {
    }

    /**
     * The sleep handling in service applies only when the returned exchange is a
     * LogDefaultHttpExchange.
     */
    protected HttpExchange createHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        return new LogDefaultHttpExchange(request, response, continuation);
    }

    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Jetty dispatches the same request again after a continuation timeout, and the
        // continuation tells a first call from a later one.
        final Continuation continuation = ContinuationSupport.getContinuation(request);

        if (!continuation.isInitial()) {
            // dispatched again: the wait for the upstream response timed out
            if (!response.isCommitted()) {
                // Once the status has gone out it can no longer change, so the 504 is sent only on
                // an uncommitted response.
                response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
            }
            return;
        }

        String uri = request.getRequestURI();
        // For example, with context "/app" the URI "/app/x/y" becomes "/x/y". For the root context
        // the prefix is empty and the URI is unchanged.
        if (uri.startsWith(_webContextPath)) {
            uri = uri.substring(_webContextPath.length());
        }
        if (request.getQueryString() != null) {
            // The raw query string is appended as is; for example, "/x" with query "a=1" gives
            // "/x?a=1".
            uri += "?" + request.getQueryString();
        }

        HttpURI url;
        try {
            url = proxyHttpURI(request, request.getScheme(), request.getServerName(), request.getServerPort(), uri);
        } catch (MalformedURLException e) {
            // A bad URL is answered at once, before any suspend or sleep lock, so there is nothing
            // to undo.
            JettyUtils.sendBadRequest(response, String.format("%s: bad proxy request: %s: %s", getServletName(), uri, e.getMessage()));
            return;
        }

        final HttpExchange exchange = createHttpExchange(request, response, continuation);
        exchange.setMethod(request.getMethod());
        exchange.setURL(url.toString());
        // The upstream request keeps the client's protocol version.
        exchange.setVersion(request.getProtocol());

        // a Connection header lists more hop-by-hop headers
        HashSet<String> connectionHeaders = new HashSet<>();
        // For example, "Connection: close, X-Foo" adds "close" and "x-foo", so an incoming X-Foo
        // header is dropped as well.
        String connectionHeader = request.getHeader("Connection");
        if (connectionHeader != null) {
            for (String name : connectionHeader.split(",")) {
                connectionHeaders.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }

        // hasContent decides whether the request body is forwarded at all.
        boolean hasContent = false;
        Enumeration<?> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String name = (String) headerNames.nextElement();
            String lowerName = name.toLowerCase(Locale.ROOT);

            // This test comes before the skip below because a chunked body must still count as
            // content, even though the Transfer-Encoding header itself is not copied.
            if ("transfer-encoding".equals(lowerName) && request.getHeader(name).contains("chunk")) {
                hasContent = true;
            }

            // the Host header is the upstream's, which the exchange sets from the URL
            if (_DontProxyHeaders.contains(lowerName) || connectionHeaders.contains(lowerName) || "host".equals(lowerName)) {
                continue;
            }

            // Content-Type marks content, while Content-Length sets hasContent from the parsed
            // length: 0 makes it false and 12 makes it true.
            if ("content-type".equals(lowerName)) {
                hasContent = true;
            } else if ("content-length".equals(lowerName)) {
                hasContent = request.getContentLength() > 0;
            }

            // Every value of a repeated header is copied, not only the first; null values are
            // skipped.
            Enumeration<?> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                Object value = values.nextElement();
                if (value != null) {
                    exchange.addRequestHeader(name, value.toString());
                }
            }
        }

        // setRequestHeader replaces any Via copied from the client, while the X-Forwarded-*
        // headers are added next to any the client already sent.
        exchange.setRequestHeader("Via", "1.1 (" + getServletName() + ")");
        exchange.addRequestHeader("X-Forwarded-For", request.getRemoteAddr());
        exchange.addRequestHeader("X-Forwarded-Proto", request.getScheme());
        if (request.getHeader("Host") != null) {
            exchange.addRequestHeader("X-Forwarded-Host", request.getHeader("Host"));
        }
        exchange.addRequestHeader("X-Forwarded-Server", request.getLocalAddr());

        if (hasContent) {
            // The body is streamed from the client's input stream rather than buffered first.
            InputStream in = request.getInputStream();
            exchange.setRequestContentSource(in);
        }

        // Subclass changes run after all standard headers, so they can override any of them.
        customizeExchange(exchange, request);

        // The continuation waits one second longer than the larger of the client and exchange
        // timeouts, so the exchange's own expiry can answer first; 0 means no timeout. For
        // example, 30000 ms gives 31000.
        long timeout = Math.max(_client.getTimeout(), exchange.getTimeout());
        continuation.setTimeout(timeout > 0 ? timeout + 1000 : 0);

        // The lock is taken before sending, so a fast upstream answer cannot run the release
        // before the acquire and leave the lock held.
        if (exchange instanceof LogDefaultHttpExchange && shouldHandleSystemSleep(request)) {
            ((LogDefaultHttpExchange) exchange).startPreventSleeping();
        }

        // The request is suspended before the send, so callbacks that run at once find a suspended
        // request to write to and complete.
        continuation.suspend(response);
        try {
            _client.send(exchange);
        } catch (IOException | RuntimeException e) {
            // On a send failure this path itself releases the lock, sets 500 if the response is
            // still uncommitted, and completes the suspended request.
            log.warning(String.format("%s: cannot send proxy request to %s: %s", getServletName(), url, e));
            if (exchange instanceof LogDefaultHttpExchange) {
                ((LogDefaultHttpExchange) exchange).stopPreventSleeping();
            }
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            continuation.complete();
        }
    }

    /**
     * Copies the upstream response to the client response, and logs the exchange.
     */
    public class LogDefaultHttpExchange extends HttpExchange {
        protected final HttpServletRequest request;
        protected final HttpServletResponse response;
        protected final Continuation continuation;

        /** upstream status code, 0 until known */
        protected int _responseStatus;
        /** upstream Content-Length, null if it sent none */
        protected Long _contentLength;
        /**
         * Counts body bytes copied so far; it is used in the completion and failure log lines.
         */
        protected long _totalBytesRead;

        /**
         * This flag makes start and stop idempotent, so the several end paths release the manager
         * at most once per acquire.
         */
        private boolean _preventingSleep;
        /**
         * Fetched on the first content chunk, after status and headers were set, and reused for
         * later chunks.
         */
        private OutputStream _out;

        public LogDefaultHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            this.request = request;
            this.response = response;
            this.continuation = continuation;

            // the client going away also ends the proxied request
            continuation.addContinuationListener(new ContinuationListener() {
                @Override
                public void onComplete(Continuation continuation) {
                    stopPreventSleeping();
                }

                @Override
                public void onTimeout(Continuation continuation) {
                    stopPreventSleeping();
                }
            });
        }

        /**
         * Synchronized with stopPreventSleeping, so an acquire and a release on different threads
         * cannot interleave on the flag.
         */
        synchronized void startPreventSleeping() {
            if (!_preventingSleep && _systemSleepManager != null) {
                _systemSleepManager.acquire();
                _preventingSleep = true;
            }
        }

        public synchronized void stopPreventSleeping() {
            if (_preventingSleep) {
                _preventingSleep = false;
                // The flag is cleared before release, so a second caller sees it off even if
                // release throws.
                _systemSleepManager.release();
            }
        }

        protected void logInfo(String msg) {
            // Each log line names the servlet and the upstream URI of this exchange.
            log.info(String.format("%s: %s: %s", getServletName(), getURI(), msg));
        }

        protected void logWarning(String msg) {
            log.warning(String.format("%s: %s: %s", getServletName(), getURI(), msg));
        }

        /**
         * Ends the suspended client request; a no-op when it has already ended.
         */
        protected void completeContinuation() {
            try {
                continuation.complete();
            } catch (IllegalStateException e) {
                // already completed or not suspended
            }
        }

        @Override
        protected void onRequestCommitted() throws IOException {
            logInfo(String.format("%s request sent", getMethod()));
        }

        @Override
        protected void onResponseStatus(Buffer version, int status, Buffer reason) throws IOException {
            // The status is saved and applied to the client response as soon as it arrives, before
            // any header or body.
            _responseStatus = status;
            logInfo(String.format(Locale.ROOT, "response status: %d %s", status, reason == null ? "" : reason));

            // The upstream reason phrase is kept when it is non-empty; otherwise only the code is
            // set.
            if (reason != null && reason.length() > 0) {
                response.setStatus(status, reason.toString());
            } else {
                response.setStatus(status);
            }
        }

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) throws IOException {
            String nameString = name.toString();

            // The value is recorded in _contentLength and the header is still copied to the client
            // below. A bad value is logged and leaves _contentLength null.
            if (HttpHeaders.CONTENT_LENGTH_BUFFER.equalsIgnoreCase(name)) {
                try {
                    _contentLength = Long.parseLong(value.toString().trim());
                } catch (NumberFormatException e) {
                    logWarning("bad Content-Length: " + value);
                }
            }

            // The same lower-case list filters response headers; for example, a Transfer-Encoding
            // or Keep-Alive header from upstream is not copied.
            if (!_DontProxyHeaders.contains(nameString.toLowerCase(Locale.ROOT))) {
                response.addHeader(nameString, value.toString());
            }
        }

        @Override
        protected void onResponseHeaderComplete() throws IOException {
        }

        @Override
        protected void onResponseContent(Buffer content) throws IOException {
            // The count is updated before the write, so it includes a chunk whose write then
            // fails.
            _totalBytesRead += content.length();

            if (_out == null) {
                _out = response.getOutputStream();
            }
            try {
                content.writeTo(_out);
            } catch (IOException e) {
                // A failed write to the client releases the lock at once and rethrows, so the
                // exchange fails.
                stopPreventSleeping();
                throw e;
            }
        }

        @Override
        protected void onResponseComplete() {
            logInfo(String.format(Locale.ROOT, "response complete: %d bytes", _totalBytesRead));
            stopPreventSleeping();
            // The lock is released before completing, so it does not outlive the client request.
            completeContinuation();
        }

        @Override
        protected void onConnectionFailed(Throwable failure) {
            logWarning("connection failed: " + failure);
            // Connection failure and later exceptions end with 500, while expiry below ends with
            // 504.
            endWithStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        @Override
        protected void onException(Throwable failure) {
            logWarning(String.format(Locale.ROOT, "failed after %d bytes: %s", _totalBytesRead, failure));
            endWithStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        @Override
        protected void onExpire() {
            logWarning("upstream timed out");
            endWithStatus(HttpServletResponse.SC_GATEWAY_TIMEOUT);
        }

        /**
         * Shared failure end: release the lock, set the status only while the response is
         * uncommitted, then complete. A response already partly written keeps its status; for
         * example, a 200 that broke mid-body stays 200.
         */
        private void endWithStatus(int status) {
            stopPreventSleeping();
            if (!response.isCommitted()) {
                response.setStatus(status);
            }
            completeContinuation();
        }
    }
}
