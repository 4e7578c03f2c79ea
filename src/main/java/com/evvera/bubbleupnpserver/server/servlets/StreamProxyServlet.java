/*
 * Serves stream requests of the form /stream/<type>/<token>. The token is resolved to a source
 * URL, and the request is then proxied unchanged, run through ffmpeg for audio or video
 * transcoding, or forwarded to an image transcoding path. service picks the route from the type
 * segment and the query parameters; when none applies, the inherited proxy handles the request,
 * using proxyHttpURI, customizeExchange and createHttpExchange overridden here. Audio can be
 * streamed straight from ffmpeg, sent as WAV or raw L16 PCM with computed lengths and byte-range
 * seeking, or written to a seekable cached MP3 that is served once complete. Every transcode holds
 * the shared system sleep manager while it runs.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.SystemSleepManager;
import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.ProcessErrorStreamReader;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.ProxyUrlResolver.ProxyPath;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.RedirectResolver;
import com.evvera.common.utils.WavUtils;
import com.evvera.common.utils.crypto.PasswordCodec;
import com.evvera.upnp.media.TrackInfo;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.FFMPEGCapabilities;
import com.evvera.upnp.servlets.FFMpegUtils;
import com.evvera.upnp.servlets.JettyUtils;
import com.evvera.upnp.servlets.ProxyServlet;
import com.evvera.upnp.utils.didl.DIDLObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.NullInputStream;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.B64Code;

public class StreamProxyServlet extends ProxyServlet {
	final static private Logger LOG = Logger.getLogger(StreamProxyServlet.class.getName());

	/**
	 * Only these kbit/s values are accepted by the bitrate parameter of audio transcoding; each
	 * becomes an ffmpeg -ab value in bit/s, e.g. 192 gives 192000.
	 */
	public static final List<Integer> VALID_BITRATES = Arrays.asList(64, 128, 192, 256, 320);
    public static final List<Integer> SPECIAL_BITRATES = Arrays.asList(245);
    /**
     * The only options a client may pass in the video args parameter; transcodeVideo rejects any
     * other option name and any option left without a value.
     */
    static final List<String> VIDEO_USER_OPTIONS = Arrays.asList("-map", "-ab", "-c:s");
	
	/**
	 * Decodes stream tokens into source URLs; service and proxyHttpURI both call it with the same
	 * token and flag.
	 */
	private ProxyUrlResolver urlResolver;
    /**
     * Created in init from the shared HTTP client of Main and used only by proxyHttpURI to resolve
     * the final source URI.
     */
    private RedirectResolver redirectResolver;

    @Override
    protected String getServletName() {
        return StreamProxyServlet.class.getSimpleName();
    }

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Puts content-length in the inherited _DontProxyHeaders set, so the proxied response does
		// not take the upstream Content-Length.
		_DontProxyHeaders.add("content-length");
        redirectResolver = new RedirectResolver(Main.getInstance().getHttpClient());
	}

	/**
	 * The resolver is kept as given; the sleep manager goes to the base class, where service uses
	 * it as _systemSleepManager around each transcode.
	 */
	public StreamProxyServlet(String webContextPath, ProxyUrlResolver urlResolver, SystemSleepManager systemSleepManager) {
        super(webContextPath, systemSleepManager);
		this.urlResolver = urlResolver;
	}

    @Override
    protected void customizeExchange(HttpExchange exchange, HttpServletRequest request) {
        super.customizeExchange(exchange, request);

        // Requests to one fixed host and port get HTTP Basic credentials, built as login:password
        // from two constants decoded by PasswordCodec and then Base64-encoded by B64Code. Other
        // upstream hosts get no extra header.
        if (exchange.getAddress().getHost().contains("webservices-host.example") && exchange.getAddress().getPort() == 58052) {
            exchange.getRequestFields().add("Authorization", "Basic " + B64Code.encode(String.format("%s:%s", PasswordCodec.decode(Constants.WEB_SERVICES_LOGIN), PasswordCodec.decode(Constants.WEB_SERVICES_PASSWORD))));
        }
    }

    /**
     * Builds the upstream target for requests that service hands to the inherited proxy, from the
     * path that includes the /stream prefix.
     */
    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String proxyHost, int proxyPort, String proxyPath) throws MalformedURLException {
        // format: http://host:port/stream/streamType/streamToken

        String[] splt = proxyPath.split("/");
        // Splitting "/stream/audio/TOKEN" on '/' yields "", "stream", "audio" and "TOKEN", so
        // exactly four parts are required; a missing token or an extra segment is rejected as
        // malformed.
        if (splt.length != 4) {
            String error = "bad proxy stream path request: " + proxyPath;
            LOG.warning(error);
            throw new MalformedURLException(error);
        }

        // The token may still carry a query string here, e.g. "abc?bitrate=128" is cut to "abc"
        // before decoding.
        String streamToken = splt[3];
        {
            int qIndex = streamToken.indexOf('?');
            if (qIndex != -1)
                streamToken = streamToken.substring(0, qIndex);
        }

        // The false flag matches the call in service, so both routes decode a token the same way.
        ProxyPath pp = urlResolver.parseProxyPath(streamToken, false);

        if (pp == null || pp.getUrl() == null) {
            String error = "error decoding proxy stream path request: " + proxyPath;
            LOG.warning(error);
            throw new MalformedURLException(error);
        }

        String url = pp.getUrl();
        URI uri = URI.create(url);

        // Redirects of the source are resolved with the client's HTTP header parameters, unless
        // the request carries noredirect, in which case the decoded URL is used as it is.
        if (request.getParameter("noredirect") == null) {
            uri = redirectResolver.getFinalURI(uri, JettyUtils.getHttpHeadersParam(request));
        }

        LOG.info(String.format("proxy stream request %s => %s", proxyPath, uri));

        // The final URL passes through the global Config rewrite before it becomes the Jetty
        // target.
        return new HttpURI(Config.INSTANCE.rewriteURL(uri.toString()));
    }

    /**
     * Maps a request to a cache file: the MD5 hex of the request URI, '_', and, if present, the
     * query string plus '_'. For example URI "/stream/audio/t" with query "seekable=1" hashes
     * "/stream/audio/t_seekable=1_", so different queries get different files. Returns null when
     * no web file cache directory is set, which turns caching off.
     */
    private File getTranscodeCacheFile(HttpServletRequest request) {
        File cacheDir = Main.getInstance().getWebFileCacheDir();
        if (cacheDir == null)
            return null;

        StringBuilder sb = new StringBuilder(request.getRequestURI());
        sb.append("_");
        if (request.getQueryString() != null) {
            sb.append(request.getQueryString());
            sb.append("_");
        }
        String basename = NetFileUtils.md5Hex(sb.toString());

        // The name ends in .mp3 whatever format was requested.
        String cacheFilename = String.format("%s.mp3", basename);
        return new File(cacheDir, cacheFilename);
    }

    /**
     * The file is not read here: the request is forwarded within this context to /cache/<name>,
     * and a missing dispatcher gives an internal error response.
     */
    private void serveCachedFile(HttpServletRequest request, HttpServletResponse response, File cacheFile) throws IOException, ServletException {
        LOG.info("serving transcoded cached file: " + cacheFile);
        RequestDispatcher cacheRequestDispatcher = request.getRequestDispatcher(String.format("/cache/%s", cacheFile.getName()));
        if (cacheRequestDispatcher == null) {
            JettyUtils.sendInternalError(response, "Cannot get cache request dispatcher");
            return;
        }

        cacheRequestDispatcher.forward(request, response);
    }

    /**
     * Builds the ffmpeg command in args, sets the response headers, and runs ffmpeg unless the
     * request is HEAD. A null format means MP3, "wav" and "s16be" select 44.1 kHz stereo 16-bit
     * PCM, and a given bitrate must be in VALID_BITRATES. Validation failures send a status and
     * return before ffmpeg starts.
     */
    private void transcodeAudio(HttpServletRequest request, HttpServletResponse response, String url, String format, String bitrate) throws IOException, ServletException {
        boolean streamingWAV = "wav".equals(format);
        boolean streamingL16LPCM = "s16be".equals(format);
        boolean streamingPCM = streamingWAV || streamingL16LPCM;

        if (format == null) {
            format = "mp3";
        } else if (streamingWAV) {
            format = "s16le"; // ffmpeg outputs raw pcm_s16le, the WAV header is written separately
        }
        Map headers = JettyUtils.getHttpHeadersParam(request);

        List<String> args = new ArrayList<>();
        File cacheFile = null;
        // Byte offset from a Range request, counted from the start of the body, including the WAV
        // header if there is one.
        long wavRangePosition = 0;
        // Content-Length sent for WAV or PCM; it stays 0 unless the response is a Jetty Response.
        long wavRequestLength = 0;
        // Expected PCM bytes from ffmpeg, used to pad a short output with silence; 0 means no
        // padding.
        long durationInBytes = 0;

        args.add("ffmpeg");

        // Input options come before -i url so that they apply to the source; the client's HTTP
        // header parameters are passed along.
        args.addAll(FFMpegUtils.getFFmpegL16InputArgs(url, headers));

        String fileExtension = NetFileUtils.getFileExtension(request.getPathInfo());

        if (streamingPCM) {
            // PCM output needs a known duration to compute lengths. Probe results may come from a
            // cache, and cloud probing is used unless the options disable it.
            TrackInfo streamInfo = FFMpegUtils.getCachedFFProbeInfo(url, fileExtension, JettyUtils.getHttpHeadersParam(request), !Main.getInstance().getOptions().getDisableCloudFfprobe()).getFirstAudioStream();
            if (streamInfo == null) {
                String error = "cannot get stream duration";
                LOG.warning(error);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, error);
                return;
            }

            LOG.info("codec: " + streamInfo.codec);
            LOG.info("duration: " + streamInfo.durationOverride);
            // Byte rate for 44.1 kHz, 2 channels, 2 bytes per sample, the same format that ffmpeg
            // is told to produce further down.
            int bytesPerWallClockSecond = WavUtils.getBytesPerSecond(44100, 2, 2);

            long totalWavRequestLength;
            if (streamInfo.durationOverride > 0) {
                int headerLength = streamingWAV ? 44 : 0;
                // With B bytes per second and a 10.5 s track, durationInBytes is ceil(10.5 * B),
                // and the WAV total adds the 44 header bytes to it.
                durationInBytes = (long) Math.ceil(bytesPerWallClockSecond * streamInfo.durationOverride);
                totalWavRequestLength = headerLength + durationInBytes;

                String rangeRequest = request.getHeader("Range");

                if (rangeRequest != null) {
                    LOG.info("range request: " + rangeRequest);
                    // Only the start of "bytes=N-" is read; a range such as "bytes=100-200" still
                    // matches, its end is ignored, and the response runs to the end.
                    Pattern pat = Pattern.compile("^bytes=(\\d+)-");
                    Matcher matcher = pat.matcher(rangeRequest);
                    if (!matcher.find() || matcher.groupCount() != 1) {
                        LOG.warning("cannot handle range request: " + rangeRequest);
                        response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        return;
                    }

                    try {
                        // A number too big for a long also ends here with 416.
                        wavRangePosition = Long.parseLong(matcher.group(1));
                    } catch (NumberFormatException e) {
                        response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        return;
                    }
                }
                // A start inside the 44-byte WAV header cannot be produced from a time offset, so
                // it is refused; for raw PCM headerLength is 0 and any positive start passes.
                if (wavRangePosition > 0) {
                    if (wavRangePosition < headerLength) {
                        LOG.warning("cannot handle range request: " + rangeRequest);
                        response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        return;
                    }

                    // Example with total T and Range "bytes=1044-" on WAV: Content-Range is "bytes
                    // 1044-(T-1)/T", ffmpeg seeks by the duration of 1000 PCM bytes, and 1000 is
                    // taken off durationInBytes.
                    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                    response.setHeader("Content-Range", String.format(Locale.US, "bytes %d-%d/%d", wavRangePosition, totalWavRequestLength - 1, totalWavRequestLength));
                    args.addAll(Arrays.asList("-ss", String.format(Locale.ROOT, "%f", WavUtils.getDuration(wavRangePosition - headerLength, bytesPerWallClockSecond))));
                    durationInBytes -= wavRangePosition - headerLength; // the PCM bytes from the seek position on
                }

                // Only Jetty's Response offers setLongContentLength. Other responses get no length
                // and a closed connection, so closing the connection marks the end of the body.
                if (response instanceof Response) {
                    // Bytes actually sent: the total minus the range start, e.g. T - 1044 in the
                    // example above.
                    wavRequestLength = totalWavRequestLength - wavRangePosition;
                    ((Response) response).setLongContentLength(wavRequestLength);
                } else {
                    response.setContentLength(-1);
                    response.setHeader("Connection", "close");
                }

                // Ranges are advertised only when the duration is known, since a byte offset is
                // turned into a seek time through the byte rate.
                response.setHeader("Accept-Ranges", "bytes");
            } else if (!streamingWAV) {
                response.setContentLength(-1);
                response.setHeader("Connection", "close");
            }  else {
                String error = "cannot transcode to WAV stream with unknown duration";
                LOG.warning(error);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, error);
                return;
            }
        } else {
            // Other formats may be written to a cache file first, so that a finished file with a
            // known length can be served and seeked. This is turned on globally by the options or
            // per request by a seekable parameter.
            boolean seekable = Main.getInstance().getOptions().getTranscodedAudioSeekable() || request.getParameter("seekable") != null;
            if (seekable) {
                cacheFile = getTranscodeCacheFile(request);
                if (cacheFile != null) {
                    // A cached transcode for the same URI and query is served without running
                    // ffmpeg.
                    if (cacheFile.exists()) {
                        serveCachedFile(request, response, cacheFile);
                        return;
                    } else {
                        // seekable transcode request, cache does not exist

                        Long contentLength = HttpUtils.getContentLength(Main.getInstance().getHttpClient(), url, headers);
                        // The cache path is kept only if the source reports a length and ffprobe
                        // finds an audio stream whose duration is known and within the configured
                        // maximum. Otherwise cacheFile becomes null and the output streams
                        // directly.
                        if (contentLength != null && contentLength >= 0) {
                            try {
                                TrackInfo streamInfo = FFMpegUtils.getCachedFFProbeInfo(url, fileExtension, JettyUtils.getHttpHeadersParam(request), !Main.getInstance().getOptions().getDisableCloudFfprobe()).getFirstAudioStream();
                                if (streamInfo == null) {
                                    LOG.warning("not generating seekable transcode: no audio stream");
                                    cacheFile = null;
                                } else if (streamInfo.durationOverride < 0 || streamInfo.durationOverride > Main.getInstance().getOptions().getTranscodeAudioSeekableMaxTrackDurationSec()) {
                                    LOG.warning("not generating seekable transcode: unknown or too long duration: " + streamInfo.durationOverride);
                                    cacheFile = null;
                                }
                            } catch (Exception e) {
                                LOG.warning("not generating seekable transcode: failed to get probe info: " + e);
                                cacheFile = null;
                            }
                        } else {
                            LOG.warning("not generating seekable transcode: no Content-Length in source");
                            cacheFile = null;
                        }
                    }
                }
            }
        }

        // Every argument added after -i applies to the output.
        args.addAll(Arrays.asList("-i", url));

        if (bitrate == null) {
            LOG.info(String.format("begin transcoding %s ...(%s)", format, url));
        } else {
            int bitrateInt = -1;

            try {
                bitrateInt = Integer.parseInt(bitrate);
            } catch (NumberFormatException e) {
                String error = "invalid bitrate parameter: " + bitrate;
                LOG.warning(error);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, error);
                return;
            }

            if (!VALID_BITRATES.contains(bitrateInt)) {
                String error = "invalid bitrate: " + bitrateInt;
                LOG.warning(error);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, error);
                return;
            }

            // kbit/s to bit/s, e.g. "128" becomes -ab 128000.
            args.addAll(Arrays.asList("-ab", String.valueOf(bitrateInt * 1000)));
            // At 64 kbit/s, the lowest allowed value, the output switches to Ogg Vorbis when it is
            // available, replacing the requested format.
            if (bitrateInt <= 64 && Main.getInstance().getOptions().isOggTranscodingAvailable())
                format = "ogg";
            LOG.info(String.format("begin transcoding %s @ %dK...(%s)", format, bitrateInt, url));
        }

        if (format.equals("mp3")) {
            // use id3v2.3 tags
            if (BitUtils.hasAllFlags(Main.getInstance().getOptions().getFFMPEGCapabilities(), FFMPEGCapabilities.MP3_ID3V2_OPTION)) {
                args.addAll(Arrays.asList("-id3v2_version", "3"));
            }
        } else if (format.equals("ogg")) {
            args.addAll(Arrays.asList("-ar", "44100", "-acodec", "libvorbis"));
        } else if (streamingPCM) {
            // PCM is resampled to 44.1 kHz stereo, matching the rate used for every length, range
            // and header calculation above.
            args.addAll(Arrays.asList("-ar", "44100", "-ac", "2"));
        } else if (format.equals("flac")) {
            String samplerate = request.getParameter("samplerate");
            // FLAC needs an integer samplerate parameter, which is passed to -ar as given.
            if (samplerate == null || NetFileUtils.parseIntOrNull(samplerate) == null) {
                String error = "invalid samplerate parameter: " + samplerate;
                LOG.warning(error);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, error);
                return;
            }
            args.addAll(Arrays.asList("-ar", samplerate, "-ac", "2"));
            if (JettyUtils.getBooleanRequestParameter(request, "convert16bit", false)) {
                args.addAll(Arrays.asList("-sample_fmt", "s16"));
            }
        }

        if (Main.getInstance().getOptions().getUseSoxResampler()) {
            // Optional high-precision soxr resampling, applied to every output format.
            args.addAll(Arrays.asList("-af", "aresample=resampler=soxr:precision=28"));
        }
        args.add("-vn");

        // Output goes to stdout ("-") when streaming, or straight into the cache file when
        // caching; that file is served only after ffmpeg exits.
        args.addAll(Arrays.asList("-f", format, cacheFile == null ? "-" : cacheFile.getPath()));

        if (format.equals("mp3")) {
            response.setContentType("audio/mpeg");
        } else if (format.equals("ogg")) {
            response.setContentType("audio/x-ogg");
        } else if (streamingL16LPCM) {
            response.setContentType("audio/L16;rate=44100;channels=2");
        } else if (streamingWAV) {
            response.setContentType("audio/wav");
        } else if (format.equals("flac")) {
            response.setContentType("audio/x-flac");
        } else {
            // Any other format gets 404 before ffmpeg starts, even though its -f argument has
            // already been added.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("unrecognized transcoding format: %s", format));
            return;
        }

        // Content feature headers are set before the HEAD check, so a HEAD response carries the
        // same headers as a GET.
        FfprobeHelper.setContentFeatures(request, response);

        if ("HEAD".equals(request.getMethod())) {
            LOG.info("not starting transcoding (HEAD request)");
            // flushBuffer commits the headers; ffmpeg is never started for HEAD.
            response.flushBuffer();
            return;
        }

        ProcessBuilder pb = FFMpegUtils.createFFMpegProcessBuilder(args);
        Process p;
        try {
            p = pb.start();
        } catch (Throwable e) {
            LOG.warning("cannot start transcoding process: " + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot start transcoding process");
            return;
        }

        LOG.info("transcode process started: " + org.apache.commons.lang3.StringUtils.join(args, " "));
        // ffmpeg's stderr is drained by a separate task so the process cannot stall on a full
        // pipe; its output is logged only when something fails.
        Future stderrFuture = Config.INSTANCE.getTaskExecutor().submit("StreamProxyServlet-ProcessErrorStreamReader.nolog", new ProcessErrorStreamReader(p));
        boolean success = false;

        try {
            // The WAV header is written only for requests starting at offset 0, because a ranged
            // request begins inside the PCM data. Its data size is the Content-Length minus 44.
            if (streamingWAV && wavRangePosition == 0) {
                byte[] wavHeader = WavUtils.createWavHeader(44100, 2, 16, wavRequestLength - 44);
                response.getOutputStream().write(wavHeader);
            }

            if (cacheFile == null) {
                // transferTo returns the number of bytes copied. If ffmpeg ends early, the rest of
                // the announced PCM length is filled with zero bytes so the body matches the
                // length: 1,000,000 expected and 999,000 copied appends 1,000 bytes.
                long bytesTransferred = p.getInputStream().transferTo(response.getOutputStream());
                if (streamingPCM && durationInBytes > 0) {
                    long paddingSize = durationInBytes - bytesTransferred;
                    if (paddingSize > 0) {
                        LOG.info(String.format("padding end of PCM stream with silence: %s bytes", paddingSize));
                        NullInputStream paddingInputStream = new NullInputStream(paddingSize);
                        paddingInputStream.transferTo(response.getOutputStream());
                    }
                }
            } else {
                // Nothing is sent while caching; the client waits until ffmpeg has written the
                // whole file.
                LOG.info("writing transcoded stream to file...: " + cacheFile);
            }

            // Waits for ffmpeg after its output has been consumed; an exit code of 0 alone marks
            // success.
            int ffmpegExitCode = p.waitFor();
            if (ffmpegExitCode == 0) {
                LOG.info("finished transcoding");
                success = true;
                // Only a completed cache file is served; otherwise the finally block deletes it.
                if (cacheFile != null)
                    serveCachedFile(request, response, cacheFile);
            } else {
                LOG.warning(String.format("ffmpeg error exit code=%d", ffmpegExitCode));
                FFMpegUtils.logFfmpegOutput(stderrFuture);
            }
        } catch (EofException e) {
            LOG.info("finished transcoding (aborted)");
        } catch (IOException e) {
            LOG.warning("error while transcoding: " + e);
            try {
                FFMpegUtils.logFfmpegOutput(stderrFuture);
            } catch (InterruptedException ignored) {}
        } catch (InterruptedException e) {
            LOG.warning("ffmpeg interrupted");
        } finally {
            // Cleanup runs on every exit: the stderr reader is cancelled, ffmpeg is destroyed if
            // it is still running, and its three pipes are closed.
            stderrFuture.cancel(true);
            p.destroy();
            try {
                p.getInputStream().close();
                p.getOutputStream().close();
                p.getErrorStream().close();
            } catch (IOException e) {
                LOG.warning("error closing stream: " + e);
            }
            // A cache file left by a failed or aborted run is removed, so a later request cannot
            // serve it as complete.
            if (cacheFile != null && !success) {
                LOG.warning("deleting incomplete cache file: " + cacheFile);
                FileUtils.deleteQuietly(cacheFile);
            }
        }
    }

    /**
     * Builds and runs an ffmpeg command that re-encodes to H.264 video and stereo MP3 audio, in
     * MPEG-TS by default or in the format parameter, writing to the response. The ss, args and
     * format parameters shape the command. If ffmpeg fails while subtitles are being copied, it is
     * retried once without subtitles.
     */
    private void transcodeVideo(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        int ffmpegCaps = Main.getInstance().getOptions().getFFMPEGCapabilities();

        ArrayList<String> args = new ArrayList<>();
        args.add("ffmpeg");

        if (BitUtils.hasAllFlags(ffmpegCaps, FFMPEGCapabilities.SUPPORTS_IGNORE_UNKNOWN_OPTION))
            args.add("-ignore_unknown");

        // ss is placed before -i, so ffmpeg seeks the input; the value is passed as given.
        String seek = request.getParameter("ss");
        if (seek != null)
            args.addAll(Arrays.asList("-ss", seek));

        args.addAll(Arrays.asList("-async", "1"));

        // -seekable tells ffmpeg's HTTP input whether range requests may be used. When the
        // installed ffmpeg supports the option, it is set from a probe of the source that is
        // bounded by the ffprobe timeout.
        if (BitUtils.hasAllFlags(ffmpegCaps, FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION)) {
            int ffProbeTimeoutMs =Main.getInstance().getOptions().getFFProbeTimeoutSec() * 1000;
            boolean supportsRangeRequest = HttpUtils.supportsRangeRequests(Main.getInstance().getHttpClient(), url, JettyUtils.getHttpHeadersParam(request), ffProbeTimeoutMs);
            args.addAll(Arrays.asList("-seekable", supportsRangeRequest ? "1" : "0"));
        }

        args.addAll(Arrays.asList("-i", url));

        String argsString = request.getParameter("args");
        if (argsString != null) {
            argsString = NetFileUtils.removeFileExtension(argsString);
            List<String> userArgs = Arrays.asList(argsString.split(" "));
            // only pairs of the options below and their value: no input, output or other option
            for (int i = 0; i < userArgs.size(); i += 2) {
                if (i + 1 == userArgs.size() || !VIDEO_USER_OPTIONS.contains(userArgs.get(i))) {
                    String error = "invalid args parameter: " + argsString;
                    LOG.warning(error);
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, error);
                    return;
                }
            }
            args.addAll(userArgs);
        }

        // The encoder settings follow the user args: libx264 with the preset from the options.
        args.addAll(Arrays.asList("-vcodec", "libx264", "-preset", Main.getInstance().getOptions().getX264Preset()));
        args.addAll(Arrays.asList("-acodec", "libmp3lame", "-ac", "2"));
        // A user -ab is kept; otherwise audio defaults to 128000 bit/s.
        if (!args.contains("-ab"))
            args.addAll(Arrays.asList("-ab", "128000"));

        String format = request.getParameter("format");
        if (format == null)
            format = "mpegts";

        if (format.equals("matroska")) {
            response.setContentType("video/x-matroska");

            // With "-map 0" and no subtitle codec given, Matroska output gets "-c:s copy" inserted
            // right after the map value, so subtitle streams are copied.
            if (args.indexOf("-c:s") == -1) {
                int mapIndex = args.indexOf("-map");
                if (mapIndex != -1 && mapIndex != args.size() - 1 && "0".equals(args.get(mapIndex + 1))) {
                    LOG.info("download: added missing args: -c:s copy");
                    args.addAll(mapIndex + 2, Arrays.asList("-c:s", "copy"));
                }
            }
        } else if (format.equals("mpegts")) {
            // MPEG-TS output drops subtitle streams with -sn.
            args.add("-sn");
            response.setContentType("video/mp2t");
        } else {
            // Other formats get no Content-Type but are still passed to ffmpeg with -f.
            LOG.warning("unmanaged format: " + format);
        }

        args.addAll(Arrays.asList("-f", format, "-"));

        LOG.info(String.format("begin transcoding video... (%s)", url));

        FfprobeHelper.setContentFeatures(request, response);

        if ("HEAD".equals(request.getMethod())) {
            LOG.info("not starting transcoding (HEAD request)");
            response.flushBuffer();
            return;
        }

        try {
            try {
                FFMpegUtils.runFFMPEG(args, response.getOutputStream());
            } catch (FFMpegUtils.FfmpegExecRetCodeException e) {
                int subsIndex = args.indexOf("-c:s");
                if (subsIndex != -1 && subsIndex != args.size() - 1 && "copy".equals(args.get(subsIndex + 1))) {
                    args.remove(subsIndex + 1);
                    args.remove(subsIndex);
                    // retry without subtitle streams
                    int subsMapIndex = args.indexOf("0:s");
                    if (subsMapIndex != -1) {
                        args.set(subsMapIndex, "-0:s");
                    } else {
                        args.addAll(subsIndex, Arrays.asList("-map", "-0:s"));
                    }

                    FFMpegUtils.runFFMPEG(args, response.getOutputStream());
                }
            }
        } catch (Throwable e) {
            // Any other failure, including one from the retry, gets a 500 response.
            LOG.warning("cannot start transcoding process: " + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot start transcoding process");
        }
    }

    /**
     * Returns true when transcoding is allowed; otherwise it has already sent 412, and the caller
     * must return without writing more.
     */
    public boolean checkTranscodingEnabled(HttpServletResponse response) throws IOException {
        if (!Main.getInstance().getOptions().getDisableAudioVideoTranscoding())
            return true;
        String error = "Transcoding disabled by server";
        LOG.warning(error);
        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, error);
        return false;
    }

    /**
     * Maps a DIDL item class to the type segment that service reads back, e.g. ITEM_MUSIC gives
     * "audio", which lets service consider audio transcoding. Unlisted classes give "unknown",
     * which is always proxied.
     */
    public static String getStreamTypeName(int upnpClassId) {
        switch (upnpClassId) {
            case DIDLObject.ITEM_MUSIC: return "audio";
            case DIDLObject.ITEM_VIDEO: return "video";
            case DIDLObject.ITEM_IMAGE: return "image";
            case DIDLObject.ITEM: return "proxy";
        }
        return "unknown";
    }

    private static boolean isAudioType(String streamType) {
        return streamType.equals("audio");
    }

    private static boolean isVideoType(String streamType) {
        return streamType.equals("video");
    }

    private static boolean isImageType(String streamType) {
        return streamType.equals("image");
    }

    @Override
    protected boolean shouldHandleSystemSleep(ServletRequest servletRequest) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // Sleep is handled only for GET requests the base class accepts whose type is not image;
        // "/image/TOKEN" splits into "", "image" and "TOKEN", so part 1 is the type.
        return super.shouldHandleSystemSleep(servletRequest) && "GET".equals(request.getMethod()) && !isImageType(request.getPathInfo().split("/")[1]);
    }


    /**
     * Routes each request: once the token is decoded, the type segment and the parameters choose
     * audio, video or image transcoding; otherwise the base class proxies the source.
     */
    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
        // format: http://host:port/stream/streamType/streamToken

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String[] splt = request.getPathInfo().split("/");

        // Path info "/audio/TOKEN" splits into "", "audio" and "TOKEN"; anything else, such as a
        // missing token or an extra segment, gets 404.
        if (splt.length != 3) {
            String error = "bad proxy stream path request: " + request.getPathInfo();
            LOG.warning(error);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, error);
            return;
        }

        String streamToken = splt[2];

        ProxyPath pp = urlResolver.parseProxyPath(streamToken, false);

        if (pp == null || pp.getUrl() == null) {
            String error = "error decoding proxy stream path request: " + request.getPathInfo();
            LOG.warning(error);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, error);
            return;
        }

        String url = pp.getUrl();
        // Playlist URLs ending in .m3u are always proxied unchanged, whatever the type segment.
        if (!url.endsWith(".m3u")) {
            String streamType = splt[1];
            Options options = Main.getInstance().getOptions();
            if (options.isAudioTranscodingAvailable() && isAudioType(streamType)) {
                if (!checkTranscodingEnabled(response))
                    return;

                String bitrate = request.getParameter("bitrate");
                String format = request.getParameter("format");
                // Audio is transcoded only when bitrate or format is given; without either, the
                // original stream is proxied.
                if (bitrate != null || format != null) {
                    // For URLs matched by isRestrictedService, transcoding is refused with 403
                    // when isProgramAvailable reports ffmpeg or ffprobe as too small to be the
                    // real binary.
                    if (isRestrictedService(url)) {
                        boolean ffmpegForbiddenMessage = false;
                        if (!isProgramAvailable("ffmpeg") || !isProgramAvailable("ffprobe")) {
                            ffmpegForbiddenMessage = true;
                        }

                        if (ffmpegForbiddenMessage) {
                            String error = "using a wrapper ffmpeg script for this stream is forbidden";
                            LOG.warning(error);
                            response.sendError(HttpServletResponse.SC_FORBIDDEN, error);
                            return;
                        }
                    }
                    // The sleep manager is held for the whole transcode and released even if it
                    // throws.
                    try {
                        _systemSleepManager.acquire();
                        transcodeAudio(request, response, url, format, bitrate);
                    } finally {
                        _systemSleepManager.release();
                    }
                    return;
                }
            } else if (options.isVideoTranscodingAvailable() && isVideoType(streamType)) {
                if (!checkTranscodingEnabled(response))
                    return;

                Map params = request.getParameterMap();
                // Any query parameter at all triggers video transcoding; a request without
                // parameters is proxied.
                if (params != null && !params.isEmpty()) {
                    try {
                        _systemSleepManager.acquire();
                        transcodeVideo(request, response, url);
                    } finally {
                        _systemSleepManager.release();
                    }
                    return;
                }
            } else if (ImageTranscodeServlet.isTranscodingSupported() && options.isWebFileCacheDirExisting() && !options.getDisableImageTranscoding() && isImageType(streamType)) {
                String image_w = request.getParameter("w");
                String image_h = request.getParameter("h");
                // A w or h parameter forwards the request with the same token to
                // /imagetrans/<token>, and the response is announced as JPEG.
                if (image_w != null || image_h != null) {
                    RequestDispatcher imageRequestDispatcher = servletRequest.getRequestDispatcher(String.format("/imagetrans/%s", splt[2]));

                    if (imageRequestDispatcher != null) {
                        FfprobeHelper.setContentFeatures(request, response, "image/jpeg");
                        imageRequestDispatcher.forward(servletRequest, servletResponse);
                        return;
                    } else {
                        // Without a dispatcher, execution falls through to the plain proxy below.
                        LOG.warning("cannot get image transcode request dispatcher, serving original image");
                    }
                }
            }
        }

        // Reached for playlists, unknown types, unavailable transcoders and requests without
        // transcoding parameters, which the inherited proxy then handles.
        super.service(servletRequest, servletResponse);
    }

    /**
     * Checks whether the stream URL belongs to a service that must not be transcoded through a wrapper ffmpeg script
     *
     * @param url the service URL
     * @return true if the service is restricted, false otherwise
     */
    private boolean isRestrictedService(String url) {
        // Matches a substring anywhere in the URL, so a query value containing either name also
        // counts.
        return url.contains("qobuz.com") || url.contains("tidal.com");
    }

    @Override
    protected HttpExchange createHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        // The type segment of "/video/TOKEN" is "video"; it is passed to the exchange.
        String streamType = request.getPathInfo().split("/")[1];

        return new ContentTypeHttpExchange(request, response, continuation, streamType);
    }

    /**
     * Proxy exchange that records the upstream Content-Type so the client response can be adjusted
     * once all upstream headers have arrived.
     */
    private class ContentTypeHttpExchange extends ProxyServlet.LogDefaultHttpExchange {
        protected String contentType;

        public ContentTypeHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation, String streamType) {
            super(request, response, continuation);
        }

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) throws IOException
        {
            super.onResponseHeader(name, value);

            // If the upstream sends several Content-Type headers, only the last one is kept.
            if (HttpHeaders.CONTENT_TYPE_BUFFER.equals(name))
                contentType = value.toString();
        }

        @Override
        protected void onResponseHeaderComplete() throws IOException {
            // For DSD MIME types, a configured override replaces the type in both the field and
            // the response; without an override the proxied header stays.
            if (contentType != null && AudioMimeTypes.isDsdMimeType(contentType)) {
                String dsdMimetypeOverride = Main.getInstance().getOptions().getDsdMimeTypeOverride();
                if (dsdMimetypeOverride != null) {
                    LOG.info(String.format("onResponseHeaderComplete: overriding Content-Type: %s => %s", contentType, dsdMimetypeOverride));
                    contentType = dsdMimetypeOverride;
                    response.setContentType(contentType);
                }
            }

            // Runs before super.onResponseHeaderComplete and sees the type after any override.
            FfprobeHelper.setContentFeatures(request, response, contentType);

            super.onResponseHeaderComplete();
        }
    }

    /**
     *
     * @param program the program to check
     * @return false if the program found on the search path is too small to be the real binary, true otherwise
     */
    public static boolean isProgramAvailable(String program) {
        // On Windows, and for ffprobe when the capability flags say it was not found, the result
        // is always true.
        if (org.seamless.util.Platform.isWindows())
            return true;

        Options options = Main.getInstance().getOptions();
        if ("ffprobe".equals(program) && !BitUtils.hasAllFlags(options.getFFMPEGCapabilities(), FFMPEGCapabilities.FFPROBE_FOUND)) {
            return true;
        }

        // The configured ffmpeg directory is searched first, then each PATH entry split on ':'.
        List<String> paths = new ArrayList<>();

        File ffmpegDirFile = Main.getInstance().getOptions().getFFMpegDirFile();
        if (ffmpegDirFile != null) {
            paths.add(ffmpegDirFile.getPath());
        }

        String envPath = System.getenv("PATH");
        if (envPath != null) {
            paths.addAll(Arrays.asList(envPath.split(":")));
        }

        for (String pathString: paths) {
            File programFile = new File(pathString, program);

            // The first directory holding the name decides: a 2 KB file gives false, a 30 MB one
            // true. If no directory holds it, the result is true.
            if (programFile.exists()) {
                // a small file is likely a wrapper script
                return programFile.length() > 50000;
            }
        }

        return true;
    }
}
