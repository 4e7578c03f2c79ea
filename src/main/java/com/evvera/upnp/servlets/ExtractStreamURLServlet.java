/*
 * Turns a web page URL into a direct media stream URL by running an external extractor process
 * that prints JSON, and serves the result over HTTP. GET answers with a redirect to the stream
 * URL, taken from a short-lived in-memory cache or from a fresh extractor run. POST writes the
 * extractor's JSON, or a list of playlist item URLs, straight to the response. Both paths first
 * pass through getValidatedURLParameter, which may decrypt a hex-encoded parameter. runExtractor
 * builds the command line, guards the process with a kill timer, interprets exit codes, parses the
 * JSON and fills the cache that getStreamURL reads; subclasses decide how the process is launched.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.crypto.PasswordCodec;
import com.evvera.common.utils.ExpiringValue;
import com.evvera.common.utils.TaskExecutors;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ProcessErrorStreamReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jupnp.http.RequestInfo;
import org.jupnp.util.io.HexBin;
import org.jupnp.model.ModelUtil;

public abstract class ExtractStreamURLServlet extends HttpServlet {
    protected final static Logger log = Logger.getLogger(ExtractStreamURLServlet.class.getName());
    public final static String SERVLET_PATH = "/extractstreamurl";

    public final static String AUDIO_ONLY_PARAM = "audio_only";
    public final static String EXPAND_PLAYLIST_PARAM = "expand_playlist";
    public final static String QUALITY_PARAM = "q";
    public final static String URL_PARAM = "url";

    /**
     * Used as the extractor's socket timeout (in seconds after dividing by 1000) and as the base
     * of the kill timer. YouTube and YouTube Music URLs get ten minutes instead of two.
     */
    public static int DEFAULT_TIMEOUT_MS = 120000;
    public static int DEFAULT_TIMEOUT_YT_MS = 10 * 60 * 1000;

    /**
     * Stream URLs from a single-item extraction stay cached for one minute; playlist entries
     * cached during expansion use five minutes instead.
     */
    private final static int CACHE_EXPIRATION_MS = 60 * 1000;
    private final static String audioOnlyYTParam = "140";
    /**
     * Maps the q parameter to the value passed with -f for YouTube URLs; a quality not in the map,
     * or a null one, adds no -f option.
     */
    private final static Map<String, String> qualityToYTParam = new HashMap<>();

    static {
        qualityToYTParam.put("1080p60", "22/18/36/94");
        qualityToYTParam.put("720", "22/18/36/94");
        qualityToYTParam.put("360", "18/22/36/94");
        qualityToYTParam.put("240", "36/18/22/94");
    }

    /**
     * Parameters not starting with http are treated as hex text holding an encrypted URL: the hex
     * is turned into bytes and then decrypted.
     */
    private static String decodeURL(String encodedURL) {
        return PasswordCodec.decrypt(HexBin.stringToBytes(encodedURL));
    }

    private static String makeCacheKey(String url, String quality, boolean audioOnly) {
        return url + quality + audioOnly;
    }

    private static boolean isYouTubeHost(String host) {
        // Matches youtu.be exactly and any host ending in youtube.com, so music.youtube.com counts
        // here too.
        return host != null && (host.equals("youtu.be") || host.endsWith("youtube.com"));
    }

    public static boolean isYouTubeMusicHost(String host) {
        return "music.youtube.com".equals(host);
    }

    public static int getUrlDefaultTimeoutMs(String url) {
        return isYouTubeURL(url) || isYouTubeMusicURL(url) ? DEFAULT_TIMEOUT_YT_MS : DEFAULT_TIMEOUT_MS;
    }

    public static boolean isYouTubeMusicURL(String url) {
        try {
            // A malformed URL is logged and reported as false rather than thrown.
            return isYouTubeMusicHost(new URL(url).getHost());
        } catch (MalformedURLException e) {
            log.warning("bad URL: " + e);
            return false;
        }
    }

    public static boolean isYouTubeURL(String url) {
        try {
            return isYouTubeHost(new URL(url).getHost());
        } catch (MalformedURLException e) {
            log.warning("bad URL: " + e);
            return false;
        }
    }

    // to be overridden by subclasses
    protected ProcessBuilder createExtractorProcessBuilder(List<String> extractorCmdLine) {
        // The list starts with the page URL, not a program name, so an override is expected to put
        // the extractor executable in front; the default passes the list unchanged.
        return new ProcessBuilder(extractorCmdLine);
    }

    /**
     * Keyed by makeCacheKey and shared by concurrent requests, hence the concurrent map.
     */
    private final Map<String, ExpiringValue<String>> _streamURLCache = new ConcurrentHashMap<>();

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String url = getValidatedURLParameter(request, response);
        if (url == null)
            return;

        String quality = request.getParameter(QUALITY_PARAM);
        boolean audioOnly = JettyUtils.getBooleanRequestParameter(request, AUDIO_ONLY_PARAM, false);
        // Returns null when the extractor cannot be started, fails with a known message, or
        // reports a playlist, since no single stream URL is recorded for a playlist.
        String redirectURL = getStreamURL(url, quality, audioOnly);

        if (redirectURL == null && ModelUtil.ANDROID_RUNTIME) {
            int forwardHttpPort = 58052;
            // On Android a failed lookup is handed to a relay: the redirect goes to a fixed https
            // host and port, carrying the path and query of this request.
            redirectURL = new URL("https", "streamrelay.example", forwardHttpPort, new URL(RequestInfo.getRequestFullURL(request)).getFile()).toString();
        }

        if (redirectURL == null) { // no stream URL and no relay to fall back on
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        log.info("redirecting to " + redirectURL);
        response.sendRedirect(redirectURL);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String url = getValidatedURLParameter(request, response);
        if (url == null)
            return;

        // POST writes the extractor output into the response itself, so the returned stream URL is
        // not needed here.
        runExtractor(response, url, getUrlDefaultTimeoutMs(url), request.getParameter(QUALITY_PARAM), JettyUtils.getBooleanRequestParameter(request, AUDIO_ONLY_PARAM, false), JettyUtils.getBooleanRequestParameter(request, EXPAND_PLAYLIST_PARAM, false));
    }

    /**
     * Gets URL parameter (which can be a plain URL or the encoding of such a URL), validates URL.
     * @param request client request
     * @param response client response
     * @return a valid URL or null.
     */
    protected String getValidatedURLParameter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String url = request.getParameter(URL_PARAM);
        if (url == null) {
            JettyUtils.sendBadRequest(response, "Missing url parameter");
            return null;
        }

        if (!url.startsWith("http"))    // decode url if not starting with http(s)
            url = decodeURL(url);

        try {
            // Used only to check syntax; the parsed object is discarded.
            new URL(url);
        } catch (MalformedURLException e) {
            log.warning("invalid url parameter: " + url);
            JettyUtils.sendBadRequest(response, "Invalid url parameter");
            return null;
        }

        String method = request.getMethod();
        log.info(String.format("%s: input URL: %s", method, url));

        return url;
    }

    private String getStreamURL(String url, String quality, boolean audioOnly) throws IOException {
        // remove expired entries from cache
        synchronized (_streamURLCache) {
            // Expired entries are purged on each call before the lookup, so stale values are
            // dropped first. Removing entries while iterating is permitted by ConcurrentHashMap.
            for (Map.Entry<String, ExpiringValue<String>> entry : _streamURLCache.entrySet()) {
                if (entry.getValue().isExpired()) {
                    _streamURLCache.remove(entry.getKey());
                }
            }
        }

        ExpiringValue<String> cacheValue = _streamURLCache.get(makeCacheKey(url, quality, audioOnly));
        if (cacheValue == null) {
            // A miss runs the extractor synchronously with no response object. Nothing is written
            // to the client, and playlists are not expanded.
            return runExtractor(null, url, getUrlDefaultTimeoutMs(url), quality, audioOnly, false);
        } else {
            log.info("got cache entry for " + url);
            return cacheValue.getValue();
        }
    }

    private String runExtractor(HttpServletResponse response, String url, int timeoutMS, String quality, boolean audioOnly, boolean expandPlaylist) throws IOException {
        // The URL comes first, and the output read below is parsed as JSON. The socket timeout is
        // in seconds, e.g. 120000 ms becomes 120.
        List<String> extractorCmdLine = new ArrayList<>(Arrays.asList(url, "--no-cache-dir", "-J", "--socket-timeout", String.valueOf(timeoutMS / 1000)));

        if (!expandPlaylist) {
            // Without expansion the extractor is asked for a flat listing, and the playlist branch
            // below builds the item URLs itself.
            extractorCmdLine.add("--flat-playlist");
        }

        if (isYouTubeURL(url)) {
            String format = null;

            // Audio-only takes precedence over any requested quality.
            if (audioOnly)
                format = audioOnlyYTParam;
            else
                format = qualityToYTParam.get(quality);

            if (format != null)
                extractorCmdLine.addAll(Arrays.asList("-f", format));
        }

        ProcessBuilder pb = createExtractorProcessBuilder(extractorCmdLine);

        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {

            // A process that cannot be started is reported as 503 to POST callers and as null to
            // getStreamURL.
            String extractorCrashMessage = String.format("extractor args: %s\nextractor exception: %s\n", StringUtils.join(extractorCmdLine, " "), e);
            log.warning(extractorCrashMessage);

            if(response != null)
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE /*503*/);

            return null;
        }
        log.info(String.format(Locale.ROOT, "extractor process started, timeout: %d ms: %s", timeoutMS, StringUtils.join(pb.command(), " ")));

        // stderr is drained on a separate task, so a full error pipe cannot block the process
        // while stdout is copied below.
        final Future<String> stdErrFuture = Config.INSTANCE.getTaskExecutor().submit("ExtractStreamURLServlet-ProcessErrorStreamReader", new ProcessErrorStreamReader(p));

        ScheduledExecutorService xctor = TaskExecutors.newScheduledExecutor("ExtractStreamURLServlet-KillProcess");
        // If the process runs 5 seconds past its own timeout (e.g. 125000 ms for the 120000 ms
        // default), it is destroyed and its stdout closed. Closing stdout unblocks the copy below.
        ScheduledFuture<?> killFut = xctor.schedule(() -> {
            p.destroy();
            IOUtils.closeQuietly(p.getInputStream());
            log.warning("force killed unresponding extractor process");
        }, timeoutMS + 5000, TimeUnit.MILLISECONDS);
        xctor.shutdown();

        try {

            ByteArrayOutputStream jsonDataStream = new ByteArrayOutputStream();

            // Blocks until stdout ends, either when the process exits or when the kill timer
            // closes the stream.
            IOUtils.copy(p.getInputStream(), jsonDataStream);

            int retval = p.waitFor();

            if (retval != 0) {
                String extractorErrorMsg = String.format(Locale.ROOT, "extractor error exit code=%d", retval);
                log.warning(extractorErrorMsg);

                String extractorOutput = ProcessErrorStreamReader.readStdErr(stdErrFuture);
                log.warning(String.format("extractor output: \n\n%s\n", extractorOutput));

                // An expanded playlist that fails with exit code 1 is retried once without
                // expansion. The retry passes expandPlaylist false, so it cannot recurse again.
                if (retval == 1 && expandPlaylist) {
                    log.warning("retrying with --flat-playlist");
                    return runExtractor(response, url, timeoutMS, quality, audioOnly, false);
                }

                // Exit code 1 with no stderr, or with none of the three listed messages, is thrown
                // as an IOException. Any other non-zero code, or 1 with one of those messages,
                // ends as 503 or null.
                if (retval == 1 && (extractorOutput == null || (!extractorOutput.contains("Traceback")
						&& !extractorOutput.contains("HTTP Error 301: Moved Permanently")
						&& !extractorOutput.contains("CANNOT LINK EXECUTABLE")))) {
						throw new IOException(extractorErrorMsg);
				}

                if(response != null)
                    response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE /*503*/);

                return null;
            }

            log.info("extractor finished");
            // All of stdout is decoded as UTF-8 and parsed as a single JSON object.
            String jsonStr = jsonDataStream.toString("UTF-8");
            String streamURL = null;
            byte[] responseData;

            try {

                org.json.JSONObject jsonObject = new org.json.JSONObject(jsonStr);

                // Playlist results record no single stream URL, so streamURL stays null for them.
                if ("playlist".equals(jsonObject.optString("_type"))) {
                    log.info("playlist found: extracting item URLs");

                    org.json.JSONArray itemURLs = new org.json.JSONArray();
                    org.json.JSONArray entries = jsonObject.optJSONArray("entries");

                    if (entries != null) {
                        for (int i = 0; i < entries.length(); i++) {
                            org.json.JSONObject entry = entries.getJSONObject(i);

                            // When expanding, each entry's own stream URL is cached under its
                            // webpage_url for five minutes, so a later GET for that item skips the
                            // extractor. Nothing is added to itemURLs because the raw JSON is
                            // returned instead.
                            if (expandPlaylist) {
                                String title = entry.optString("title");
                                String formatURL = entry.optString("url");

                                if (StringUtils.isEmpty(formatURL)) {
                                    log.warning(String.format("runExtractor: discarding entry with no stream URL in playlist: %s", title));
                                } else {
                                    String entryWebpageURL = entry.optString("webpage_url");
                                    if (StringUtils.isEmpty(entryWebpageURL)) {
                                        log.warning(String.format("runExtractor: discarding entry with no webpage_url in playlist: %s", title));
                                        continue;
                                    }

                                    _streamURLCache.put(makeCacheKey(entryWebpageURL, quality, audioOnly), new ExpiringValue<>(formatURL, 5 * 60 * 1000));
                                }
                                continue;
                            }

                            // Without expansion an item prefers webpage_url and falls back to url
                            // when that is empty or equals the playlist URL. It is skipped if the
                            // result is still empty or equal.
                            String itemURL = entry.optString("webpage_url");
                            if (StringUtils.isEmpty(itemURL) || itemURL.equals(url))
                                itemURL = entry.optString("url");

                            if (StringUtils.isEmpty(itemURL) || itemURL.equals(url)) {
                                continue;
                            }

                            // Values starting with http are kept as they are; other values go
                            // through the URI check below.
                            if (itemURL.startsWith("http")) {
                                itemURLs.put(itemURL);
                                continue;
                            } else {
                                try {
                                    URI itemURI = new URI(itemURL);
                                    if (itemURI.getScheme() == null) {
                                        String itemIE = entry.optString("ie_key");
                                        if ("Youtube".equals(itemIE)) {
                                            itemURL = String.format("https://%s.youtube.com/watch?v=%s", audioOnly ? "music" : "www", itemURL);
                                        } else {
                                            log.warning("skipping playlist entry with no specified URL scheme: " + itemURL);
                                            continue;
                                        }
                                    }
                                } catch (URISyntaxException e) {
                                    log("discarding malformed URL: " + e);
                                    continue;
                                }
                            }

                            itemURLs.put(itemURL);
                        }
                    }

                    // POST with expansion returns the extractor's JSON untouched; otherwise the
                    // body is a JSON array of item URLs.
                    responseData = expandPlaylist ? jsonDataStream.toByteArray() : itemURLs.toString().getBytes("UTF-8");
                } else {
                    String extractorName = jsonObject.optString("extractor");
                    if (extractorName != null && extractorName.startsWith("tunein")) {
                        // for TuneIn URLs, pick the highest bitrate format that responds with http 200
                        streamURL = getTuneInStreamURL(jsonObject);
                        if(streamURL == null)
                            throw new IOException("stream URL is empty");

                        // The chosen URL is written back into the JSON, so POST callers see the
                        // same stream that GET would redirect to.
                        jsonObject.put("url", streamURL);
                        responseData = jsonObject.toString().getBytes("UTF-8");
                    } else {
                        streamURL = jsonObject.optString("url");
                        responseData = jsonDataStream.toByteArray();
                    }

                    // An empty url field fails the request rather than caching an empty value.
                    if (StringUtils.isEmpty(streamURL))
                        throw new IOException("stream URL is empty");

                    _streamURLCache.put(makeCacheKey(url, quality, audioOnly), new ExpiringValue<>(streamURL, CACHE_EXPIRATION_MS));
                }

            } catch (org.json.JSONException e) {
                // Unparsable output is rethrown with the full text included.
                throw new IOException("failed to parse JSON: " + jsonStr, e);
            }

            // GET lookups pass no response and use only the returned URL.
            if (response != null) {
                response.setContentType("text/plain;charset=utf-8");
                InputStream wrapped = new ByteArrayInputStream(responseData);
                IOUtils.copy(wrapped, response.getOutputStream());
            }

            return streamURL;

        } catch (InterruptedException e) {
            // Interruption while waiting is reported as an IOException, the only checked exception
            // doGet and doPost declare.
            throw new IOException("extractor interrupted");
        } catch (Throwable e) {
            log.warning(org.seamless.util.Throwables.getStackTraceAsString(e));
            throw e;
        } finally {
            // Cleanup runs on every path, including after a retry, whose own call cleans up its
            // own process. It cancels the stderr reader and kill timer, destroys the process if
            // still running and closes its three streams.
            stdErrFuture.cancel(true);
            killFut.cancel(true);

            p.destroy();

            // close all process streams
            IOUtils.closeQuietly(p.getInputStream());
            IOUtils.closeQuietly(p.getOutputStream());
            IOUtils.closeQuietly(p.getErrorStream());
        }
    }

    private static void logProcessOutput(Future<String> stdErrFuture) throws InterruptedException {
        String extractorOutput = ProcessErrorStreamReader.readStdErr(stdErrFuture);

        log.warning(String.format("extractor output: \n\n%s\n", extractorOutput));
    }

    /**
     * One entry of the TuneIn formats array. A missing url makes the constructor throw and the
     * entry is skipped; a missing abr reads as 0.
     */
    static class MediaFormat {
        public String url;
        Integer abr;

        public MediaFormat(org.json.JSONObject entry) {
            url = entry.getString("url");
            abr = entry.optInt("abr");
        }
    }

    /**
     * Returns the format with the highest abr that answers a GET with status 200. It returns null
     * when formats is missing or no format does.
     */
    private String getTuneInStreamURL(org.json.JSONObject jsonObject) {
        org.json.JSONArray formats = jsonObject.optJSONArray("formats");
        if(formats == null) {
            log.warning("TuneIn: cannot get 'formats' key in json");
            return null;
        }

        List<MediaFormat> mediaFormats = new ArrayList<>();

        for(int i=0; i < formats.length(); i++) {
            try {
                mediaFormats.add(new MediaFormat(formats.getJSONObject(i)));
            } catch (org.json.JSONException e) {
                log.warning("TuneIn: skipping media format: " + e);
            }
        }

        // Sorted by abr in descending order, e.g. 128, 64, 0, so the first reachable format has
        // the best bitrate.
        mediaFormats.sort((o1, o2) -> o2.abr.compareTo(o1.abr));

        for(MediaFormat f: mediaFormats) {
            log.info(String.format(Locale.ROOT, "TuneIn: examining: %s / %d", f.url, f.abr));
            try {
                // Each probe is a separate GET with a timeout of 5000. Any status other than 200,
                // or an I/O failure, moves on to the next format.
                if (HttpUtils.getStatusCode(Config.INSTANCE.getHttpClient(), f.url, 5000, HttpUtils.HttpMethod.GET) != 200)
                    continue;
            } catch (IOException e) {
                log.warning("TuneIn: failed to get http response code from: " + f.url);
                continue;
            }

            return f.url;
        }

        log.warning("TuneIn: no stream with http response 200 found");
        return null;
    }
}
