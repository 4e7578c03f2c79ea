/*
 * Serves GET requests on /ffprobe by probing the media at the "url" request parameter and writing
 * ffprobe's text output back. Headers taken from the request are passed on to the probe.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.upnp.media.ProbeResult;
import com.evvera.upnp.media.TranscodeClient;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FFProbeServlet extends HttpServlet {
    public static final String SERVLET_PATH = "/ffprobe";
    ProxyUrlResolver _urlEncoder;

    public FFProbeServlet(ProxyUrlResolver urlEncoder) {
        _urlEncoder = urlEncoder;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String url = req.getParameter("url");

        if (url == null) {
            JettyUtils.sendNotFoundError(resp, "missing parameter");
            return;
        }

        url = TranscodeClient.resolveUrl(url);

        final String ext = req.getParameter("ext");

        ProbeResult probeResult;

        if ("json".equals(req.getParameter("format")))
            probeResult = FFMpegUtils.getFFProbeInfoLocal(url, ext, JettyUtils.getHttpHeadersParam(req), 1000 * Config.INSTANCE.getFFprobeTimeoutSec(), true);
        else
            probeResult = FFMpegUtils.getCachedFFProbeInfo(url, ext, JettyUtils.getHttpHeadersParam(req), true);

        // A result without output text is answered with 404 instead of an empty body.
        if (probeResult.getOutput() == null) {
            resp.sendError(404, "empty ffprobe body");
            return;
        }

        resp.getWriter().write(probeResult.getOutput());
    }
}
