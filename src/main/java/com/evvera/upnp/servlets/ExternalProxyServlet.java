package com.evvera.upnp.servlets;

import com.evvera.common.SystemSleepManager;
import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.DefaultTextCodec;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.RedirectResolver;
import com.evvera.common.utils.XorCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class ExternalProxyServlet extends ProxyServlet {
    private final static Logger log = Logger.getLogger(ExternalProxyServlet.class.getName());

    public static final String CONTEXT_PATH = "/proxy";
    public static final String FORCE_CONTENT_LENGTH_PARAM = "forceContentLength";
    public static final String USE_FAST_BUFFER_PARAM = "useFastBuffer";
    public static final String HANDLE_RANGE_REQUEST_PARAM = "handleRangeRequest";
    private final static String EXPECTED_CONTENT_TYPE_PARAM = "expectedContentType";
    private final static String TMP_FILE_PREFIX = "extproxyservlet";

    protected final ProxyUrlResolver _urlEncoder;

    final ProxyUrlResolver _b64gzipUrlEncoder = new DefaultTextCodec();

    private final RedirectResolver _urlRedirectManager;

    private boolean _disableQobuzTidalFullBuffering;
    private File _tempDir;

    protected class MissingContentTypeHttpExchange extends LogDefaultHttpExchange {
        private final String _expectedContentType;
        // stream reading stats
        private long _currentReadIndex = 0;
        private long _totalBytesWritten = 0;

        private final Long _forceContentLength;
        private Long _contentLength;
        private Long _rangeRequestStart; // null if not a range request
        private Long _rangeRequestEnd;
        private boolean _rangeRequestNotSatifiable;

        public MissingContentTypeHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            super(request, response, continuation);

            _expectedContentType = (String) request.getAttribute(EXPECTED_CONTENT_TYPE_PARAM);

            _forceContentLength = NetFileUtils.parseLongOrNull(request.getParameter(FORCE_CONTENT_LENGTH_PARAM));
            _contentLength = _forceContentLength;

            boolean shouldHandleRangeRequest = request.getParameter(HANDLE_RANGE_REQUEST_PARAM) != null;

            if (shouldHandleRangeRequest) {
                String rangeHeaderValue = request.getHeader("Range");
                if (rangeHeaderValue != null) {
                    log.warning("range request: " + rangeHeaderValue);

                    Pattern rangePattern = Pattern.compile("^bytes=(\\d*)-(\\d*)");
                    Matcher m = rangePattern.matcher(rangeHeaderValue);
                    if (!m.find()) {
                        log.warning("cannot handle range request"); // do not bother with non-simple start-end pattern
                        _rangeRequestNotSatifiable = true;
                        return;
                    } else {
                        _rangeRequestStart = NetFileUtils.parseLongOrNull(m.group(1));
                        if(_rangeRequestStart == null) {
                            log.warning("cannot handle range request"); // do not bother with non-simple start pattern
                            _rangeRequestNotSatifiable = true;
                            return;
                        }
                        _rangeRequestEnd = NetFileUtils.parseLongOrNull(m.group(2));

                        log.info(String.format(Locale.ROOT, "handle Range request: %s-%s", _rangeRequestStart, _rangeRequestEnd));

                    }

                }
                response.setHeader("Accept-Ranges", "bytes");
            }
        }

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) throws IOException {
            super.onResponseHeader(name, value);
            if(_forceContentLength != null) {
                if(HttpHeaders.CONTENT_LENGTH_BUFFER.equals(name)) {
                    _contentLength = NetFileUtils.parseLongOrNull(value.toString());
                } else if (HttpHeaders.CONTENT_RANGE_BUFFER.equals(name)) {
                    Pattern rangePattern = Pattern.compile("^bytes (\\d+)-(\\d+)/\\d+");
                    Matcher m = rangePattern.matcher(value.toString());
                    if (m.find()) {
                        Long start = NetFileUtils.parseLongOrNull(m.group(1));
                        Long end = NetFileUtils.parseLongOrNull(m.group(2));
                        if (start != null && end != null) {
                            _contentLength = end - start + 1;
                        }
                    }
                }
            }
        }

        @Override
        protected void onResponseContent(Buffer content) throws IOException {
            if (_rangeRequestNotSatifiable) { // 416 sent: the upstream content is not wanted
                return;
            }
            if (_rangeRequestStart == null || _responseStatus / 100 != 2) {
                super.onResponseContent(content);
                return;
            }

            while (content.hasContent()) {
                byte b = content.get();

                if (_currentReadIndex >= _rangeRequestStart) {
                    try {
                        response.getOutputStream().write(b);
                    } catch (IOException e) {
                        stopPreventSleeping();
                        throw e;
                    }
                    _totalBytesWritten++;
                    if (_totalBytesWritten == _contentLength) {
                        log.info(String.format(Locale.ROOT, "Range request:  written bytes: %d", _totalBytesWritten));
                        continuation.complete();
                        cancel();
                        return;
                    }
                }

                _currentReadIndex++;
            }
        }

        @Override
        protected void onResponseHeaderComplete() throws IOException {
            if (_rangeRequestNotSatifiable) {
                response.setStatus(416);
                continuation.complete();
                cancel();
                return;
            }
            if(_expectedContentType != null) {
                log.info("onResponseHeaderComplete: overriding Content-Type: " + _expectedContentType);
                response.setContentType(_expectedContentType);
            }

            super.onResponseHeaderComplete();

            if (_rangeRequestStart != null && _responseStatus / 100 == 2) { // _status OK or partial content
                Long totalContentLength = _contentLength == null ? super._contentLength : _contentLength;
                if (_rangeRequestEnd == null) {
                    if (totalContentLength == null) {
                        // we just don't know the last byte
                        log.warning("cannot handle range request: no content-length");
                        response.setStatus(416);
                        _rangeRequestNotSatifiable = true;
                        continuation.complete();
                        cancel();
                        return;
                    }
                    _rangeRequestEnd = totalContentLength - 1;
                }
                log.warning(String.format(Locale.ROOT, "MissingContentTypeHttpExchange: start: %d, end: %d", _rangeRequestStart, _rangeRequestEnd));

                _contentLength = _rangeRequestEnd - _rangeRequestStart + 1;
                response.setHeader("Content-Range", String.format(Locale.ROOT, "bytes %d-%d/%d", _rangeRequestStart, _rangeRequestEnd, totalContentLength));
                response.setStatus(206);
            }

            if (_contentLength != null && _responseStatus / 100 == 2) { // _status OK or partial content
                log.warning(String.format(Locale.ROOT, "MissingContentTypeHttpExchange: force Content-Length: %d", _contentLength));

                if(_contentLength < Integer.MAX_VALUE) {
                    response.setContentLength(_contentLength.intValue());
                } else {
                    if(response instanceof Response) {
                        ((Response) response).setLongContentLength(_contentLength);
                    } else {
                        log.warning("MissingContentTypeHttpExchange: cannot set Content-Length");
                    }
                }

            }
        }
    }

    protected class SimulateHeadHttpExchange extends MissingContentTypeHttpExchange {
        public SimulateHeadHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            super(request, response, continuation);
            response.setContentLength(-1);
            response.setHeader("Connection", "close");
        }

        @Override
        protected void onResponseHeaderComplete() throws IOException {
            super.onResponseHeaderComplete();
            continuation.complete();
            cancel();
        }
    }

    protected class AsyncMissingContentTypeHttpExchange extends MissingContentTypeHttpExchange {

        // response content is buffered in an encrypted temp file and streamed to the client by a separate task
        private File _tmpFile;
        private boolean _tmpFileCreateError;
        private OutputStream _fos;
        private InputStream _fis;
        private Integer _contentLength;
        private volatile boolean _isResponseComplete;
        private XorCipher _crypt;
        private XorCipher _decrypt;

        public AsyncMissingContentTypeHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            super(request, response, continuation);
        }

        @Override
        protected void onResponseHeader(Buffer nameBuffer, Buffer valueBuffer) throws IOException {
            super.onResponseHeader(nameBuffer, valueBuffer);
            if (HttpHeaders.CONTENT_LENGTH_BUFFER.equals(nameBuffer)) {
                _contentLength = NetFileUtils.parseIntOrNull(valueBuffer.toString());
            }
        }


        private void cleanup() {
            IOUtils.closeQuietly(_fos);
            IOUtils.closeQuietly(_fis);
            _fis = null; // just in case we are sleeping in read: ensure EOF
            if(_tmpFile != null) {
                String logMsg = String.format(Locale.ROOT, "temp file: %s, size: %d", _tmpFile, _tmpFile.length());
                if(_tmpFile.delete()) {
                    log.info("proxy: deleted " + logMsg);
                } else {
                    log.warning("proxy: failed to delete " + logMsg);
                }
                _tmpFile = null;
            }
        }

        @Override
        synchronized protected void onResponseContent(Buffer content) throws IOException {
            int status = getStatus();

            if(status != STATUS_PARSING_CONTENT) {
                log.warning(String.format(Locale.ROOT, "proxy: onResponseContent: return due to unexpected exchange status: %d", status));
                return;
            }

            if (!_tmpFileCreateError && _tmpFile == null && (_contentLength == null || _contentLength != 1)) {
                try {
                    _tmpFile = File.createTempFile(TMP_FILE_PREFIX, null, _tempDir);
                    _tmpFile.deleteOnExit();
                    log.info("proxy: created temp file: " + _tmpFile);
                    _fos = new FileOutputStream(_tmpFile);
                    _fis = new FileInputStream(_tmpFile) {
                        final int sleepDurationMs = 10;
                        final int noDataSleepTimeoutMs = 10000;
                        final int noDataMaxCount = noDataSleepTimeoutMs / sleepDurationMs;

                        int noDataCount;
                        int warningCount = 1;

                        @Override
                        public int read(byte[] b) throws IOException {
                            noDataCount = 0;

                            while (noDataCount < noDataMaxCount) {
                                int count = super.read(b);

                                if (count != -1 || _isResponseComplete) {
                                    return count;
                                }

                                // no data available
                                try {
                                    Thread.sleep(sleepDurationMs);
                                } catch (InterruptedException e) {
                                    throw new IOException("interrupted", e);
                                }
                                noDataCount++;
                                if (noDataCount * sleepDurationMs > noDataMaxCount * warningCount) {
                                    log.warning("proxy: tmp file read: no data");
                                    warningCount++;
                                }
                            }

                            return -1;
                        }

                    };

                    byte[] key = UUID.randomUUID().toString().getBytes();
                    _crypt = new XorCipher(key);
                    _decrypt = new XorCipher(key);

                    Config.INSTANCE.getTaskExecutor().execute("ExternalProxyServlet-FastBuffer", new Runnable() {
                        private final long writerTid = Thread.currentThread().getId();

                        private void logw(String s) {
                            log.warning(String.format(Locale.ROOT, "proxy reader (writer tid: %s): %s", writerTid, s));
                        }

                        private void logi(String s) {
                            log.info(String.format(Locale.ROOT, "proxy reader (writer tid: %s): %s", writerTid, s));
                        }

                        @Override
                        public void run() {
                            logi("start");
                            long totalCount = 0;
                            byte[] buf = new byte[16384];
                            int len;
                            try {
                                while ((len = _fis.read(buf)) != -1) {
                                    response.getOutputStream().write(_decrypt.xor(buf, len), 0, len);
                                    totalCount += len;
                                }
                            } catch (IOException | IllegalStateException e) {
                                logw("error copying stream: " + e);
                            }

                            if (_isResponseComplete) {
                                logi("response complete");
                            }

                            logi(String.format(Locale.ROOT, "total bytes copied to response: %d / %s", totalCount, _contentLength));

                            synchronized (AsyncMissingContentTypeHttpExchange.this) {
                                try {
                                    cancel();
                                } catch (IllegalStateException e) {
                                    logw("failed to cancel exchange: " + e);
                                }
                                try {
                                    continuation.complete();
                                } catch (IllegalStateException e) {
                                    logw("failed to complete exchange continuation: " + e);
                                }
                                cleanup();
                            }

                            logi("end");
                        }
                    });


                } catch (IOException e) {
                    log.warning("proxy: failed to create temp file or in/out streams: " + e);
                    cleanup();
                    _fos = null;
                    _fis = null;
                    _tmpFile = null;
                    _tmpFileCreateError = true;
                }
            }

            if (_fos == null) {
                super.onResponseContent(content);
            } else {
                _totalBytesRead += content.length();
                _fos.write(_crypt.xor(content.asArray()));
                _fos.flush();
            }
        }

        @Override
        synchronized protected void onException(Throwable failure) {
            if (_fos == null) {
                super.onException(failure);
                // log here to avoid double logging
                log.warning(String.format("proxy: onException: %s\n%s", failure, org.seamless.util.Throwables.getStackTraceAsString(failure)));
            } else {
                // stream copy threads handles those exception so we don't print them
                if (!(failure instanceof EofException) || failure.toString().contains("early EOF")) {
                    log.warning(String.format("proxy: onException: %s\n%s", failure, org.seamless.util.Throwables.getStackTraceAsString(failure)));
                    log.warning("proxy: onException: closing tmp file input stream");
                    IOUtils.closeQuietly(_fis);
                }

                if (!response.isCommitted())
                    response.setStatus(500);
            }
        }

        @Override
        synchronized protected void onResponseComplete() {
            if (_fos == null) {
                super.onResponseComplete();
            } else {
                log.info(String.format(Locale.ROOT, "proxy: onResponseComplete: total response bytes: %d", _totalBytesRead));
                _isResponseComplete = true;
            }
        }

    }

    public ExternalProxyServlet(String webContextPath, ProxyUrlResolver urlEncoder, SystemSleepManager sleepManager) {
        super(webContextPath, sleepManager);
        _urlEncoder = urlEncoder;
        _urlRedirectManager = new RedirectResolver(Config.INSTANCE.getHttpClient());
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        _DontProxyHeaders.add("content-length"); // omit content-length from proxied responses

        // delete temp files if any
        removeTempFiles();
    }

    @Override
    public void destroy() {
        super.destroy();
        removeTempFiles();
    }

    private void removeTempFiles() {
        if (_tempDir == null && SystemUtils.JAVA_IO_TMPDIR != null) {
            _tempDir = new File(SystemUtils.JAVA_IO_TMPDIR);
        }

        if(_tempDir == null) {
            return;
        }

        File tmpFiles[] = _tempDir.listFiles((dir, name) -> name.startsWith(TMP_FILE_PREFIX));
        if(tmpFiles == null) {
            return;
        }
        for(File tmpFile: tmpFiles) {
            FileUtils.deleteQuietly(tmpFile);
        }
    }

    public void setDisableTidalQobuzFullBuffering(boolean disableQobuzTidalFullBuffering) {
        _disableQobuzTidalFullBuffering = disableQobuzTidalFullBuffering;
    }

    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        if(!request.getPathInfo().startsWith("/")) {
            JettyUtils.sendBadRequest(response, "bad request path");
            return;
        }

        ProxyUrlResolver.ProxyPath proxyPath;
        try {
            proxyPath = getProxyMapping(request);
        } catch (MalformedURLException e) {
            JettyUtils.sendBadRequest(response, String.format("%s: bad proxy request: %s", getServletName(), request.getPathInfo()));
            return;
        }
        String contentType = proxyPath.getPrefix();

        if (contentType != null) {
            // fixup content type in some special cases
            contentType = getRequestMimeTypeOverride(request, contentType);
            servletRequest.setAttribute(EXPECTED_CONTENT_TYPE_PARAM, contentType);
        }

        if(!handleAceStreamHeadRequest(request, response, proxyPath.getUrl(), contentType)) {
            super.service(servletRequest, servletResponse);
        }

        JettyUtils.handleGetContentFeaturesHeader(request, response, contentType);
    }

    boolean handleAceStreamHeadRequest(HttpServletRequest request, HttpServletResponse response, String targetUrl, String contentType) {
        if(!"HEAD".equals(request.getMethod())) {
            return false;
        }

        URL surl;
        try {
            surl = new URL(targetUrl);
        } catch (MalformedURLException e) {
            return false;
        }

        if(HttpUtils.isAceStreamUrl(surl.getPath())) {
            log.info("handle acestream HEAD request with fake response: " + contentType);
            response.setContentType(contentType);
            response.setContentLength(-1);
            response.setHeader("Connection", "close");
            return  true;
        }
        return false;
    }

    protected String getRequestMimeTypeOverride(HttpServletRequest request, String contentType) {
        return contentType;
    }

    protected boolean shouldForceDisableFastBuffering(HttpServletRequest request) {

        // disable fast buffering for FFprobe requests
        return JettyUtils.isFFprobeRequest(request);
    }


    @Override
    protected HttpExchange createHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        if ("HEAD".equals(request.getMethod()) && request.getParameter("simulateHead") != null) {
            log.info("proxy: simulating HEAD request using GET request");
            ((Request)request).setMethod("GET");
            return new SimulateHeadHttpExchange(request, response, continuation);
        }

        try {
            String targetUrl = getProxyMapping(request).getUrl();
            boolean isTidalOrQobuz = false;
            String host = new URL(targetUrl).getHost();
            if (host != null && (host.contains("tidal") || host.contains("qobuz"))) {
                isTidalOrQobuz = true;

                // only use full buffering when the request path has a known audio file extension
                String fileExt = NetFileUtils.getFileExtension(request.getPathInfo());
                isTidalOrQobuz = ((fileExt != null) && (AudioMimeTypes.getMimeTypeForExtension(fileExt) != null));
            }

            boolean useFastBuffer = (request.getParameter(USE_FAST_BUFFER_PARAM) != null);

            if (useFastBuffer || isTidalOrQobuz) {
                boolean force_disable_fast_buffering = shouldForceDisableFastBuffering(request);

                if (force_disable_fast_buffering) {
                    log.info("proxy: full buffering force disabled for: " + request.getHeader("User-Agent"));
                } else if (isTidalOrQobuz && !useFastBuffer) {
                    force_disable_fast_buffering = _disableQobuzTidalFullBuffering;
                    log.info(String.format("proxy: %s Qobuz/TIDAL full buffering", force_disable_fast_buffering ? "disable" : "enable"));
                }

                if (!force_disable_fast_buffering) {
                    return new AsyncMissingContentTypeHttpExchange(request, response, continuation);
                }
            }
        } catch (MalformedURLException e) {
            log.warning("proxy: createHttpExchange (should never happen): " + e);
        }

        return new MissingContentTypeHttpExchange(request, response, continuation);
    }

    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String serverName, int serverPort, String requestURI)
            throws MalformedURLException {
        String proxyTargetUrl = getProxyMapping(request).getUrl();

        URI newUri;
        try {
            newUri = new URI(proxyTargetUrl);
        } catch (URISyntaxException e) {
            final String msg = "invalid proxy target url: " + proxyTargetUrl;
            log.warning(msg);
            throw new MalformedURLException(msg);
        }

        if (request.getParameter("noredirect") == null) {
            newUri = _urlRedirectManager.getFinalURI(newUri, JettyUtils.getHttpHeadersParam(request));
        }

        // force HTTP for soundcloud CDN hosts
        if (newUri.getHost() != null && newUri.getHost().endsWith("sndcdn.com")) {
            try {
                newUri = new URI("http", newUri.getSchemeSpecificPart(), newUri.getFragment());
            } catch (URISyntaxException ignored) {
            }
        }

        log.info(String.format("proxying: %s => %s", requestURI, newUri));

        return new HttpURI(Config.INSTANCE.rewriteURL(newUri
                .toString()));
    }

    @Override
    protected void customizeExchange(HttpExchange exchange, HttpServletRequest request) {
        if(request.getParameter("forceHttp11") != null) {
            exchange.setVersion("HTTP/1.1");
        }
        exchange.getRequestFields().remove("Via");

        exchange.getRequestFields().remove("X-Forwarded-For");
        exchange.getRequestFields().remove("X-Forwarded-Proto");
        exchange.getRequestFields().remove("X-Forwarded-Host");
        exchange.getRequestFields().remove("X-Forwarded-Server");

        // strip the ";q=0.8" weights from the Accept header
        String accept = exchange.getRequestFields().getStringField("Accept");
        if(accept != null) {
            String new_accept = accept.replaceAll(";q=0.8", "");
            exchange.getRequestFields().put("Accept", new_accept);
        }

        // remove headers whose name starts with a NUL character
        List<String> bugCandidates = new ArrayList<>();
        for(String name : Collections.list(exchange.getRequestFields().getFieldNames())) {
            if(!StringUtils.isEmpty(name) && name.charAt(0) == '\u0000') {
                bugCandidates.add(name);
            }
        }

        for(String name: bugCandidates) {
            exchange.getRequestFields().remove(name);
            log.warning("proxy exchange: removed buggy header: " + name);
        }

        Map<String, String> headers = JettyUtils.getHttpHeadersParam(request);
        if(headers != null) {
            for(Map.Entry<String, String> header: headers.entrySet()) {
                exchange.getRequestFields().put(header.getKey(), header.getValue());
            }
        }
    }

    protected ProxyUrlResolver.ProxyPath getProxyMapping(HttpServletRequest request) throws MalformedURLException {
        String param = request.getPathInfo().substring(1);

        ProxyUrlResolver resolver = "jpg".equals(NetFileUtils.getFileExtension(param)) ? _b64gzipUrlEncoder : _urlEncoder;
        final ProxyUrlResolver.ProxyPath proxyPath = resolver.parseProxyPath(param, true);
        if (proxyPath == null || proxyPath.getUrl() == null) {
            JettyUtils.badRequest(request, "cannot get proxy mapping");
        }

        return proxyPath;
    }

    @Override
    protected String getServletName() {
        return "ExternalProxyServlet";
    }

    public void setTempDir(File tempDir) {
        _tempDir = tempDir;
    }
}
