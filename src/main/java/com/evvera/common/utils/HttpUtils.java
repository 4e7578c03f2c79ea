/*
 * Static helpers built on Apache HttpClient 4 that download to files or streams, read response
 * headers and status codes, and detect SHOUTcast or Icecast streams. createClient builds a client
 * whose response parser also accepts status lines that begin with "ICY". Those lines come back as
 * 200 with reason "ICY", which isShoutcastResponse then checks. Every request goes through
 * createRequest/buildRequest, which retries with percent-encoded characters if the URI is
 * rejected, then through applyTimeouts. Each method hands its request and response to
 * releaseRequest in a finally block. Callers get false, null or an IOException on failure,
 * depending on the method.
 */
package com.evvera.common.utils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultHttpResponseParser;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class HttpUtils
{
    private final static Logger logger = Logger.getLogger(HttpUtils.class.getName());

    public enum HttpMethod
    {
        GET,
        HEAD
    }

    /**
     * Returns a client whose connections parse responses with a line parser that tolerates "ICY"
     * status lines. Caller-supplied params are used as given. Only when httpParams is null does it
     * create params with 10000 ms connect and socket timeouts.
     */
    public static DefaultHttpClient createClient(HttpParams httpParams)
    {
        ThreadSafeClientConnManager clientConnectionManager =
                new ThreadSafeClientConnManager()
                {
                    @Override
                    protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schemeRegistry)
                    {
                        return new DefaultClientConnectionOperator(schemeRegistry)
                        {
                            @Override
                            public OperatedClientConnection createConnection()
                            {
                                return new DefaultClientConnection()
                                {
                                    @Override
                                    protected HttpMessageParser<HttpResponse> createResponseParser(SessionInputBuffer inputBuffer, HttpResponseFactory responseFactory, HttpParams params)
                                    {
                                        return new DefaultHttpResponseParser(inputBuffer, new BasicLineParser()
                                        {
                                            // Matches only when the buffer is longer than three
                                            // characters. The bare line "ICY" is rejected, while
                                            // "ICY 200 OK" (length 10) matches.
                                            private boolean isIcy(CharArrayBuffer buf)
                                            {
                                                return (buf.length() > "ICY".length() &&
                                                        buf.charAt(0) == 'I' &&
                                                        buf.charAt(1) == 'C' &&
                                                        buf.charAt(2) == 'Y');
                                            }

                                            @Override
                                            public boolean hasProtocolVersion(CharArrayBuffer buf, ParserCursor cursor)
                                            {
                                                // Claiming a protocol version for "ICY" lines makes
                                                // the response parser treat them as status lines
                                                // instead of skipping them.
                                                if (super.hasProtocolVersion(buf, cursor))
                                                    return true;
                                                return isIcy(buf);
                                            }

                                            @Override
                                            public StatusLine parseStatusLine(CharArrayBuffer buf, ParserCursor cursor) throws ParseException
                                            {
                                                // Standard HTTP status lines pass straight through.
                                                // Only when parsing fails and the line starts with
                                                // "ICY" is a synthetic HTTP/1.1 200 line built.
                                                try {
                                                    return super.parseStatusLine(buf, cursor);
                                                } catch (ParseException e) {
                                                    // SHOUTcast servers answer with an "ICY" status line
                                                    if (isIcy(buf))
                                                        return createStatusLine(HttpVersion.HTTP_1_1, 200, "ICY");
                                                    throw e;
                                                }
                                            }
                                        }, responseFactory, params);
                                    }
                                };
                            }
                        };
                    }
                };

        // Defaults are applied only when no params are given, so supplied params are never merged
        // with these timeouts.
        if (httpParams == null) {
            httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
        }

        return new DefaultHttpClient(clientConnectionManager, httpParams);
    }

    public static boolean downloadToFile(HttpClient httpClient, File targetFile, URI uri)
    {
        return downloadToFileMaybeGzip(httpClient, new HttpGet(uri), targetFile, false);
    }

    /**
     * Only status 200 counts as success, so 206 or 304 also return false. Any Throwable, including
     * a broken gzip stream when unzipResultData is true, is logged and turned into false rather
     * than thrown.
     */
    public static boolean downloadToFileMaybeGzip(HttpClient httpClient, HttpGet request, File targetFile, boolean unzipResultData)
    {
        File tmpFile = null;
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                logger.warning(String.format(Locale.ROOT, "error while fetching %s: code=%d", request.getURI(), statusCode));
                return false;
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                logger.warning(String.format("error while fetching %s: null response entity", request.getURI()));
                return false;
            }

            // Writing to a temp file first means the target is replaced only after the whole body
            // has been copied, so a failed download leaves the old target in place. A null
            // directory puts the file in the default temp directory.
            tmpFile = File.createTempFile("download", null, null);

            InputStream inputStream = entity.getContent();
            if (unzipResultData)
                inputStream = new GZIPInputStream(inputStream);
            FileOutputStream fos = new FileOutputStream(tmpFile);
            try {
                IOUtils.copy(inputStream, fos);
            } finally {
                IOUtils.closeQuietly(fos);
            }
            // The target is deleted first so that moveFile does not fail because the destination
            // already exists.
            FileUtils.deleteQuietly(targetFile);
            FileUtils.moveFile(tmpFile, targetFile);

        } catch (Throwable e) {
            logger.warning(String.format("error while fetching %s: %s", request.getURI(), e.toString()));
            return false;
        } finally {
            // After a successful move the temp file no longer exists and this does nothing. After
            // a failure it removes the partial copy.
            FileUtils.deleteQuietly(tmpFile);
            releaseRequest(request, response);
        }
        return true;
    }

    public static int fetchToStream(HttpClient httpClient, OutputStream out, URI uri) throws IOException
    {
        return fetchToStream(httpClient, out, new HttpGet(uri));
    }

    /**
     * Returns the number of bytes copied. IOUtils.copy reports -1 when the count exceeds
     * Integer.MAX_VALUE. The caller's stream is closed in every case, on success as well as
     * failure, so it must not be reused afterwards.
     */
    public static int fetchToStream(HttpClient httpClient, OutputStream out, HttpGet request) throws IOException
    {
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200)
                throw new IOException(String.format(Locale.ROOT, "error while fetching %s: code=%d", request.getURI(), statusCode));

            HttpEntity entity = response.getEntity();
            if (entity == null)
                throw new IOException(String.format("error while fetching %s: null response entity", request.getURI()));

            return IOUtils.copy(entity.getContent(), out);

        } catch (IOException e) {
            logger.warning("download error: " + e.toString());
            throw e;
        } finally {
            IOUtils.closeQuietly(out);
            releaseRequest(request, response);
        }
    }

    /**
     * Sends a HEAD request and returns the middle dash-separated part of an Apache ETag, read as
     * hexadecimal. It returns null when the server is not Apache, the ETag is missing or
     * malformed, or the hex does not parse. Transport errors and statuses of 400 or above are
     * thrown from getHeaders.
     */
    public static Long getApacheFileTime(HttpClient httpClient, String url, int timeout) throws IOException
    {
        List<String> headerNames = Arrays.asList("Server", "ETag");
        Map<String, String> headers = getHeaders(httpClient,  HttpMethod.HEAD, url, null, headerNames, timeout);

        String serverName = headers.get("Server");
        if (serverName == null || !serverName.startsWith("Apache/")) {
            logger.warning(String.format("%s: not an Apache web server", url));
            return null;
        }

        String etag = headers.get("ETag");

        if (etag == null) {
            logger.warning(String.format("%s: no ETag found", url));
            return null;
        }
        // expects three dash-separated hex parts, the middle one is used
        String[] etagParts = StringUtils.split(etag, '-');
        // StringUtils.split drops empty tokens, so "a--b" yields two parts and is rejected. A
        // quoted ETag such as "\"1a-2b-3c\"" splits into "\"1a", "2b" and "3c\"", so the quotes
        // stay in the outer parts and do not affect the middle one.
        if (etagParts.length != 3) {
            logger.warning(String.format("%s: invalid ETag: %s", url, etag));
            return null;
        }

        Long result;
        try {
            // For the middle part "2b", "0x2b" decodes to 43.
            result = Long.decode("0x" + etagParts[1]);
        } catch (NumberFormatException e) {
            logger.warning("invalid hex string: " + etagParts[1]);
            return null;
        }
        return result;
    }

    public static Long getContentLength(HttpClient httpClient, String url, Map<String, String> customHeaders) throws IOException
    {
        // A timeout of 0 makes applyTimeouts do nothing, so the client's own timeouts apply. The
        // same holds for the other zero-timeout overloads.
        return getContentLength(httpClient, url, customHeaders, 0);
    }

    public static String getContentType(HttpClient httpClient, String url, Map<String, String> customHeaders) throws IOException
    {
        return getContentType(httpClient, url, customHeaders, 0);
    }

    public static String getContentType(HttpClient httpClient, String url, Map<String, String> customHeaders, int timeout) throws IOException
    {
        return getHeaderValue(httpClient, url, customHeaders, "Content-Type", timeout);
    }

    public static Long getContentLength(HttpClient httpClient, String url, Map<String, String> customHeaders, int timeout) throws IOException
    {
        // URLs containing this host string skip the Content-Length header. They return the
        // ETag-derived value from getApacheFileTime via a HEAD request instead, and custom headers
        // are not sent.
        if (url.contains("files-host.example"))
            return getApacheFileTime(httpClient, url, timeout);

        String headerField = getHeaderValue(httpClient, url, customHeaders, "Content-Length", timeout);

        // The header value is null when Content-Length is absent, and that null is passed to
        // NetFileUtils.parseLongOrNull unchanged.
        return NetFileUtils.parseLongOrNull(headerField);
    }

    public static String getHeaderValue(HttpClient httpClient, String url, Map<String, String> customHeaders, String header, int timeout) throws IOException
    {
        // Uses a GET request. The result map holds the header only when the response contains it,
        // so a missing header yields null.
        Map<String, String> headers = getHeaders(httpClient, url, customHeaders, Collections.singletonList(header), timeout);
        return headers.get(header);
    }

    public static boolean isGoogleUserContent(URL url)
    {
        // A plain suffix test on the host, so both "lh3.googleusercontent.com" and the bare domain
        // match.
        return url.getHost() != null && url.getHost().endsWith("googleusercontent.com");
    }

    public static boolean supportsRangeRequests(HttpClient httpClient, String url, Map<String, String> customHeaders, int timeout) throws IOException
    {
        // Hosts matching isGoogleUserContent are reported as supporting ranges without any network
        // request.
        if (isGoogleUserContent(new URL(url)))
            return true;

        Map<String, String> headers = getHeaders(httpClient, url, customHeaders, Arrays.asList("Content-Length", "Accept-Ranges"), timeout);
        String headerField = headers.get("Content-Length");
        Long size;
        // Range support needs a parseable, non-negative Content-Length. Then only an Accept-Ranges
        // value of exactly "none" denies it. For example, length "1024" with no Accept-Ranges
        // header returns true, with "bytes" returns true, and with "none" returns false. A missing
        // length always returns false.
        if (headerField != null && ((size = NetFileUtils.parseLongOrNull(headerField)) != null) && size >= 0) {
            String acceptRange = headers.get("Accept-Ranges");
            return !"none".equals(acceptRange);
        }
        return false;
    }

    public static Map<String, String> getHeaders(HttpClient httpClient, String url, Map<String, String> customHeaders, List<String> headers, int timeout) throws IOException
    {
        return getHeaders(httpClient, HttpMethod.GET, url, customHeaders, headers, timeout);
    }

    /**
     * Returns a map keyed by the names exactly as requested, containing only the headers present.
     * The first value wins when a header repeats. A status line of null (code 0) or a code of 400
     * or above throws an IOException carrying the reason phrase. Redirect and other 3xx codes are
     * accepted.
     */
    public static Map<String, String> getHeaders(HttpClient httpClient, HttpMethod httpMethod, String url, Map<String, String> customHeaders, List<String> headers, int timeout) throws IOException
    {
        HttpResponse response;
        HttpUriRequest request = null;
        response = null;

        Map<String, String> result = null;
        try {
            request = createRequest(httpMethod, url);
            // Timeouts must be set on the request's params before execute, since they are read
            // when the request runs.
            applyTimeouts(request, timeout);

            if (customHeaders != null) {
                for (Map.Entry<String, String> entry : customHeaders.entrySet())
                    request.addHeader(entry.getKey(), entry.getValue());
            }

            response = httpClient.execute(request);

            int responseCode = (response.getStatusLine() == null) ? 0 : response.getStatusLine().getStatusCode();
            String responseMessage = (response.getStatusLine() == null) ? null : response.getStatusLine().getReasonPhrase();

            if (responseCode == 0 || responseCode >= 400) {
                logger.warning(String.format(Locale.ROOT, "http server returned error code: %d (%s)", responseCode, responseMessage));
                throw new IOException(responseMessage);
            }

            result = new HashMap<String, String>();
            for (String name: headers) {
                // getFirstHeader compares names case-insensitively, so "content-length" finds
                // "Content-Length". The map key keeps the caller's spelling.
                Header headerObj = response.getFirstHeader(name);
                if (headerObj == null)
                    continue;
                result.put(name, headerObj.getValue());
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.warning(String.format("failed to get headers: %s: %s", url, e));
            // Invalid URIs from buildRequest surface as IllegalArgumentException and are wrapped,
            // so callers only have to handle IOException.
            if (e instanceof IllegalArgumentException)
                throw new IOException(e);
            throw e;
        } finally {
            releaseRequest(request, response);
        }

        return result;
    }

    /**
     * Accepts null for either argument, which lets finally blocks call it even when execute never
     * ran. The request is aborted whether or not its body was read. The response is closed only
     * when its runtime type implements Closeable.
     */
    public static void releaseRequest(HttpUriRequest request, HttpResponse response)
    {
        if (request != null)
            request.abort();

        if (response instanceof Closeable)
            IOUtils.closeQuietly((Closeable) response);
    }

    /**
     * Returns whatever code the server sends, with no range check, so error statuses come back as
     * values rather than exceptions.
     */
    public static int getStatusCode(HttpClient httpClient, String url, int timeout, HttpMethod method) throws IOException
    {
        HttpResponse response = null;
        HttpRequestBase request = null;
        try {
            request = createRequest(method, url);
            applyTimeouts(request, timeout);

            response = httpClient.execute(request);
            return response.getStatusLine().getStatusCode();
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            releaseRequest(request, response);
        }
    }

    public static void applyTimeouts(HttpUriRequest request, int timeout) {
        // Zero or negative values leave the request params untouched, so the client-level timeouts
        // still apply. A positive value is used as both the connect and the socket timeout, in
        // milliseconds.
        if (timeout > 0) {
            HttpParams params = request.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
        }
    }

    /**
     * Tests only path prefixes, not full URLs. "/ace/r/x" matches, "/ace/m/x.m3u8" matches, and
     * "/ace/m/x" does not.
     */
    public static boolean isAceStreamUrl(String url)
    {
        // ACE stream paths: direct stream or HLS playlist
        return url != null &&
                (url.startsWith("/ace/r/") ||
                   (url.startsWith("/ace/m/") && url.endsWith(".m3u8")));
    }

    /**
     * Each entry of searchList is replaced by the one at the same index in replacementList, so the
     * two arrays must stay aligned.
     */
    private static String escapeUrl(String url)
    {
        // replaceEach makes a single pass, so the "%" in inserted replacements is never rescanned.
        // For example, "a[1]" becomes "a%5B1%5D".
        final String[] searchList = { "[",  "]",  "{",  "}",  "|",  "^",  "~",  "`"};
        final String[] replacementList = {"%5B", "%5D", "%7B", "%7D", "%7C", "%5E", "%7E", "%60"};
        return StringUtils.replaceEach(url, searchList, replacementList);
    }

    public static HttpRequestBase createRequest(HttpMethod httpMethod, String uri)
    {
        switch (httpMethod) {
            case GET:
                return createGetRequest(uri);
            case HEAD:
                return createHeadRequest(uri);
            // Unreachable while HttpMethod has only GET and HEAD. A new constant without a case
            // here throws at run time.
            default:
                throw new RuntimeException("createHttpRequestFromType");
        }
    }

    public static HttpGet createGetRequest(String uri)
    {
        return buildRequest(HttpGet::new, uri);
    }

    public static HttpHead createHeadRequest(String uri)
    {
        return buildRequest(HttpHead::new, uri);
    }

    /**
     * The unchecked cast holds because each caller passes a constructor matching its return type,
     * such as HttpGet::new in createGetRequest.
     */
    private static<T extends HttpRequestBase> T buildRequest(Supplier<HttpRequestBase> supplier, String uri)
    {
        HttpRequestBase request = supplier.get();

        try {
            request.setURI(URI.create(uri));
        } catch (IllegalArgumentException e) {
            logger.warning("invalid download URI (1): " + e.toString());
            // retry with characters that URI rejects percent-encoded
            try {
                // Only characters that URI.create rejects are escaped. If even the escaped form
                // fails, the IllegalArgumentException propagates to callers, which wrap it in an
                // IOException.
                request.setURI(URI.create(escapeUrl(uri)));
            } catch (IllegalArgumentException e1) {
                logger.warning("invalid download URI (2): " + e1.toString());
                throw e1;
            }
        }

        return (T) request;
    }

    /**
     * Handles responses in a fixed order: any status of 300 or above throws HttpResponseException,
     * then the optional content-type check runs, then readBody is called. A missing entity or a
     * null from readBody becomes ClientProtocolException, so a successful call never returns null.
     */
    abstract static public class BodyResponseHandler<T> implements ResponseHandler<T> {
        final String contentType;

        public BodyResponseHandler() {
            this(null);
        }

        public BodyResponseHandler(String contentType) {
            this.contentType = contentType;
        }

        @Override
        public T handleResponse(HttpResponse response) throws IOException {
            final StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() >= 300) {
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
            if (contentType != null) {
                final Header header = response.getFirstHeader("Content-Type");
                // Only the header value is lowercased, so contentType must be given in lowercase.
                // "Text/HTML; charset=UTF-8" passes for "text/html" because lowercasing gives
                // "text/html; charset=utf-8", which starts with it.
                if (header == null || header.getValue() == null ||
                        !header.getValue().toLowerCase(Locale.US).startsWith(contentType)) {
                    throw new ClientProtocolException(String.format("expected content-type '%s' not found", contentType));
                }
            }
            T result = null;
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                result = readBody(entity);
            }
            if (result == null) {
                throw new ClientProtocolException("empty or null response body");
            }
            return result;
        }

        abstract protected T readBody(HttpEntity entity) throws IOException;
    }

    public static class ByteArrayResponseHandler extends BodyResponseHandler<byte[]> {

        /**
         * Kept as a separate protected hook so subclasses can change how bytes are read without
         * overriding readBody.
         */
        protected byte[] readBytes(HttpEntity entity) throws IOException {
            return EntityUtils.toByteArray(entity);
        }

        @Override
        protected byte[] readBody(final HttpEntity entity) throws IOException {
            return readBytes(entity);
        }
    }

    public static String forceHttp(String url) {
        if (url.startsWith("https://"))
            url = StringUtils.replaceOnce(url, "https", "http");
        return url;
    }

    /**
     * Requires a non-null status line and status 200. It then tries three checks in order: the
     * "ICY" reason phrase produced by createClient's parser, a Server header beginning with
     * Limecast, Icecast or SHOUTcast, and the presence of an icy-br or ice-audio-info header.
     */
    public static boolean isShoutcastResponse(HttpResponse response, String url)
    {
        StatusLine statusLine = response.getStatusLine();

        if (statusLine == null) {
            logger.warning("isShoutcastUrl: null status line");
            return false;
        }

        int httpCode = statusLine.getStatusCode();
        if (httpCode != 200) {
            logger.warning("isShoutcastUrl: got http error: " + httpCode);
            return false;
        }

        boolean isShoutcast = "ICY".equals(statusLine.getReasonPhrase());
        if (isShoutcast) {
            logger.info("detected SHOUTcast stream (ICY): " + url);
        } else {
            // known streaming servers identify themselves in the "Server" header
            Header serverHeader = response.getFirstHeader("Server");
            isShoutcast = (serverHeader != null &&
                    serverHeader.getValue() != null &&
                    (serverHeader.getValue().startsWith("Limecast") || serverHeader.getValue().startsWith("Icecast") || serverHeader.getValue().startsWith("SHOUTcast")));

            if (isShoutcast) {
                logger.info("detected SHOUTcast stream (Limecast or Icecast or SHOUTcast): " + url);
            } else {
                // no matching "Server" header, look for icy- headers instead
                isShoutcast = response.containsHeader("icy-br") || response.containsHeader("ice-audio-info");
                if (isShoutcast)
                    logger.info("detected SHOUTcast stream (icy- header found)");
            }
        }
        return isShoutcast;
    }

    /**
     * Sends a full GET. Only the status line and headers are inspected, and releaseRequest aborts
     * the request so the stream body is not read.
     */
    public static boolean isShoutcastUrl(HttpClient httpClient, String url, int timeout) throws IOException
    {
        HttpResponse response = null;
        HttpGet request = null;
        try {
            request = createGetRequest(url);
            applyTimeouts(request, timeout);
            response = httpClient.execute(request);
            return isShoutcastResponse(response, url);

        } catch (IOException | IllegalArgumentException e) {
            logger.warning(String.format("isShoutcastUrl: %s: %s", url, e));
            if (e instanceof IllegalArgumentException)
                throw new IOException(e);
            throw e;
        } finally {
            releaseRequest(request, response);
        }
    }
}
