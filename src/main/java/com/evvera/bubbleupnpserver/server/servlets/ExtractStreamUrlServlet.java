/*
 * Adapts the base URL extraction servlet to run a local youtube-dl or yt-dlp executable from the
 * configured tools directory. When neither is executable, the request is instead redirected
 * through the local stream proxy to the same path and query on a fixed HTTPS relay host. In that
 * case validation returns null, as it does for a rejected parameter. The process builder puts the
 * found executable in front of the extractor arguments.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.upnp.servlets.ExtractStreamURLServlet;
import com.evvera.upnp.utils.didl.DIDLObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExtractStreamUrlServlet extends ExtractStreamURLServlet {

    final ProxyUrlResolver streamUrlBuilder;

    public ExtractStreamUrlServlet(ProxyUrlResolver streamUrlBuilder) {
		this.streamUrlBuilder = streamUrlBuilder;
    }

    private boolean redirectWithoutExtractor(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (findExtractorPath() == null) {
            Options options = Main.getInstance().getOptions();
            String streamUrlPath = String.format("%s/%s", options.makeContextPath("/stream"), StreamProxyServlet.getStreamTypeName(DIDLObject.ITEM));

            StringBuilder url = new StringBuilder();
            url.append("https://").append("stream-relay.example").append(":").append("58052");
            url.append(req.getRequestURI()).append("?").append(req.getQueryString());

            String redirectUrl = streamUrlBuilder.buildUrl(req.getLocalAddr(), req.getLocalPort(), streamUrlPath, url.toString(), null, false);

            log.info("sending redirect to: " + redirectUrl);
            resp.sendRedirect(redirectUrl.toString());
            return true;
        }
        return false;
    }

    private String findExtractorPath() {
        // youtube-dl is preferred over yt-dlp, and on Windows each name gets .exe. Only a file the
        // process can execute counts; if neither qualifies, the result is null.
        String toolsDir = Main.getInstance().getOptions().getYoutubeDlDir();
        File youtubeDl = new File(toolsDir, org.seamless.util.Platform.isWindows() ? "youtube-dl.exe" : "youtube-dl");
        if (youtubeDl.canExecute()) {
            return youtubeDl.getPath();
        }
        File ytdlp = new File(toolsDir, org.seamless.util.Platform.isWindows() ? "yt-dlp.exe" : "yt-dlp");
        if (ytdlp.canExecute()) {
            return ytdlp.getPath();
        }
        return null;
    }

    @Override
    protected String getValidatedURLParameter(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Null from the base check is passed straight back; the redirect check runs only for a
        // valid URL parameter.
        String urlParam = super.getValidatedURLParameter(req, resp);
        if (urlParam == null) {
            return null;
        }
        if (redirectWithoutExtractor(req, resp)) {
            return null;
        }
        log.info(String.format("%s: input URL: %s", req.getMethod(), urlParam));
        return urlParam;
    }

    @Override
    protected ProcessBuilder createExtractorProcessBuilder(List<String> extractorCmd) {
        // The incoming list is copied before the executable path is put first, so the caller's
        // list is unchanged. The path is looked up on disk again here.
        List<String> cmd = new ArrayList<>(extractorCmd);
        cmd.add(0, findExtractorPath());
        return new ProcessBuilder(cmd);
    }
}
