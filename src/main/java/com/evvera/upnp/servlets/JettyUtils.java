/*
 * Static helpers for Jetty servlets. They log response headers, copy a stream to the client while
 * watching the client's connection, and send HTTP errors without failing on committed responses.
 * They also read typed request parameters, set DLNA streaming headers, and turn a request
 * parameter into a map of extra HTTP headers. The only shared state is the logger, so each method
 * works from its arguments alone.
 */
package com.evvera.upnp.servlets;

import com.evvera.castv2.utils.CastUtils;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.utils.DlnaProfileRegistry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jupnp.http.RequestInfo;
import org.seamless.util.Throwables;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class JettyUtils {
    private static final Logger log = Logger.getLogger(JettyUtils.class.getName());

    public static final String HTTP_HEADERS_PARAM = "httpHeaders";

    public static void dumpResponseHeaders(String msg, Request request, Response response) {
        // A response with no header fields returns at once and logs nothing, not even the message
        // line.
        Enumeration<String> headerNames = response.getHttpFields().getFieldNames();
        if (!headerNames.hasMoreElements()) {
            return;
        }

        log.info(String.format("%s (req: %s)", msg, RequestInfo.getRequestInfoString(request.getTimeStamp(), request)));

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // getHeader gives a single value per name, so a header that was set several times
            // shows only one value here.
            String headerValue = response.getHeader(headerName);
            log.info(String.format("%s: %s", headerName, headerValue));
        }

        log.info("------------");

    }

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    // aborts the copy as soon as the request's connection is no longer open
    public static long copyLarge(InputStream input, OutputStream output, Request request)
            throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        long count = 0;
        int n;
        // A read may return fewer than 4096 bytes, so the count sums real lengths: a 10000-byte
        // input read as 4096, 4096 and 1808 returns 10000.
        while (-1 != (n = input.read(buffer))) {

            // The endpoint is checked after each read and before writing, so a disconnected client
            // ends the copy with an EofException instead of draining the rest of the input; no
            // count is returned in that case.
            if (!request.getConnection().getEndPoint().isOpen()) {
                throw new EofException("request closed while copying stream");
            }

            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void badRequest(HttpServletRequest request, String reason) throws MalformedURLException {
        // The reason goes only to the log; the thrown MalformedURLException has no message, so
        // callers see just its type.
        String s = String.format("bad proxy request: %s (%s)", request.getPathInfo(), reason);
        log.warning(s);
        // The method always throws, so callers can use it to end their own processing.
        throw new MalformedURLException();
    }

    public static void sendInternalError(HttpServletResponse response, String msg) {
        sendError(response, 500, msg);
    }

    public static void sendNotFoundError(HttpServletResponse response, String msg) {
        sendError(response, 404, msg);
    }

    public static void sendBadRequest(HttpServletResponse response, String msg) {
        sendError(response, 400, msg);
    }

    public static void sendError(HttpServletResponse response, int statusCode, String msg) {
        log.warning(msg);
        // A committed response already has its status sent and can't be changed, so the error is
        // only logged.
        if (response.isCommitted()) {
            log.warning("sendError: response is already committed!");
        } else {
            try {
                response.sendError(statusCode, msg);
            } catch (IOException e) {
                // The IOException is logged and dropped, so callers of every sendError variant
                // never get an exception from here.
                log.warning("sendError: " + e);
            }
        }
    }

    public static void sendInternalError(HttpServletResponse response, Throwable t) {
        // Only the root cause's message is sent, not the outer exception's message.
        sendInternalError(response, Throwables.getRootMessage(t));
    }

    public static CastUtils.CastDeviceCapabilities getCastDeviceCapabilities(HttpServletRequest request) {
        return CastUtils.getCapabilities(request.getParameter("deviceUDN"), request.getHeader("CAST-DEVICE-CAPABILITIES"), request.getHeader("User-Agent"));
    }

    public static boolean getBooleanRequestParameter(HttpServletRequest request, String name, boolean defaultValue) {
        String value = request.getParameter(name);
        if (value == null) {
            return defaultValue;
        }
        // Only "true", in any case, gives true; any other present value, even "1" or an empty
        // string, gives false rather than the default.
        return Boolean.parseBoolean(value);
    }

    public static int getIntRequestParameter(HttpServletRequest request, String name, int defaultValue) {
        String value = request.getParameter(name);
        if (value == null) {
            return defaultValue;
        }
        // The default applies only when the parameter is absent; a present but non-numeric value
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(value);
    }

    public static void handleGetContentFeaturesHeader(HttpServletRequest request, HttpServletResponse response, String profileName) {
        // The transfer mode header is set on every call, even when the content features header
        // below is skipped.
        response.setHeader("transferMode.dlna.org", "Streaming");

        String getContentFeatures = request.getHeader("getcontentFeatures.dlna.org");
        // Content features are sent only when the client's header value is exactly "1", and only
        // when a profile name is given.
        if (!"1".equals(getContentFeatures)) {
            return;
        }

        if (profileName != null) {
            String contentFeatures = DlnaProfileRegistry.getProtocolInfo(profileName).getAdditionalInfo();
            if ("*".equals(contentFeatures)) {  // don't send profile * as DLNA content features
                // A wildcard profile is replaced by fixed operation and conversion flags.
                contentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_CI=0";
            }
            log.info("contentFeatures.dlna.org: " + contentFeatures);

            response.setHeader("contentFeatures.dlna.org", contentFeatures);
        }
    }

    public static void addHttpHeaderIfMissing(Map<String, String> headers, String name, String value) {
        if (headers == null) {
            return;
        }

        // Header names are compared without regard to case, so an existing "user-agent" blocks
        // adding "User-Agent".
        for (String existingName : headers.keySet()) {
            if (existingName.equalsIgnoreCase(name)) {
                return;
            }
        }

        headers.put(name, value);
    }

    public static Map<String, String> getHttpHeadersParam(HttpServletRequest request) {
        Map<String, String> httpHeaders = null;

        String httpHeadersParam = request.getParameter(JettyUtils.HTTP_HEADERS_PARAM);
        if (httpHeadersParam != null) {
            // A value wrapped in braces is read directly as JSON; any other value goes through
            // TranscodeClient's decoder, and a decoder IOException leaves the map null.
            if (httpHeadersParam.startsWith("{") && httpHeadersParam.endsWith("}")) { // JSON object
                Type typeOfHashMap = new TypeToken<Map<String, String>>() {}.getType();
                httpHeaders = new Gson().fromJson(httpHeadersParam, typeOfHashMap);
            }
            else {
                try {
                    httpHeaders = (Map<String, String>) TranscodeClient.decodeResponse(httpHeadersParam, TranscodeClient.ResultType.JSON_MAP);
                }
                catch (IOException ignored) {
                    log.warning("bad http headers: " + httpHeadersParam);
                }
            }
        }

        // An empty map becomes null, so callers need only a null check to know that no headers
        // were given.
        if (httpHeaders != null && httpHeaders.isEmpty()) {
            httpHeaders = null;
        }

        return httpHeaders;
    }

    public static boolean isFFprobeRequest(HttpServletRequest request) {
        // The match is exact and case-sensitive on the whole User-Agent value.
        return FFMpegUtils.FFPROBE_USER_AGENT.equals(request.getHeader("User-Agent"));
    }
}
