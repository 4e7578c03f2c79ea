/*
 * Extracts one subtitle stream from a media URL as SRT and streams it straight to the client.
 * doGet requires url and index, resolves the URL, and runs ffmpeg with its output sent to stdout,
 * which is copied into the response.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.upnp.media.TranscodeClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExtractSubtitleServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(ExtractSubtitleServlet.class.getName());
    public final static String SERVLET_PATH = "/extractsub";
    ProxyUrlResolver _urlEncoder;

    public ExtractSubtitleServlet(ProxyUrlResolver urlEncoder) {
        super();
        _urlEncoder = urlEncoder;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String inputUrl = request.getParameter("url");
        Integer streamIndex = NetFileUtils.parseIntOrNull(request.getParameter("index"));

        // An index the parser turns into null is rejected the same way as a missing one.
        if (inputUrl == null || streamIndex == null) {
            JettyUtils.sendNotFoundError(response, "missing parameter");
            return;
        }

        inputUrl = TranscodeClient.resolveUrl(inputUrl);

        // -map 0:N picks stream N of the single input, e.g. index 2 gives 0:2. "-" sends the SRT
        // to stdout, and the 10000000 µs timeout is 10 seconds.
        ArrayList<String> ffmpegArgs = new ArrayList<>(Arrays.asList("ffmpeg", "-timeout", "10000000", "-i", inputUrl, "-map", String.format(Locale.ROOT, "0:%d", streamIndex), "-c:0", "srt", "-f", "srt", "-"));

        log.info("extracting subtitles from: " + inputUrl);
        FFMpegUtils.runFFMPEG(ffmpegArgs, response.getOutputStream());
    }
}
