/*
 * Adds DLNA streaming headers to servlet responses, and probes a media URL by posting it to a
 * remote ffprobe service. A URL whose host is a local address is rewritten to a URL on this
 * server's WAN proxy before it is sent. That rewrite depends on an external connectivity test,
 * whose outcome is cached in a static field the first time a local URL is probed. The service's
 * response body and its StreamSeekable header are combined into a ProbeResult that is keyed by the
 * caller's original URL.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import com.evvera.bubbleupnpserver.server.All;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.upnp.media.ProbeResult;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.utils.DlnaProfileRegistry;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FfprobeHelper {
    private static final Logger LOG = Logger.getLogger(FfprobeHelper.class.getName());

    /**
     * Tri-state cache: null until the first local URL is probed, then fixed at true or false. A
     * failed test is not re-run, so every later local probe fails at once with "no external
     * connectivity".
     */
    private static Boolean externalConnectivity = null;

    /**
     * contentType is only a fallback: a Content-Type already set on the response takes precedence.
     */
    public static void setContentFeatures(HttpServletRequest request, HttpServletResponse response, String contentType) {
        // transferMode is added whether or not the client asked for content features, unless an
        // earlier step already set it.
        if (!response.containsHeader("transferMode.dlna.org"))
            response.setHeader("transferMode.dlna.org", "Streaming");

        // Content features are sent only when the request header is exactly "1". If the header is
        // absent or has any other value, the method stops here and only transferMode is set.
        if (!"1".equals(request.getHeader("getcontentFeatures.dlna.org")))
            return;

        // A contentFeatures value set earlier is kept and not overwritten.
        if (response.containsHeader("contentFeatures.dlna.org"))
            return;

        if (response.getContentType() != null)
            contentType = response.getContentType();

        if (contentType == null) {
            LOG.warning("cannot set getcontentFeatures.dlna.org header: missing Content-Type header in response");
            return;
        }

        try {
            // A malformed type string throws IllegalArgumentException, which the catch below turns
            // into a warning. The profile lookup uses the base type rather than the full string.
            org.seamless.util.MimeType mimeType = org.seamless.util.MimeType.parse(contentType);
            String additionalInfo = DlnaProfileRegistry.getProtocolInfo(mimeType.getBaseType()).getAdditionalInfo();
            // A wildcard profile is replaced by a fixed flag string, so the header never carries a
            // bare "*".
            if ("*".equals(additionalInfo))
                additionalInfo = "DLNA.ORG_OP=01;DLNA.ORG_CI=0";
            response.setHeader("contentFeatures.dlna.org", additionalInfo);
        } catch (IllegalArgumentException e) {
            LOG.warning(String.format("cannot set getcontentFeatures.dlna.org header: invalid mime-type: %s", contentType));
        }
    }

    /**
     * With no fallback type, the response must already have a Content-Type; otherwise only a
     * warning is logged.
     */
    public static void setContentFeatures(HttpServletRequest request, HttpServletResponse response) {
        setContentFeatures(request, response, null);
    }

    // records the StreamSeekable header of the ffprobe response
    static class StreamSeekableHandler extends BasicResponseHandler {
        /**
         * Stays null when the header is absent. Boolean.valueOf yields true only for "true",
         * ignoring case.
         */
        Boolean streamSeekable = null;

        public Boolean getStreamSeekable() {
            return streamSeekable;
        }

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            Header streamSeekableHeader = response.getFirstHeader("StreamSeekable");
            if (streamSeekableHeader != null)
                streamSeekable = Boolean.valueOf(streamSeekableHeader.getValue());

            return super.handleResponse(response);
        }
    }

    /**
     * url must be absolute: new URL throws MalformedURLException, which is an IOException, for
     * anything else.
     */
    public static ProbeResult probeUrl(String url, String comment, Map<String,String> httpHeaders, int readTimeoutSeconds) throws IOException {
        String cloudURL = url;

        // a local URL is not reachable from the cloud prober: expose it through this server's WAN proxy
        if (NetFileUtils.isLocalAddress(new URL(url).getHost())) {
            // The connectivity test runs only on the first local probe.
            // All.doExternalConnectivityTest returns a status code as text, and only "200" counts
            // as success.
            if (externalConnectivity == null) {
                String code = All.doExternalConnectivityTest("http");
                if ("200".equals(code)) {
                    externalConnectivity = true;
                    LOG.info("external connectivity ok");
                }
                else {
                    externalConnectivity = false;
                    LOG.info("external connectivity ko: " + code);
                }
            }

            if (!externalConnectivity)
                throw new IOException("no external connectivity");

            Options options = Main.getInstance().getOptions();
            String wanHostname = options.getWANHostname();
            // Wraps the original URL in a proxy URL on the WAN hostname and HTTP port. Its path is
            // the context path for "/stream" followed by "/proxy".
            cloudURL = Main.getInstance().getBridge().getUrlCache().buildUrl(
                wanHostname,
                options.getHttpPort(),
                String.format("%s/%s", options.makeContextPath("/stream"), "proxy"),
                url, null, false);

            LOG.info(String.format("ffprobe cloud substituting %s => %s", url, cloudURL));
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s/ffprobe", "https://cloud.example:58052"));

        // Optional request headers travel to the service as encrypted JSON in a query parameter.
        // With null, none are sent.
        if (httpHeaders != null)
            sb.append(String.format("?%s=%s", "httpHeaders", TranscodeClient.encryptText(new Gson().toJson(httpHeaders))));

        HttpPost request = new HttpPost(sb.toString());
        // The timeout is given in seconds and converted to milliseconds, e.g. 30 becomes 30000.
        HttpUtils.applyTimeouts(request, readTimeoutSeconds * 1000);
        // The POST body is the URL the service should probe: the proxy URL for local hosts,
        // otherwise the original.
        request.setEntity(new StringEntity(cloudURL, "UTF-8"));

        StreamSeekableHandler ffprobeResponseHandler = new StreamSeekableHandler();
        String ffprobeResult = Main.getInstance().getHttpClient().execute(request, ffprobeResponseHandler);
        // Uses the caller's url, not cloudURL. The seekable flag may be null when the service sent
        // no header.
        return new ProbeResult(url, ffprobeResult, false, ffprobeResponseHandler.getStreamSeekable(), false);
    }
}
