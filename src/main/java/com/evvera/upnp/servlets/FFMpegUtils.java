/*
 * Runs ffmpeg and ffprobe as child processes and caches probe results per URL.
 * createFFMpegProcessBuilder turns the bare "ffmpeg" or "ffprobe" token into a runnable path and
 * rewrites the URL after -i. runFFMPEG copies the child's stdout into a caller's stream while a
 * background task drains stderr and an optional scheduled task destroys the process on timeout.
 * Probing goes through getCachedFFProbeInfo, which uses a per-key lock and an expiring cache, then
 * getFFProbeInfo. getFFProbeInfo tries a header-based LPCM probe for L16/L24, then local ffprobe
 * if the capability flag is set, and otherwise the cloud probe. Most methods dereference
 * Config.INSTANCE, so it must be set first.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.ExpiringValue;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.ProcessErrorStreamReader;
import com.evvera.common.utils.Stopwatch;
import com.evvera.common.utils.WavUtils;
import com.evvera.upnp.media.ProbeResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.seamless.util.Platform;
import org.seamless.util.MimeType;

import static com.evvera.common.utils.HttpUtils.isShoutcastUrl;
import static com.evvera.common.utils.HttpUtils.supportsRangeRequests;
import static com.evvera.common.utils.NetFileUtils.parseIntOrNull;
import static com.evvera.common.utils.TaskExecutors.newScheduledExecutor;
import static com.evvera.upnp.servlets.JettyUtils.addHttpHeaderIfMissing;
import static java.lang.String.format;
import static java.util.Arrays.asList;

public class FFMpegUtils {
    private static final Logger log = Logger.getLogger(FFMpegUtils.class.getName());

    /**
     * Keyed by "url_type_headersHash" and filled only by getCachedFFProbeInfo. An entry lives for
     * the probed duration in seconds, or PROBE_INFO_CACHE_EXPIRATION_SEC when that duration is not
     * positive or the probe failed.
     */
    private static final Map<String, ExpiringValue<ProbeResult>> probeInfoCache = new ConcurrentHashMap<>();
    /**
     * One lock object per cache key, so probes of the same key run one at a time while different
     * keys probe in parallel. An entry is removed again in the finally block of
     * getCachedFFProbeInfo.
     */
    private static final Map<String, Object> probeInfoLock = new ConcurrentHashMap<>();

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    public static final String FFMPEG_REPLAYGAIN_DROP = "drop";
    public static final String FFMPEG_REPLAYGAIN_TRACK = "track";
    public static final String FFMPEG_REPLAYGAIN_ALBUM = "album";

    public static final String RESAMPLE_HIGH_QUALITY = "20";
    public static final String RESAMPLE_VERY_HIGH_QUALITY = "28";

    /**
     * Sent as the User-Agent header by getFFProbeInfoLocal only when the caller's headers don't
     * already carry one.
     */
    public static final String FFPROBE_USER_AGENT = "Lavf/ffprobe";

    /**
     * 30 * 60 = 1800 seconds.
     */
    private static final int PROBE_INFO_CACHE_EXPIRATION_SEC = 30 * 60;

    /**
     * Returns the stdout of "ffmpeg -version". The null check returns a message instead of
     * failing, because runFFMPEG and createFFMpegProcessBuilder both dereference Config.INSTANCE.
     */
    public static String getFFmpegVersionString(String ffmpeg) throws FfmpegExecRetCodeException, UnsupportedEncodingException {
        if (Config.INSTANCE == null)
            return "cannot run FFmpeg: Config.INSTANCE is null";

        String retval;
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try {
            runFFMPEG(Arrays.asList(ffmpeg, "-version"), ostream);
            retval = ostream.toString("UTF-8");
        } finally {
            IOUtils.closeQuietly(ostream);
        }

        return retval;
    }

    public static String getFFmpegTextOuput(String arg) throws FfmpegExecRetCodeException, UnsupportedEncodingException {
        return getFFmpegTextOuput(Collections.singletonList(arg));
    }

    public static String getFFmpegTextOuput(List<String> args) throws FfmpegExecRetCodeException, UnsupportedEncodingException {
        return getFFmpegTextOuput("ffmpeg", args);
    }

    /**
     * The binary is put at the front of a copy, so the caller's list is never changed. When
     * ffmpegPath is "ffmpeg", createFFMpegProcessBuilder later swaps it for the configured
     * executable path.
     */
    public static String getFFmpegTextOuput(String ffmpegPath, List<String> args) throws FfmpegExecRetCodeException, UnsupportedEncodingException {
        List<String> fullArgs = new ArrayList<>(args);
        fullArgs.add(0, ffmpegPath);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            runFFMPEG(fullArgs, bos);
            return bos.toString("UTF-8");
        } finally {
            IOUtils.closeQuietly(bos);
        }
    }

    /**
     * Drops all cached probe results and lock objects. Later probe calls fill the maps again.
     */
    public static synchronized void shutdown() {
        probeInfoCache.clear();
        probeInfoLock.clear();
    }

    /**
     * Thrown by runFFMPEG when ffmpeg exits with a nonzero code. Because it extends IOException,
     * callers that catch IOException handle it too.
     */
    public static class FfmpegExecRetCodeException extends IOException {
        FfmpegExecRetCodeException(String error) {
            super(error);
        }
    }

    /**
     * Chosen by runFFMPEG instead of rethrowing the original error when logFfmpegOutput finds
     * DT_HASH or DT_RELASZ in ffmpeg's stderr. The suffix marks the message.
     */
    public static class FfmpegExecRetCodeExceptionHaxor extends FfmpegExecRetCodeException {
        FfmpegExecRetCodeExceptionHaxor(String error) {
            super(error + " (DT_HASH)");
        }
    }

    /**
     * A timeoutMs of 0 or less schedules no kill task, so ffmpeg may run until it exits by itself.
     */
    public static long runFFMPEG(List<String> arguments, OutputStream ostream, int timeoutMs) throws FfmpegExecRetCodeException {
        return runFFMPEG(arguments, ostream, 0, 0, timeoutMs);
    }


    public static long runFFMPEG(List<String> arguments, OutputStream ostream) throws FfmpegExecRetCodeException {
        return runFFMPEG(arguments, ostream, 0, 0, 0);
    }

    @SneakyThrows
    public static long runFFMPEG(List<String> arguments, OutputStream ostream, int startupDelayMs, long skipBytes, int timeoutMs) throws FfmpegExecRetCodeException {
        long totalReadBytes = 0;

        Stopwatch sw = new Stopwatch();
        ProcessBuilder pb = createFFMpegProcessBuilder(arguments);

        Process p = pb.start();

        // The command without the binary path, used only in log messages.
        String ffmpegCmd = StringUtils.join(pb.command().subList(1, pb.command().size()), " ");

        if (Config.INSTANCE.isVerboseFFMpegRun())
            log.info(format(Locale.ROOT, "ffmpeg process started, timeout: %ds: %s", timeoutMs / 1000, ffmpegCmd));

        // Stderr is drained on another task so the child cannot block on a full stderr pipe while
        // stdout is read here. The future's text is read only when an error is logged.
        Future<String> ffmpegStdErrReader = Config.INSTANCE.getTaskExecutor().submit("runFFMPEG-ProcessErrorStreamReader.nolog", new ProcessErrorStreamReader(p));

        ScheduledFuture<?> killTask = null;

        if (timeoutMs > 0) {
            // A new executor is created for each call and shut down right after scheduling, so it
            // takes no further tasks. The finally block cancels the kill when ffmpeg finishes
            // first.
            ScheduledExecutorService killTaskExecutor = newScheduledExecutor("runFFMPEG-KillProcess");
            killTask = killTaskExecutor.schedule(() -> {
                // Destroying the process closes its stdout, which ends the read loop below,
                // normally followed by a nonzero exit code from waitFor.
                p.destroy();
                log.warning("force killed unresponding ffmpeg process");
            }, timeoutMs, TimeUnit.MILLISECONDS);
            killTaskExecutor.shutdown();
        }
        try {
            if (startupDelayMs > 0) {
                log.warning(format(Locale.ROOT,"runFFMPEG: waiting %dms before reading input", startupDelayMs));
                Thread.sleep(startupDelayMs);
            }

            // Skipped bytes are discarded from ffmpeg's output and are not added to
            // totalReadBytes.
            if (skipBytes > 0) {
                long count = IOUtils.skip(p.getInputStream(), skipBytes);
                log.warning(format(Locale.ROOT,"runFFMPEG: skipping %d leading bytes in input", count));
            }

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

            int n;
            // The stream is flushed after each chunk of up to 4 KiB so a client receives data as
            // ffmpeg produces it. With a null ostream the output is only counted.
            while (-1 != (n = p.getInputStream().read(buffer))) {
                if (ostream != null) {
                    ostream.write(buffer, 0, n);
                    ostream.flush();
                }
                totalReadBytes += n;
            }

            // waitFor is called only after stdout reaches EOF, so the exit code belongs to a
            // finished process.
            int retcode = p.waitFor();

            if (retcode != 0) {
                String errorMsg = String.format(Locale.ROOT, "runFFMPEG: ffmpeg error exit code=%d", retcode);
                throw new FfmpegExecRetCodeException(errorMsg);
            }

            if (Config.INSTANCE.isVerboseFFMpegRun())
                sw.logElapsed("runFFMPEG: finished ffmpeg process");
            return totalReadBytes;
        } catch (org.eclipse.jetty.io.EofException e) { // transcoding aborted
            log.info(format("runFFMPEG: finished ffmpeg process (aborted): %s", ffmpegCmd));
            return -1;
        } catch (IOException e) {
            log.warning(format("runFFMPEG: error while running ffmpeg process: %s: %s", ffmpegCmd, e));
            try {
                if (!logFfmpegOutput(ffmpegStdErrReader)) {
                    throw e;
                } else {
                    throw new FfmpegExecRetCodeExceptionHaxor(e.getMessage());
                }
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
                throw e;
            }
        } catch (InterruptedException e) { // transcoding interrupted
            log.warning("runFFMPEG: ffmpeg interrupted");
            return -1;
        } finally {
            if (Config.INSTANCE.isVerboseFFMpegRun())
                log.info(format(Locale.ROOT, "runFFMPEG: written %d bytes", totalReadBytes));

            // Runs on every path: it stops the stderr reader and the kill timer, destroys the
            // process (which has no effect after a normal exit), and closes all three pipes.
            ffmpegStdErrReader.cancel(true);

            if (killTask != null)
                killTask.cancel(true);

            p.destroy();

            IOUtils.closeQuietly(p.getInputStream());
            IOUtils.closeQuietly(p.getOutputStream());
            IOUtils.closeQuietly(p.getErrorStream());
        }
    }

    /**
     * Runs ffprobe with -show_format and -show_streams, adding JSON printing when jsonOutput is
     * set, and returns its stdout with the seekable and Shoutcast flags. The kill task is always
     * scheduled after timeoutMs.
     */
    public static ProbeResult getFFProbeInfoLocal(String url, String type, Map<String, String> headers, int timeoutMs, boolean jsonOutput) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList("ffprobe", "-show_format", "-show_streams"));
        if (jsonOutput)
            args.addAll(Arrays.asList("-print_format", "json"));

        boolean seekable = false;

        boolean shoutcastUrl = false;

        // For these container types, or when the type is unknown, an HTTP range check decides the
        // -seekable value; every other type is passed as -seekable 0 without a check.
        List<String> types = Arrays.asList("mov", "mp4", "m4v", "m4a", "dff", "dsf", "mpc", "ogg", "opus", "oga", "ogv", "ape", "ts", "mpg");
        if (type == null || types.contains(type)) {
            seekable = supportsRangeRequests(Config.INSTANCE.getHttpClient(), url, headers, timeoutMs);
            if (!seekable) {
                // Only unseekable m4a and ogg URLs are checked for Shoutcast; a Shoutcast stream
                // skips the warning.
                if (asList("m4a", "ogg").contains(type))
                    shoutcastUrl = isShoutcastUrl(Config.INSTANCE.getHttpClient(), url, timeoutMs);

                if (!shoutcastUrl)
                    log.warning("unseekable stream for this format: " + type);
            }
        }

        args.add("-seekable");
        args.add(seekable ? "1" : "0");

        // A null map is replaced so the default User-Agent can still be added and passed as a
        // -headers argument.
        if (headers == null)
            headers = new HashMap<>();

        addHttpHeaderIfMissing(headers, "User-Agent", FFPROBE_USER_AGENT);
        args.addAll(getHeadersParam(headers));

        args.addAll(asList("-i", url));

        ProcessBuilder pb = createFFMpegProcessBuilder(args);
        Process p = pb.start();

        log.info(format(Locale.ROOT, "ffprobe process started, timeout: %d ms: %s", timeoutMs, StringUtils.join(pb.command().subList(1, pb.command().size()), " ")));

        Future<String> ffmpegStdErrReader = Config.INSTANCE.getTaskExecutor().submit("getFFProbeInfoLocal-ProcessErrorStreamReader.nolog", new ProcessErrorStreamReader(p));

        ScheduledExecutorService killTaskExecutor = newScheduledExecutor("getFFProbeInfoLocal-KillProcess");

        ScheduledFuture<?> killTask = killTaskExecutor.schedule(() -> {
            p.destroy();
            log.warning("force killed unresponding ffprobe process");
        }, timeoutMs, TimeUnit.MILLISECONDS);

        killTaskExecutor.shutdown();

        try {
            // All of stdout is read to EOF before waitFor, so ffprobe cannot block on a full
            // stdout pipe.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

            int retcode = p.waitFor();

            // On a nonzero exit the stderr text is logged and a plain IOException is thrown. The
            // result of logFfmpegOutput is not used here.
            if (retcode != 0) {
                String errorMsg = String.format(Locale.ROOT, "ffprobe error exit code=%d", retcode);
                log.warning(errorMsg);
                logFfmpegOutput(ffmpegStdErrReader);
                throw new IOException(errorMsg);
            }

            log.info("ffprobe finished");

            return new ProbeResult(url, output, jsonOutput, seekable, shoutcastUrl);
        } catch (InterruptedException e) {
        } finally {
            ffmpegStdErrReader.cancel(true);
            killTask.cancel(true);
            p.destroy();

            IOUtils.closeQuietly(p.getInputStream());
            IOUtils.closeQuietly(p.getOutputStream());
            IOUtils.closeQuietly(p.getErrorStream());
        }

        // Reached only after an InterruptedException was caught, including one from
        // logFfmpegOutput. Cleanup has already run in the finally block.
        throw new InterruptedIOException("ffprobe interrupted");
    }

    /**
     * Joins all headers into one -headers value, each line ending in CRLF, including the last. For
     * example, {User-Agent: A, Range: bytes=0-} becomes "-headers" and "User-Agent: A\r\nRange:
     * bytes=0-\r\n". A null or empty map yields an empty list, so no -headers option is added.
     */
    public static List<String> getHeadersParam(Map<String, String> headersMap) {
        List<String> retval = new ArrayList<>();

        if (headersMap != null && !headersMap.isEmpty()) {
            List<String> headers = new ArrayList<>();
            for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                String header = String.format("%s: %s", entry.getKey(), entry.getValue());
                headers.add(header);
            }
            retval.add("-headers");
            retval.add(StringUtils.join(headers, "\r\n") + "\r\n");
        }
        return retval;
    }

    /**
     * Uses timeout 0, which getFFProbeInfo replaces with the configured ffprobe timeout, and does
     * not cache failures.
     */
    public static ProbeResult getCachedFFProbeInfo(String url, String type, Map<String, String> headers, boolean allowCloudFfprobe) {
        return getCachedFFProbeInfo(url, type, headers, allowCloudFfprobe, 0, false);
    }

    /**
     * Returns the cached probe result for url, type and headers, or probes once and caches the
     * result. With cacheFailures, a failed probe is stored and its IOException is rethrown on
     * every hit until it expires. A null headers map gives a different key from an empty map,
     * whose hashCode is 0.
     */
    @SneakyThrows
    public static ProbeResult getCachedFFProbeInfo(String url, String type, Map<String, String> headers, boolean allowCloudFfprobe, int timeoutMs, boolean cacheFailures) {
        String key = format("%s_%s_%s", url, type, headers == null ? "" : headers.hashCode());

        Object lock;
        // The outer synchronization together with computeIfAbsent makes concurrent callers with
        // the same key receive the same lock object.
        synchronized (probeInfoLock) {
            lock = probeInfoLock.computeIfAbsent(key, s -> new Object());
        }

        ExpiringValue<ProbeResult> expiringProbeResult;
        try {
            // Each call first evicts every expired entry in the whole cache. Removing entries
            // while iterating a ConcurrentHashMap entry set is allowed.
            synchronized (lock) {
                for (Map.Entry<String, ExpiringValue<ProbeResult>> entry : probeInfoCache.entrySet()) {
                    if (entry.getValue().isExpired()) {
                        probeInfoCache.remove(entry.getKey());
                        log.info(format("removed expired cached probe info for %s", entry.getKey()));
                    }
                }

                expiringProbeResult = probeInfoCache.get(key);
                if (expiringProbeResult == null) {
                    int expiration;
                    ProbeResult probeResult;
                    try {
                        probeResult = getFFProbeInfo(url, type, headers, allowCloudFfprobe, timeoutMs);
                        // The cache lifetime follows the media duration, truncated to whole
                        // seconds; for example, 245.7 s is cached for 245 s. A duration of 0 or
                        // less, as with live streams, falls back to 1800 s below.
                        expiration = (int) probeResult.getFormatInfo().duration;
                    } catch (IOException e) {
                        if (!cacheFailures)
                            throw e;
                        // A failure is stored as a ProbeResult holding the exception, with
                        // expiration -1, so it is cached for 1800 s.
                        probeResult = new ProbeResult(e);
                        expiration = -1;
                    }

                    if (expiration <= 0)
                        expiration = PROBE_INFO_CACHE_EXPIRATION_SEC;

                    // The value is multiplied by 1000 because the log line below states the
                    // expiration in seconds while ExpiringValue is given milliseconds.
                    expiringProbeResult = new ExpiringValue<>(probeResult, expiration * 1000);
                    probeInfoCache.put(key, expiringProbeResult);
                    log.info(format(Locale.ROOT, "added cached probe info for %s, expires in %d seconds", key, expiration));
                } else {
                    log.info(format("using cached probe info for %s", key));
                }

                {
                    // A cached failure is rethrown instead of returned, so a failing URL is not
                    // probed again until its entry expires.
                    IOException error = expiringProbeResult.getValue().getError();
                    if (error != null) {
                        log.warning("getCachedFFProbeInfo: " + error);
                        throw error;
                    }
                }
            }

            return expiringProbeResult.getValue();
        } finally {
            // Removing the lock on every exit keeps probeInfoLock from growing with each distinct
            // key.
            probeInfoLock.remove(key);
        }
    }

    /**
     * Builds raw-PCM input arguments from the URL's Content-Type. For example,
     * "audio/L16;rate=48000;channels=1" gives -f s16be -ar 48000 -ac 1, and missing rate or
     * channels default to 44100 and 2. Any other type, or one that cannot be parsed, gives an
     * empty list. The parameter values are passed on unchecked.
     */
    public static List<String> getFFmpegL16InputArgs(String url, Map<String, String> headers) throws IOException {
        List<String> actualArgs = new ArrayList<>();

        String contentType = HttpUtils.getContentType(Config.INSTANCE.getHttpClient(), url, headers);

        try {
            MimeType mimeType = MimeType.parse(contentType);

            if (mimeType.accepts(MimeType.parse("audio/L16"))) {
                String rate = mimeType.getParameters().get("rate");
                if (rate == null) {
                    rate = "44100";
                    log.warning("no rate parameter for audio/L16, using " + rate);
                }

                String channels = mimeType.getParameters().get("channels");
                if (channels == null) {
                    channels = "2";
                    log.warning("no channels parameter for audio/L16, using " + channels);
                }
                actualArgs.addAll(asList("-f", "s16be", "-ar", rate, "-ac", channels));
            }
        } catch (IllegalArgumentException e) {
            log.warning(String.format("invalid mime-type: %s: %s", contentType, e));
        }

        return actualArgs;
    }

    /**
     * Probes L16/L24 streams from the Content-Type and Content-Length headers without running
     * ffprobe. It returns null when the type is missing, unparsable or neither L16 nor L24, which
     * lets getFFProbeInfo fall back to ffprobe.
     */
    private static ProbeResult getLPCMProbeInfo(String url, Map<String, String> headers, int timeoutMs) throws IOException {
        String[] contentHeaders = new String[]{"Content-Type", "Content-Length"};
        Map<String, String> response = HttpUtils.getHeaders(Config.INSTANCE.getHttpClient(), url, headers, Arrays.asList(contentHeaders), timeoutMs);

        String contentType = response.get("Content-Type");

        if (contentType == null)
            return null;

        log.info("LPCM Content-Type: " + contentType);

        MimeType mimeType;

        try {
            mimeType = MimeType.parse(contentType);
        } catch (IllegalArgumentException e) {
            log.warning("invalid mime-type: " + e);
            return null;
        }

        boolean isL16 = mimeType.accepts(MimeType.parse("audio/L16"));
        boolean isL24 = mimeType.accepts(MimeType.parse("audio/L24"));

        if (!isL16 && !isL24)
            return null;

        // A rate or channels value that is missing or not an integer falls back to 44100 Hz or 2
        // channels.
        Integer rateO = NetFileUtils.parseIntOrNull(mimeType.getParameters().get("rate"));
        if (rateO == null) {
            log.warning("no rate parameter for LPCM, using 44100");
            rateO = 44100;
        }
        int rate = rateO;

        Integer channelsO = NetFileUtils.parseIntOrNull(mimeType.getParameters().get("channels"));
        if (channelsO == null) {
            channelsO = 2;
            log.warning("no channels parameter for LPCM, using 2");
        }
        int channels = channelsO;

        // Stays -1 when Content-Length is missing or not a number.
        double duration = -1.0f;

        String contentLengthStr = response.get("Content-Length");

        if (contentLengthStr != null) {
            log.info("LPCM Content-Length: " + contentLengthStr);

            Long contentLengthO = NetFileUtils.parseLongOrNull(contentLengthStr);
            // The duration is the byte length divided by bytes per second, with 2 bytes per sample
            // for L16 and 3 for L24. For example, if getBytesPerSecond returns
            // rate*channels*bytes, 17,640,000 bytes of 44100 Hz stereo L16 last 100 s.
            if (contentLengthO != null)
                duration = ((double) contentLengthO) / WavUtils.getBytesPerSecond(rate, channels, isL16 ? 2 : 3);
        }

        log.info(format(Locale.US, "LPCM probe info: mime-type=%s, rate=%d, channels=%d, duration=%f", mimeType, rate, channels, duration));

        return new ProbeResult(url, isL16 ? 16 : 24, rate, channels, duration);
    }

    /**
     * A timeout of 0 is replaced by the configured ffprobe timeout in seconds, multiplied by 1000.
     * L16/L24 types try the header probe first. When the local ffprobe flag is set, its result or
     * error is final and the cloud is not tried. Otherwise the cloud is called only if allowed,
     * and a null result ends in an IOException.
     */
    public static ProbeResult getFFProbeInfo(String url, String type, Map<String, String> headers, boolean allowCloudFfprobe, int timeoutMs) throws IOException {

        if (timeoutMs == 0)
            timeoutMs = Config.INSTANCE.getFFprobeTimeoutSec() * 1000;

        boolean isL16 = "L16".equals(type);
        boolean isL24 = "L24".equals(type);

        ProbeResult retval = null;
        if (isL16 || isL24) {
            retval = getLPCMProbeInfo(url, headers, timeoutMs);
            if (retval != null)
                return retval;
        }

        if (BitUtils.hasAllFlags(Config.INSTANCE.getFFMPEGCapabilities(), FFMPEGCapabilities.FFPROBE_FOUND)) {
            return getFFProbeInfoLocal(url, type, headers, timeoutMs, false);
        }

        if (allowCloudFfprobe) {
            log.warning("calling ffprobe in the cloud");
            retval = Config.INSTANCE.getFFProbeInfoCloud(url, type, headers, timeoutMs);
        }

        if (retval != null)
            return retval;

        throw new IOException("cannot get probe info");
    }

    public static String getFfmpegOutput(Future<String> ffmpegStdErrReader) throws InterruptedException {
        return String.format("ffmpeg output: \n\n%s\n", ProcessErrorStreamReader.readStdErr(ffmpegStdErrReader));
    }


    /**
     * Logs ffmpeg's stderr and returns true when it mentions DT_HASH or DT_RELASZ. runFFMPEG uses
     * the result to pick the exception it throws.
     */
    public static boolean logFfmpegOutput(Future<String> ffmpegStdErrReader) throws InterruptedException {
        String output = getFfmpegOutput(ffmpegStdErrReader);
        log.warning(output);

        if (output.contains("DT_HASH") || output.contains("DT_RELASZ"))
            return true;

        return false;
    }

    /**
     * Ordered from fastest to slowest; the list index defines the order used by
     * compareX264Presets.
     */
    private final static List<String> x264Presets = asList(new String[]{"ultrafast",
            "superfast",
            "veryfast",
            "faster",
            "fast",
            "medium",
            "slow",
            "slower",
            "veryslow",
            "placebo"});

    /**
     * Compare x264 presets
     * @return  < 0 if preset1 &lt preset2
     *           0 if preset1 = preset2
     *          > 0 if preset1 &gt preset2
     */
    static public int compareX264Presets(String preset1, String preset2) {
        // For example, compareX264Presets("fast", "slow") compares 4 with 6 and is negative. An
        // unknown preset has index -1 and sorts before "ultrafast".
        return Integer.compare(x264Presets.indexOf(preset1), x264Presets.indexOf(preset2));
    }

    /**
     * Replaces the first token equal to binaryName with a runnable path and returns false if there
     * is no such token. On Android both names map to the one configured executable, and ffprobe
     * also gets "--ffprobe" inserted at index 1, right after the binary. Elsewhere the result is
     * File(ffmpegDir, name), for example "./ffprobe", or just the bare name when ffmpegDir is
     * null.
     */
    private static boolean addBinaryPrefix(List<String> args, File ffmpegDir, String binaryName) {
        int binaryIndex = args.indexOf(binaryName);
        if (binaryIndex == -1)
            return false;

        if (Config.INSTANCE.isAndroid()) {
            args.set(binaryIndex, Config.INSTANCE.getFFmpegExecutable().getPath());

            if ("ffprobe".equals(binaryName))
                args.add(1, "--ffprobe");

        } else
            args.set(binaryIndex, new File(ffmpegDir, binaryName).getPath());

        return true;
    }

    public static ProcessBuilder createFFMpegProcessBuilder(String... strings) {
        return createFFMpegProcessBuilder(asList(strings));
    }

    /**
     * ProcessBuilder keeps the given list without copying it, so the binary and URL changes made
     * to ffmpegArgs after construction still reach the started command.
     */
    public static ProcessBuilder createFFMpegProcessBuilder(List<String> args) {
        List<String> ffmpegArgs = new ArrayList<>(args);

        File ffmpegDir = Config.INSTANCE.getFFmpegExecutable().getParentFile();
        // the binary is either run by its full path or relative to its directory used as working directory
        File dotDir = null;
        ProcessBuilder processBuilder = new ProcessBuilder(ffmpegArgs);

        // On Windows the binary is addressed inside the ffmpeg directory. Elsewhere the working
        // directory becomes that directory and the binary runs as "./ffmpeg". When the directory
        // is unknown, the bare name is left for PATH lookup.
        if (Platform.isWindows())
            dotDir = ffmpegDir;
        else if (ffmpegDir != null) {
            processBuilder.directory(ffmpegDir);
            dotDir = new File(".");
        }

        // Only one binary token is rewritten, and ffprobe is looked for only when no "ffmpeg"
        // token exists.
        if (!addBinaryPrefix(ffmpegArgs, dotDir, "ffmpeg"))
            addBinaryPrefix(ffmpegArgs, dotDir, "ffprobe");

        // Version queries have no input URL. Otherwise only the argument after the first -i is
        // passed through Config.INSTANCE.rewriteURL.
        if (ffmpegArgs.indexOf("-version") == -1) {
            int urlIndex = ffmpegArgs.indexOf("-i");
            if (urlIndex != -1) {
                urlIndex++;
                if (urlIndex < ffmpegArgs.size()) {
                    ffmpegArgs.set(urlIndex, Config.INSTANCE.rewriteURL(ffmpegArgs.get(urlIndex)));
                } else
                    log.warning("createFFMpegProcessBuilder: URL missing after -i");
            }
        }

        return processBuilder;
    }

    public static int extractMajorVersionNumber(String stdout) {
        Integer majorVersionNum = null;
        String prefix = "ffmpeg version ";
        if (stdout.startsWith(prefix))
            majorVersionNum = parseIntOrNull(StringUtils.substringBefore(StringUtils.removeStart(stdout.substring(prefix.length()), "n"), "."));
        else
            log.warning("getFFmpegMajorVersion: cannot get version from stdout");

        if (majorVersionNum == null)
            majorVersionNum = -1;

        return majorVersionNum;
    }
}
