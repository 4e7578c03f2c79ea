/*
 * Extracts every subtitle track of a media URL in one ffmpeg run and returns them to the client as
 * a zip archive. doGet resolves the url parameter and probes it for subtitle tracks. It adds one
 * SRT output per track to a single ffmpeg command, then zips the temporary output files into the
 * response and deletes them.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.ZipArchiver;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.media.ProbeResult;
import com.evvera.upnp.media.TrackInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class ExtractAllSubtitlesServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(ExtractAllSubtitlesServlet.class.getName());
    public final static String SERVLET_PATH = "/extractallsubs";
    /**
     * ffmpeg's -timeout value in microseconds: 10000000 µs is 10 seconds.
     */
    public final static String TIMEOUT_MICROSEC = "10000000";
    ProxyUrlResolver _urlEncoder;

    public ExtractAllSubtitlesServlet(ProxyUrlResolver urlEncoder) {
        super();
        _urlEncoder = urlEncoder;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String inputUrl = request.getParameter("url");

        if (inputUrl == null) {
            JettyUtils.sendNotFoundError(response, "missing parameter");
            return;
        }

        inputUrl = TranscodeClient.resolveUrl(inputUrl);

        // -y is needed because each output file already exists as an empty temp file, and ffmpeg
        // would otherwise not overwrite it without asking.
        List<String> ffmpegArgs = new ArrayList<>(Arrays.asList("ffmpeg", "-timeout", TIMEOUT_MICROSEC, "-y", "-i", inputUrl));

        ProbeResult probeResult = FFMpegUtils.getCachedFFProbeInfo(inputUrl, null, JettyUtils.getHttpHeadersParam(request), Config.INSTANCE.getAllowCloudFfprobe());
        List<File> subtitleFiles = new ArrayList<>();
        List<String> subtitleFileNames = new ArrayList<>();

        try {

            for (TrackInfo trackInfo : probeResult.getSubtitleTracks()) {
                File subFile = File.createTempFile("bubblesubtitle", null);
                subtitleFiles.add(subFile);
                // Zip entries are named by the track's stream index, e.g. a track at index 3
                // becomes entry "3". Names are kept in the same order as subtitleFiles so the
                // archiver can pair them.
                subtitleFileNames.add(String.valueOf(trackInfo.index));

                // Each track adds its own -map 0:N and SRT output file, so one ffmpeg pass over
                // the input writes all tracks.
                ffmpegArgs.addAll(Arrays.asList("-map", String.format(Locale.ROOT, "0:%d", trackInfo.index), "-c:0", "srt", "-f", "srt", subFile.getPath()));
            }

            log.info("extracting subtitles from: " + inputUrl);
            FFMpegUtils.runFFMPEG(ffmpegArgs, null); // ffmpeg writes the subtitles to the files

            response.setContentType("application/octet-stream");
            // The size is unknown until the zip is written, so -1 is set and the connection is
            // closed to end the body.
            response.setContentLength(-1);
            response.setHeader("Connection", "close");

            ZipArchiver.writeFilesToZip(response.getOutputStream(), subtitleFiles, subtitleFileNames);
        } finally {
            // Runs even when ffmpeg or the zip write fails, so every temp file created so far is
            // removed.
            for (File subFile : subtitleFiles) {
                FileUtils.deleteQuietly(subFile);
            }
        }

    }
}
