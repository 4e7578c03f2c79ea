/*
 * Serves media to a cast receiver in one of three ways: it streams ffmpeg output, redirects to the
 * source or a proxy, or redirects to a PCM decode URL. doGet resolves the source URL and probes it
 * through FFMpegUtils. handleProbeInfo then asks getFFMPEGArgs for an ffmpeg command line and runs
 * it when one comes back. Audio-only input goes to getAudioFFMPEGArgs and everything else to
 * getVideoFFMPEGArgs, which chooses per track between copy and re-encode and may splice hardware
 * decode options into the argument list. GPU methods are GPUTranscodingMethod and HwDecoder
 * objects, built lazily once from ffmpeg capability flags or, on Android, from MediaCodec probing.
 * A per-servlet flag marks a GPU encode in progress, so overlapping requests wait briefly or fall
 * back to software.
 */
package com.evvera.upnp.servlets;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Pair;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import com.evvera.castv2.utils.CastUtils;
import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ImageMimeTypes;
import com.evvera.common.utils.MimeTypes;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.HttpCalls;
import com.evvera.upnp.media.ProbeResult;
import com.evvera.upnp.media.TrackInfo;
import com.evvera.upnp.media.StreamCapabilities;
import com.evvera.upnp.media.FormatInfo;
import com.evvera.upnp.media.TranscodeClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.concurrent.AtomicSafeInitializer;
import org.apache.commons.lang3.StringUtils;
import org.jflac.metadata.StreamInfo;

/**
 * Instances hold only the URL resolver and the GPU-busy flag; the codec lists, quality table and
 * GPU method registries are static and shared by every instance.
 */
@SuppressWarnings("serial")
public class ChromecastTranscodeServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(ChromecastTranscodeServlet.class.getName());

    static public final String CONTEXT_PATH = "/chromecast";
    static public final String SERVLET_PATH = "/transcode";

    /**
     * Query parameter naming a GPU method from getGPUTranscodingMethods. When present, that method
     * is used without the configuration checks, and a busy GPU, an ffmpeg failure or a probe error
     * ends the request with an error instead of falling back to software.
     */
    static public final String FORCE_GPU_TRANSCODING_PARAM = "forceGPUTranscoding";
    static public final String TEST_TRIAL_PARAM = "testTrial";
    static public final String VIDEO_ENCODE_QUALITY_PARAM = "videoEncodeQuality";
    /**
     * Request attribute, not a parameter. It is set before the request is forwarded to itself
     * after a failed GPU run, so the second pass turns off the decoder's -hwaccel option and
     * cannot start another retry.
     */
    static public final String DISABLE_HWACCEL_FFMPEG_ATTR = "disableHwAccel";

    /**
     * Output limits in seconds for streamUrl requests: 20 with the test-trial parameter, otherwise
     * 600. The audio decode path instead uses half the track duration when that is shorter.
     */
    static public final int TEST_TRIAL_DURATION_SEC = 20;
    static public final int TRIAL_DURATION_SEC = 10 * 60;

    /**
     * Levels accepted by the videoEncodeQuality parameter. -1 means unset and makes
     * getVideoFFMPEGArgs fall back to maxVideoKbits and a plain -b:v bitrate; the other values are
     * keys into _videoEncodeQualities.
     */
    static public final int VIDEO_ENCODE_QUALITY_UNSET = -1;

    static public final int VIDEO_ENCODE_QUALITY_MAX = 0;
    static public final int VIDEO_ENCODE_QUALITY_VERY_GOOD = 1;
    static public final int VIDEO_ENCODE_QUALITY_GOOD = 2;
    static public final int VIDEO_ENCODE_QUALITY_LOWER = 3;

    /**
     * Bitrate ceiling in kbit/s used when neither a quality level nor maxVideoKbits is given.
     */
    static public final int DEFAULT_MAX_VIDEO_KBITS = 10000;

    /**
     * libx264 CRF values, where lower means higher quality; 18 is also the floor when CRF is
     * reduced for small output heights.
     */
    static public final int LIBX264_CRF_TRANSPARENT = 18;
    static public final int LIBX264_CRF_DEFAULT = 23;

    static public final String LIBX264_PRESET_ULTRAFAST = "ultrafast";
    static public final String LIBX264_PRESET_SUPERFAST = "superfast";

    /**
     * Containers accepted for direct audio playback. They are matched against the ext parameter
     * or, when it is absent, against the probed format name, which explains the comma-joined
     * ffprobe-style entry.
     */
    static final List<String> supportedAudioExts = Arrays.asList("opus", "mp3", "ogg", "m4a", "wav", "flac", "mov,mp4,m4a,3gp,3g2,mj2", "aac");
    /**
     * Audio codec names, as the probe reports them, that may be played without re-encoding, both
     * for audio-only input and for audio tracks inside video.
     */
    static final List<String> supportedAudioCodecs = Arrays.asList("opus", "mp3", "aac", "vorbis", "flac", "pcm_s16le", "pcm_s24le");
    /**
     * When the container is not in this list, video always goes through ffmpeg, apart from HLS the
     * receiver is said to support.
     */
    static final List<String> supportedVideoExts = Arrays.asList("mkv", "webm", "mp4", "m4v", "matroska,webm", "mov,mp4,m4a,3gp,3g2,mj2");
    /**
     * Codecs copied as they are when the client does not report HEVC support. With supportsHEVC
     * the wider list applies, subject to the VP9 profile and HEVC profile and level checks.
     */
    static final List<String> supportedVideoCodecs = Arrays.asList("h264", "vp8");
    static final List<String> supportedVideoCodecsHEVC = Arrays.asList("h264", "vp8", "vp9", "hevc");

    /**
     * Encoding targets for one quality level. bitrateKbits becomes the max rate, with a buffer
     * twice as large; crf drives libx264 for normal presets and crfUltrafast for the ultrafast
     * preset, which the table gives an equal or higher CRF.
     */
    static private class VideoEncodeQuality {
        int bitrateKbits;
        int crf;
        int crfUltrafast;

        public VideoEncodeQuality(int bitrateKbits, int crf, int crfUltrafast) {
            this.bitrateKbits = bitrateKbits;
            this.crf = crf;
            this.crfUltrafast = crfUltrafast;
        }
    }

    /**
     * Keyed by the VIDEO_ENCODE_QUALITY_* constants; filled once by the static block below and
     * only read afterwards.
     */
    static Map<Integer, VideoEncodeQuality> _videoEncodeQualities = new HashMap<>();

    static {
        // From best to lowest level the bitrate halves at each step, 40000 down to 5000 kbit/s,
        // while CRF rises; for example, GOOD gives crf 20 at a normal preset and 23 at ultrafast.
        _videoEncodeQualities.put(VIDEO_ENCODE_QUALITY_MAX, new VideoEncodeQuality(40000, LIBX264_CRF_TRANSPARENT, LIBX264_CRF_TRANSPARENT));
        _videoEncodeQualities.put(VIDEO_ENCODE_QUALITY_VERY_GOOD, new VideoEncodeQuality(20000, LIBX264_CRF_TRANSPARENT, LIBX264_CRF_DEFAULT));
        _videoEncodeQualities.put(VIDEO_ENCODE_QUALITY_GOOD, new VideoEncodeQuality(10000, 20, LIBX264_CRF_DEFAULT));
        _videoEncodeQualities.put(VIDEO_ENCODE_QUALITY_LOWER, new VideoEncodeQuality(5000, 23, 28));
    }

    /**
     * Returns the level's bitrate, or VIDEO_ENCODE_QUALITY_UNSET (-1) for any key missing from the
     * table, such as -1 itself or 4.
     */
    static public int getVideoEncodeQualityBitrateKbits(int quality) {
        VideoEncodeQuality videoEncodeQuality = _videoEncodeQualities.get(quality);
        if (videoEncodeQuality == null) {
            return VIDEO_ENCODE_QUALITY_UNSET;
        }
        return videoEncodeQuality.bitrateKbits;
    }

    /**
     * Thrown by the GPU test calls on Config; callers catch it and treat the GPU method or decoder
     * as unusable instead of failing the request.
     */
    static public class GPUTranscodeTestException extends Exception {
        public GPUTranscodeTestException(String msg) { super(msg); }
    }

    /**
     * Handed to Config whenever an image transcode URL or a proxy stream URL is built.
     */
    final ProxyUrlResolver _urlEncoder;
    /**
     * True while handleProbeInfo runs an ffmpeg command containing a hardware keyword, and doGet
     * polls it so GPU encodes do not overlap. It is a single boolean per servlet instance, not a
     * counter, and any run ending resets it to false.
     */
    boolean _GPUTranscodingInUse;

    public ChromecastTranscodeServlet(ProxyUrlResolver urlEncoder) {
        super();
        _urlEncoder = urlEncoder;
    }

    /**
     * Chooses a source URL, tries to transcode it, and falls back to a redirect when transcoding
     * is not needed or fails before output starts. Image types skip probing; all other types go
     * through GPU selection, probing and handleProbeInfo, and reach the redirect at the end only
     * if handleProbeInfo returned false or an error was absorbed.
     */
    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException {

        // streamUrl is the alternative to url. Using it marks the request as a stream, which
        // limits output to the trial duration in both the audio and video paths.
        boolean isStreamUrl = false;
        String url = request.getParameter("url");
        if (url == null) {
            url = request.getParameter("streamUrl");
            if (url == null) {
                JettyUtils.sendNotFoundError(response, "missing parameter");
                return;
            }
            isStreamUrl = true;
        }

        url = TranscodeClient.resolveUrl(url);

        // Keeps the resolved source so that remote clients are redirected to it directly, even
        // when url is replaced by an image transcode URL below.
        final String rawUrl = url;

        log.info("input URL: " + url);

        String inputExt = request.getParameter("ext");

        // ext may be null; here the mime lookup only decides whether the image branch is taken.
        final String mimeType = MimeTypes.toMimeType(inputExt);
        if (ImageMimeTypes.isImageMime(mimeType)) {
            url = Config.INSTANCE.getChromecastImageTranscodeUrl(request, _urlEncoder, url, mimeType);
        } else {
            // A forced method is looked up by name and bypasses the configuration checks; an
            // unknown name yields null, which behaves like no forcing.
            final GPUTranscodingMethod forcedGPUMethod = getGPUTranscodingMethod(request.getParameter(FORCE_GPU_TRANSCODING_PARAM));
            GPUTranscodingMethod GPUMethod = forcedGPUMethod;

            // Automatic GPU selection runs only for GET, so HEAD requests build arguments without
            // a GPU. Both the server configuration and the enableGPUTranscoding parameter (default
            // true) must allow it, and a failed GPU test simply leaves software encoding.
            if (GPUMethod == null && "GET".equals(request.getMethod())) {
                if (Config.INSTANCE.getAllowGPUTranscoding()) {
                    if (JettyUtils.getBooleanRequestParameter(request, "enableGPUTranscoding", true)) {
                        try {
                            GPUMethod = Config.INSTANCE.getGPUTranscodingMethod(false);
                        } catch (GPUTranscodeTestException e) {
                            log.info("GPU transcoding is not usable: " + e.getMessage());
                        }
                    } else {
                        log.info("GPU transcoding is disabled by client");
                    }
                } else {
                    log.info("GPU transcoding is disabled by server configuration");
                }
            }

            // Waits through up to three one-second sleeps for another GPU encode to finish. The
            // flag is checked after each sleep, so a busy GPU delays the request by one to three
            // seconds; an interrupt is rethrown as an I/O error.
            if (GPUMethod != null && _GPUTranscodingInUse) {
                boolean canProceed = false;

                final int GPU_IN_USE_RETRIES = 3;
                for (int retries = 0; retries < GPU_IN_USE_RETRIES; retries++) {
                    log.info(String.format(Locale.ROOT, "GPU currently in use...waiting %d/%d", retries, GPU_IN_USE_RETRIES));
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException("waiting for GPU");
                    }
                    if (!_GPUTranscodingInUse) {
                        canProceed = true;
                        break;
                    }
                }
                // If the GPU is still busy, an automatically chosen method is dropped in favour of
                // software, while a forced one gets a 404 because falling back is not allowed.
                if (!canProceed) {
                    if (forcedGPUMethod == null) {
                        log.info("GPU transcoding is disabled by GPU already in use, fallack to software transcoding");
                        GPUMethod = null;
                    } else {
                        response.sendError(404, "GPU is currently in use");
                        return;
                    }
                }
            }

            // The request's custom HTTP headers go to the probe, to ffmpeg and to the FLAC header
            // check.
            Map<String, String> headers = JettyUtils.getHttpHeadersParam(request);
            ProbeResult probeResult = null;

            try {
                // handleProbeInfo returning true means the response was streamed, answered as HEAD
                // or redirected by the audio path; false continues to the redirect below.
                probeResult = FFMpegUtils.getCachedFFProbeInfo(url, inputExt, headers, Config.INSTANCE.getAllowCloudFfprobe(), 0, true);
                if (handleProbeInfo(request, response, probeResult, inputExt, headers, GPUMethod, isStreamUrl)) {
                    return;
                }
            } catch (FFMpegUtils.FfmpegExecRetCodeException e) {
                // An ffmpeg exit failure with a GPU method gets up to two recovery steps, both
                // only while nothing has been written to the response. First comes one re-run of
                // the whole request with -hwaccel disabled (always for MediaCodec, for QSV only
                // when its hwaccel is usable at all); then comes a software pass.
                if (GPUMethod != null) {

                    if (!response.isCommitted() && request.getAttribute(DISABLE_HWACCEL_FFMPEG_ATTR) == null) {
                        boolean retryWithHwAccelDisabled = false;
                        if (GPU_TRANSCODING_METHOD_MEDIACODEC.equals(GPUMethod.getName())) {
                            retryWithHwAccelDisabled = true;
                        } else if (GPU_TRANSCODING_METHOD_INTEL_QSV.equals(GPUMethod.getName())) {
                            if (Config.INSTANCE.canUseQSVHwAccel()) {
                                retryWithHwAccelDisabled = true;
                            }
                        }
                        if (retryWithHwAccelDisabled) {
                            log.info("GPU transcoding failed (QSV), retrying with -hwaccel disabled");
                            request.setAttribute(DISABLE_HWACCEL_FFMPEG_ATTR, true);
                            // Forwarding re-enters this servlet with the same parameters. The
                            // attribute set above blocks a second retry and switches off the
                            // decoder's -hwaccel option in getVideoFFMPEGArgs.
                            request.getRequestDispatcher(request.getServletPath()).forward(request, response);
                            return;
                        }
                    }

                    // A forced GPU method never falls back to software.
                    if (forcedGPUMethod != null) {
                        log.warning("GPU transcoding failed, software fallback disabled");
                        response.sendError(404, "");
                        return;
                    }
                    if (!response.isCommitted()) {
                        log.warning("GPU transcoding failed, falling back to software...");
                        GPUMethod = null;
                        try {
                            // Rebuilds the arguments from the same probe result without a GPU. A
                            // second ffmpeg failure is swallowed so the code below can still try
                            // the redirect.
                            if (handleProbeInfo(request, response, probeResult, inputExt, headers, GPUMethod, isStreamUrl)) {
                                return;
                            }
                        } catch (FFMpegUtils.FfmpegExecRetCodeException e2) {
                        }
                    }
                }
            } catch (IOException e) {
                // Probe and I/O errors are rethrown only for forced GPU requests; otherwise the
                // source is redirected to as a fallback.
                if (forcedGPUMethod != null) {
                    throw e;
                }

                log.warning(String.format("ffprobe or ffmpeg failed, redirecting as fallback: %s: %s", url, e));
            }

            // Once ffmpeg output has started no redirect can be sent, so the request ends here.
            if (response.isCommitted()) {
                log.warning("cannot send redirect to commited response");
                return;
            }
        }

        // Remote clients get the resolved source URL rather than a local image transcode URL.
        if (Config.INSTANCE.isRemoteIPAddress(request.getRemoteAddr())) {
            url = rawUrl;
        }

        String httpHeaders = request.getParameter(JettyUtils.HTTP_HEADERS_PARAM);
        final boolean httpHeadersPresent = !StringUtils.isEmpty(httpHeaders);

        // Requests that carry encoded HTTP headers, or set forceProxy, are redirected to the local
        // proxy stream URL instead of the source, with the headers parameter copied onto it
        // unchanged as a query parameter.
        if (httpHeadersPresent || JettyUtils.getBooleanRequestParameter(request, "forceProxy", false)) {
            url = Config.INSTANCE.makeChromecastProxyStreamUrl(request, _urlEncoder, url);

            if (httpHeadersPresent) {
                url = String.format("%s?%s=%s", url, JettyUtils.HTTP_HEADERS_PARAM, httpHeaders);
            }

            log.info(String.format("proxying stream (cause: %s)", httpHeadersPresent ? "http headers" : "forced"));
        }

        log.info(String.format("redirecting to %s", url));

        response.sendRedirect(url);
    }

    /**
     * Returns true when the response was handled here and false when the caller should redirect. A
     * null argument list means ffmpeg does not run, and the committed state then tells a redirect
     * already sent by the audio path apart from input that plays as it is.
     */
    private boolean handleProbeInfo(HttpServletRequest request, HttpServletResponse response, ProbeResult probeResult, String inputExt, Map<String, String> headers, GPUTranscodingMethod GPUMethod, boolean isStreamUrl) throws IOException, FFMpegUtils.FfmpegExecRetCodeException {
        if (!probeResult.hasAVTracks()) {
            log.warning("stream does not contain AV tracks");
            return false;
        }

        FormatInfo formatInfo = probeResult.getFormatInfo();

        log.info("input format: " + formatInfo.name);

        List<String> ffmpegArgs = getFFMPEGArgs(request, response, probeResult, inputExt, GPUMethod, headers, isStreamUrl);
        if (ffmpegArgs == null) {
            return response.isCommitted();
        }

        // These headers are set before any output, so every ffmpeg response closes the connection
        // and is not cached; a HEAD request stops here with an unknown length.
        response.setHeader("Connection", "close");
        response.setHeader("Cache-Control", "no-cache");

        if ("HEAD".equals(request.getMethod())) {
            response.setContentLength(-1);
            return true;
        }

        // The prefixes are inserted at index 0 in reverse of their final order. After the three
        // insertions the command reads ffmpeg -async 1, then -seekable n, then the header options,
        // then the input and output options, with - as the output file so ffmpeg writes to
        // standard output.
        ffmpegArgs.addAll(0, FFMpegUtils.getHeadersParam(headers));

        // -seekable is passed only when ffmpeg supports the option and the probe knew seekability.
        // Any -ss forces 1, because getVideoFFMPEGArgs adds -ss only after judging the source
        // seekable.
        if (BitUtils.hasAllFlags(Config.INSTANCE.getFFMPEGCapabilities(), FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION) && probeResult.isSeekable() != null) {
            boolean input_seekable = probeResult.isSeekable();

            if (ffmpegArgs.contains("-ss")) {
                // enforce seekable for seek requests
                input_seekable = true;
                log.info("forcing -seekable 1 due to seek request");
            }
            ffmpegArgs.addAll(0, Arrays.asList("-seekable", input_seekable ? "1" : "0"));
        }

        ffmpegArgs.addAll(0, Arrays.asList("ffmpeg", "-async", "1"));
        ffmpegArgs.add("-");

        // Sleep prevention and the Android performance mode last exactly as long as the ffmpeg run
        // and are undone in finally, even when ffmpeg fails. Performance mode is undone only if
        // turning it on reported success.
        boolean setPerformanceMode = false;

        try {
            Config.INSTANCE.startPreventSleeping();
            if (Config.INSTANCE.isAndroid()) {
                setPerformanceMode = Config.INSTANCE.setPerformanceMode(true);
            }

            // The busy flag is set only when a GPU method was chosen and the final arguments still
            // contain a hardware keyword. For example, when the video was copied, no encoder or
            // -hwaccel appears and the flag stays false.
            _GPUTranscodingInUse = GPUMethod != null && hasGPUTranscodingArgs(ffmpegArgs);
            if (_GPUTranscodingInUse) {
                log.info("GPU in use: start");
            }
            // ffmpeg's standard output goes to the response stream; doGet catches the exit-code
            // exception declared here.
            FFMpegUtils.runFFMPEG(ffmpegArgs, response.getOutputStream());
        } finally {
            if (_GPUTranscodingInUse) {
                log.info("GPU in use: end");
            }
            _GPUTranscodingInUse = false;

            if (setPerformanceMode) {
                Config.INSTANCE.setPerformanceMode(false);
            }
            Config.INSTANCE.stopPreventSleeping();
        }
        return true;
    }

    /**
     * Detects a hardware run by finding -hwaccel or one of four hardware H.264 encoder names among
     * the arguments; only whole tokens match.
     */
    private boolean hasGPUTranscodingArgs(List<String> ffmpegArgs) {
        final List<String> keywords = Arrays.asList("-hwaccel", "h264_nvenc", "h264_qsv", "h264_videotoolbox", "h264_vaapi");

        for (String hwaccelKeyword : keywords) {
            if (ffmpegArgs.contains(hwaccelKeyword)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Audio-only input takes the audio path only when no ext was given or the ext maps to a known
     * audio mime type. Audio-only input under any other extension is handled as video and comes
     * out as Matroska with just an audio track.
     */
    private List<String> getFFMPEGArgs(HttpServletRequest request, HttpServletResponse response, ProbeResult info, String inputExt, GPUTranscodingMethod gpuTranscodingMethod, Map<String, String> headers, boolean isStreamUrl) throws IOException {
        if (info.isAudioOnly() && (inputExt == null || AudioMimeTypes.getMimeTypeForExtension(inputExt) != null)) {
            return getAudioFFMPEGArgs(request, response, info, inputExt, headers, isStreamUrl);
        }
        return getVideoFFMPEGArgs(request, response, info, inputExt, gpuTranscodingMethod, headers, isStreamUrl);
    }

    /**
     * Returns null in two cases: the caller should redirect to the source, or this method has
     * already sent a redirect to a PCM decode URL. The only non-null result comes from passing
     * multichannel audio on to getVideoFFMPEGArgs.
     */
    private List<String> getAudioFFMPEGArgs(HttpServletRequest request, HttpServletResponse response, ProbeResult info, String inputExt, Map<String, String> headers, boolean isStreamUrl) throws IOException {
        CastUtils.CastDeviceCapabilities castDeviceCapabilities = JettyUtils.getCastDeviceCapabilities(request);
        TrackInfo trackInfo = info.getDefaultAudioTrack();

        // Without ext the probed format name is used instead, which may be a comma-joined name
        // like the ones in supportedAudioExts.
        if (inputExt == null) {
            FormatInfo formatInfo = info.getFormatInfo();
            inputExt = formatInfo.name;
            log.info("input ext (from format): " + inputExt);
        } else {
            log.info("input ext: " + inputExt);
        }

        log.info(String.format(Locale.ROOT, "input: codec: %s, samplerate:%s, bits: %s, channels: %d, ReplayGain: %s",
                trackInfo.codec, trackInfo.sampleRate, trackInfo.getBitsPerSample(), trackInfo.channels, trackInfo.hasReplayGain()));

        boolean supported = false;

        String replaygain = request.getParameter("replaygain");
        Double forcedTrackGain = NetFileUtils.parseDouble(request.getParameter("forcedTrackGain"));
        // Gain is applied only when a replaygain mode other than drop is requested and a gain
        // exists, from tags or forcedTrackGain. In that case supported stays false and the file
        // always goes through the decoder.
        boolean trackGainEffective = replaygain != null && !("drop".equals(replaygain)) && (trackInfo.hasReplayGain() || forcedTrackGain != null);

        if (!trackGainEffective) {
            // Direct playback needs both a listed codec and a listed container.
            supported = supportedAudioCodecs.contains(trackInfo.codec) && supportedAudioExts.contains(inputExt);

            // FLAC inside Ogg is always decoded; other FLAC is checked by reading its stream
            // header. If that check throws, supported keeps its true value and the file is played
            // directly.
            if (supported && "flac".equals(trackInfo.codec)) {
                if ("ogg".equals(inputExt)) {
                    supported = false;
                } else {

                    try {
                        supported = isFLACSupported(info.getUrl(), headers);
                    } catch (IOException e) {
                        log.warning("isFLACSupported failed: " + e);
                    }
                }
            }


            // Multichannel preservation applies only to more than two channels. AAC with at most
            // five channels on a CCv1 device is left as it is; any other preserved multichannel
            // audio is sent to the video path, with no GPU, to be wrapped in Matroska.
            boolean preserveMultichannelAudio = Boolean.parseBoolean(request.getParameter("preserveMultichannelAudio")) && trackInfo.channels > 2;
            if (supported && preserveMultichannelAudio && "aac".equals(trackInfo.codec) && trackInfo.channels <= 5 && castDeviceCapabilities != null && castDeviceCapabilities.isCCv1()) {
                log.info("audio: aac with channels <= 5.1 and CCv1, preserving multichannel audio");
                return null;
            }

            if (preserveMultichannelAudio) {
                log.info("audio: forcing video format due to multichannel");
                return getVideoFFMPEGArgs(request, response, info, inputExt, null, headers, isStreamUrl);
            }
        }

        // Decoding is needed when direct playback is unsupported, the sample rate is above 192
        // kHz, or there are more than two channels. For example, a 44.1 kHz stereo MP3 with ext
        // mp3 skips this block and returns null, while a 5.1 FLAC without
        // preserveMultichannelAudio enters it and is downmixed to stereo.
        final int FFMPEG_MAX_AUDIO_SAMPLERATE = 192000;

        if (!supported || trackInfo.sampleRate > FFMPEG_MAX_AUDIO_SAMPLERATE || trackInfo.channels > 2) {
            String itemId = request.getParameter("itemId");

            if (itemId != null) {
                itemId = TranscodeClient.decodeItemId(itemId);
            }

            // Decode parameters: mono is widened and multichannel downmixed to stereo, the sample
            // rate is kept up to 192 kHz with no forced rate, and the end of the track is padded.
            // WAV output is allowed and L16 is not.
            FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params = new FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams();
            params.convert24BitTo16Bit = false;
            params.convertMonoToStereo = true;
            params.downmixMultichannelToStereo = true;
            params.ext = inputExt;
            params.forcedSamplerate = -1;
            params.itemId = itemId;
            params.maxSamplerate = FFMPEG_MAX_AUDIO_SAMPLERATE;
            params.defaultSamplerate = params.maxSamplerate;
            params.padEndOfTrack = true;
            params.replaygain = replaygain;
            params.forcedTrackGain = forcedTrackGain;
            params.trackPeak = NetFileUtils.parseDouble(request.getParameter("trackPeak"));

            if (Config.INSTANCE.getUseSoxResampler()) {
                params.soxResamplePrecision = 20;
            }

            // The decoder reads the probed URL with the same custom headers this request carried.
            params.url = info.getUrl();
            params.supportsL16 = false;
            params.supportsWAV = true;
            params.rendererUdn = request.getParameter("deviceUDN");
            params.networkInterfaceIpForDecodeUrl = request.getLocalAddr();
            params.httpHeaders = JettyUtils.getHttpHeadersParam(request);

            // Stream URLs get a trial limit: 20 s in test mode, otherwise half the known duration
            // capped at 600 s. For example, 300 s gives 150 and 3600 s gives 600; an unknown
            // duration gives 600.
            if (isStreamUrl) {
                double duration = trackInfo.getDuration();

                if (JettyUtils.getBooleanRequestParameter(request, TEST_TRIAL_PARAM, false)) {
                    params.trialDurationSec = TEST_TRIAL_DURATION_SEC;
                } else if (duration > 0) {
                    params.trialDurationSec = (int) Math.min(duration / 2.0, TRIAL_DURATION_SEC);
                } else {
                    params.trialDurationSec = TRIAL_DURATION_SEC;
                }
            }

            // The decode request is built from params and executed against this server's own
            // address and port, the same interface the client connected to. The returned decodeUrl
            // is where the client is redirected.
            String localhostDecodeUrl = String.format(Locale.ROOT, "http://%s:%d", request.getLocalAddr(), request.getLocalPort());

            String decodeUrl = HttpCalls.execute(new TranscodeClient(null, localhostDecodeUrl, new StreamCapabilities(request.getLocalPort(), true)).getService()
                    .buildRequest(params)).decodeUrl;
            log.info("sending redirect: " + decodeUrl);
            response.sendRedirect(decodeUrl);
            return null;
        }

        // Reached when the audio is supported and needs no decoding; null with an uncommitted
        // response makes the caller redirect to the source.
        return null;
    }

    /**
     * Reads the FLAC stream header over HTTP with the caller's headers and the ffprobe timeout,
     * then aborts the request in finally. Both block sizes must be below 8192: min and max 4096
     * pass, while a max of 16384 fails. Any status other than 200 or 206 throws.
     */
    private boolean isFLACSupported(String url, Map<String, String> headers) throws IOException {
        org.apache.http.client.methods.HttpGet getRequest = HttpUtils.createGetRequest(url);
        int connectionTimeoutMillis = 1000 * Config.INSTANCE.getFFprobeTimeoutSec();
        HttpUtils.applyTimeouts(getRequest, connectionTimeoutMillis);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                getRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }

        try {
            HttpResponse response = Config.INSTANCE.getHttpClient().execute(getRequest);

            int code = response.getStatusLine().getStatusCode();
            if (code != 200 && code != 206) {
                throw new IOException("isFLACSupported: request failed with code: " + code);
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new IOException("isFLACSupported: null entity");
            }

            org.jflac.FLACDecoder flacInfoReader = new org.jflac.FLACDecoder(entity.getContent());
            StreamInfo flacInfo = flacInfoReader.readStreamInfo();

            boolean supported = flacInfo.getMaxBlockSize() < 8192 && flacInfo.getMinBlockSize() < 8192;

            if (!supported) {
                log.info(String.format(Locale.ROOT, "isFLACSupported: not supported: min blocksize: %d, max blocksize: %d", flacInfo.getMinBlockSize(), flacInfo.getMaxBlockSize()));
            }
            return supported;
        } finally {
            getRequest.abort();
        }
    }

    /**
     * Builds output options track by track (video as output stream 0 when present, then audio),
     * decides whether ffmpeg is needed at all, and only then prepends the input options. Returns
     * null when everything can play directly; otherwise it returns a list ending in -f matroska
     * and sets the Matroska content type.
     */
    private List<String> getVideoFFMPEGArgs(HttpServletRequest request, HttpServletResponse response, ProbeResult info, String inputExt, GPUTranscodingMethod GPUMethod, Map<String, String> headers, boolean isStreamUrl) {
        FormatInfo formatInfo = info.getFormatInfo();
        if (inputExt == null) {
            inputExt = formatInfo.name;
            log.info("video extension (from format): " + inputExt);
        } else {
            log.info("video extension: " + inputExt);
        }

        final int capabilities = Config.INSTANCE.getFFMPEGCapabilities();

        List<String> ffmpegArgs = new ArrayList<>();
        // Starts true only for a container outside supportedVideoExts, unless the input is HLS and
        // receiverSupportsHLS is true. Later steps also set it for non-default tracks, for any
        // re-encode and for HLS input.
        boolean needsTranscode = !supportedVideoExts.contains(inputExt) && (!formatInfo.isHLS() || !Boolean.parseBoolean(request.getParameter("receiverSupportsHLS")));
        Integer videoTrackPos = NetFileUtils.parseIntOrNull(request.getParameter("videoTrackPos"));

        // little heuristic to choose the best quality video track
        if (videoTrackPos == null || videoTrackPos < 0) {
            // Picks the tallest non-image track no taller than 1080, keeping the first on ties.
            // For example, heights 2160, 1080 and 720 select position 1; if every track is taller
            // than 1080 or an image, position 0 stays.
            videoTrackPos = 0;
            int videoHeightSelected = -1;
            int curTrackPos = 0;
            for (TrackInfo trackInfo1 : info.getVideoTracks()) {
                if (trackInfo1.height <= 1080 && trackInfo1.height > videoHeightSelected) {
                    if (!trackInfo1.isImage()) {  // skip image
                        videoHeightSelected = trackInfo1.height;
                        videoTrackPos = curTrackPos;
                    }
                }
                curTrackPos++;
            }
        }

        // When there is no video track, e.g. for audio-only input, the video section is skipped
        // and the audio becomes output stream 0.
        TrackInfo trackInfo = info.getVideoTrack(videoTrackPos);

        int outStreamIdx = 0;
        boolean transcoded = false;
        int encodedHeight = -1;

        boolean clientSupportsHEVC = JettyUtils.getBooleanRequestParameter(request, "supportsHEVC", false);

        if (trackInfo != null) {
            if (!needsTranscode) {
                // Any video track position above 0 forces ffmpeg, even in a supported container.
                needsTranscode = videoTrackPos > 0;
            }

            // Maps the chosen input stream by its probe index and opens -c:0. The codec value,
            // copy or an encoder name, is appended by the branches below, so nothing may be added
            // to the list in between.
            ffmpegArgs.addAll(Arrays.asList("-map", String.format(Locale.ROOT, "0:%d", trackInfo.index),
                    String.format(Locale.ROOT, "-c:%d", outStreamIdx)));

            // Container bitrate in kbit/s, used as the video bitrate estimate for the
            // enforceMaxVideoKbits check.
            int bitrate = formatInfo.bitRate / 1000;
            log.info(String.format(Locale.ROOT, "video: %dx%d, %.3fs, %.3f fps, %d kbps, %s (%s@%d), %s, %fs, SAR=%s, DAR=%s", trackInfo.width, trackInfo.height, (float) trackInfo.getDuration(), trackInfo.frameRate,
                    bitrate, trackInfo.codec, trackInfo.profile, trackInfo.level, trackInfo.pixelFormat, trackInfo.getDuration(), trackInfo.sampleAspectRatio, trackInfo.displayAspectRatio));

            boolean shouldEnforceVideoMaxBitrate = false;
            Integer maxVideoKbits = DEFAULT_MAX_VIDEO_KBITS;
            VideoEncodeQuality videoEncodeQuality = null;
            // A valid quality level fixes the bitrate ceiling and later selects CRF mode. Without
            // one, maxVideoKbits (default 10000) sets the ceiling, and enforceMaxVideoKbits can
            // force a re-encode of a faster source, e.g. 15000 kbit/s against a ceiling of 10000.
            Integer videoEncodeQualityParam = NetFileUtils.parseIntOrNull(request.getParameter(VIDEO_ENCODE_QUALITY_PARAM));

            if (videoEncodeQualityParam != null && videoEncodeQualityParam != VIDEO_ENCODE_QUALITY_UNSET) {
                videoEncodeQuality = _videoEncodeQualities.get(videoEncodeQualityParam);
            }

            if (videoEncodeQuality != null) {
                maxVideoKbits = videoEncodeQuality.bitrateKbits;
            } else {
                maxVideoKbits = NetFileUtils.parseIntOrNull(request.getParameter("maxVideoKbits"));
                if (maxVideoKbits == null) {
                    maxVideoKbits = DEFAULT_MAX_VIDEO_KBITS;
                }
                shouldEnforceVideoMaxBitrate = Boolean.parseBoolean(request.getParameter("enforceMaxVideoKbits"));
            }

            boolean canCopyVideo;
            if (Boolean.parseBoolean(request.getParameter("forceVideoTranscode"))) {
                log.info("video transcoding forced by parameter");
                canCopyVideo = false;
            } else {
                // the video track is copied when libx264 is not available
                canCopyVideo = !BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.H264_ENCODER_LIBX264);
                // With libx264 present, copying depends on the codec list that matches the
                // client's HEVC support: VP9 only in profiles 0 and 2, and HEVC only in Main or
                // Main 10 up to level 153.
                if (!canCopyVideo) {
                    if (clientSupportsHEVC) {
                        canCopyVideo = supportedVideoCodecsHEVC.contains(trackInfo.codec);

                        if (canCopyVideo) {
                            if (trackInfo.isVp9()) {
                                canCopyVideo = "Profile 0".equals(trackInfo.profile) || "Profile 2".equals(trackInfo.profile);
                            } else if (trackInfo.isHevc()) {
                                final int HD_VIDEO_MAX_LEVEL = 153; // Level 5.1
                                canCopyVideo = trackInfo.level <= HD_VIDEO_MAX_LEVEL && ("Main".equals(trackInfo.profile) || "Main 10".equals(trackInfo.profile));
                            }
                        }
                    } else {
                        canCopyVideo = supportedVideoCodecs.contains(trackInfo.codec);
                    }

                    if (canCopyVideo && shouldEnforceVideoMaxBitrate && bitrate > maxVideoKbits) {
                        log.info(String.format(Locale.ROOT, "enforcing max bitrate: (%d > %d)", bitrate, maxVideoKbits));
                        canCopyVideo = false;
                    }
                }
            }

            // Even copyable tracks are re-encoded when isHighProfile reports true, or, for H.264
            // without HEVC support, at level 50 or above; for example, level 41 is copied and
            // level 51 is not.
            if (canCopyVideo) {
                if (trackInfo.isHighProfile()) {
                    log.info("force transcoding due to unsupported non-standard h264 profile");
                    canCopyVideo = false;
                } else if (trackInfo.isH264() && !clientSupportsHEVC) {
                    final int CHROME_H264_LEVEL_MAX = 50; // Level 5.0
                    canCopyVideo = trackInfo.level < CHROME_H264_LEVEL_MAX;
                    if (!canCopyVideo) {
                        log.info("force transcoding due to unsupported h264 profile");
                    }
                }
            }

            if (canCopyVideo) {
                ffmpegArgs.add("copy");
            } else {
                transcoded = true;
                needsTranscode = true;
                // Height ceiling: the maxVideoHeight parameter capped at 1080, or by default 720
                // on 32-bit ARM and 1080 elsewhere.
                Integer videoMaxHeight;
                Integer maxVideoHeightParam = NetFileUtils.parseIntOrNull(request.getParameter("maxVideoHeight"));
                if (maxVideoHeightParam == null) {
                    videoMaxHeight = org.seamless.util.Platform.isArm32 ? 720 : 1080;
                } else {
                    videoMaxHeight = Math.min(maxVideoHeightParam, 1080);
                    log.info(String.format(Locale.ROOT, "using maxVideoHeight=%d specified by parameter", videoMaxHeight));
                }
                int forcedHeight = -1;

                // Level 4.1 applies unless a source of 1080 lines or more meets an HEVC-capable
                // client on a GPU encoder, which raises it to 5.0.
                String ffmpegH264Level = "4.1";

                int forceFps = 0;

                int width = trackInfo.width;
                int height = trackInfo.height;

                // A method may reject encoding a given track; the Android MediaCodec method does
                // so without an encoder, or for MPEG-2 with differing aspect ratios. The request
                // then continues with libx264.
                if (GPUMethod != null && !GPUMethod.isVideoEncoderUsableFor(trackInfo)) {
                    GPUMethod = null;
                    log.info("force disabling GPU transcoding because GPUMethod.isVideoEncoderUsableFor() returned false");
                }

                String preset = request.getParameter("x264preset");
                boolean isMediaCodec = false;
                if (GPUMethod != null) {
                    isMediaCodec = GPU_TRANSCODING_METHOD_MEDIACODEC.equals(GPUMethod.getName());

                    // The videotoolbox method gets two adjustments: sources under 720 lines are
                    // scaled up to 720, and frame rates above 30 are capped at 30.
                    if (GPU_TRANSCODING_METHOD_VIDEOTOOLBOX.equals(GPUMethod.getName())) {
                        if (height < 720) {
                            log.info("forcing video height upscale to 720p to ensure videotoolbox will not fail");
                            forcedHeight = 720;
                        }

                        if (trackInfo.frameRate > 30) {
                            forceFps = 1;
                            log.info("forcing fps=30 to workaround videotoolbox encoding artifacts at higher fps");
                        }
                    }

                    ffmpegArgs.add(GPUMethod.getFFmpegEncoderName());
                    // Any GPU encode above 720 lines for a client without HEVC support is also
                    // limited to 30 fps when the source runs faster.
                    boolean shouldResize30fps = height > 720 && !clientSupportsHEVC && trackInfo.frameRate > 30;

                    if (forceFps == 1 || shouldResize30fps) {
                        ffmpegArgs.addAll(Arrays.asList("-r", "30"));
                    }

                    // Sources above 1080 lines are scaled to the height ceiling, replacing the
                    // videotoolbox upscale value.
                    if (height > 1080) {
                        forcedHeight = videoMaxHeight;
                    }

                    // For a source of 1080 lines or more, with a ceiling of 1080 and no HEVC, wide
                    // frames are shrunk so the width stays at most 1920. For example, 3840x1600
                    // would be 2592 wide at 1080, so the height becomes 800.
                    if (height >= 1080 && videoMaxHeight == 1080) {
                        if (clientSupportsHEVC) {
                            ffmpegH264Level = "5.0";
                        } else {
                            if (getVideoWidthForHeight(trackInfo, 1080) > 1920) {
                                forcedHeight = getVideoHeightForWidth(trackInfo, 1920);
                                log.info(String.format(Locale.ROOT, "forcing video height to %dp to honor level 4.1 1920x1080 constraint", forcedHeight));
                            }
                        }
                    }
                } else {
                    // Software path: an empty or default preset means medium. On anything but x64,
                    // a preset that compareX264Presets ranks above veryfast is replaced by
                    // veryfast.
                    if (StringUtils.isEmpty(preset) || preset.equals("default")) {
                        preset = "medium";
                    }

                    if (!org.seamless.util.Platform.isX64 && FFMpegUtils.compareX264Presets(preset, "veryfast") > 0) {
                        log.info("using a lower preset than configuration");
                        preset = "veryfast";
                    }

                    ffmpegArgs.addAll(Arrays.asList("libx264", "-preset", preset));
                }

                // MediaCodec gets no profile option; every other encoder is asked for the High
                // profile at the chosen level.
                if (!isMediaCodec) {
                    ffmpegArgs.addAll(Arrays.asList("-profile:v", "high"));
                }
                ffmpegArgs.addAll(Arrays.asList("-level", ffmpegH264Level));

                // MediaCodec takes yuv420p only when its encoder lists that planar format, and
                // nv12 otherwise. Other encoders get -pix_fmt yuv420p only when the source is in
                // another format.
                if (isMediaCodec) {
                    ffmpegArgs.addAll(Arrays.asList("-pix_fmt", GPUMethod.encoderSupportsYUV420p() ? "yuv420p" : "nv12"));
                } else if (!"yuv420p".equals(trackInfo.pixelFormat)) {
                    ffmpegArgs.addAll(Arrays.asList("-pix_fmt", "yuv420p"));
                }

                // Scaling takes the first case that matches: a forced height, then a source taller
                // than the ceiling, then, for software only, odd sizes rounded up to even. The
                // scale filter derives the width from the output height and input aspect and
                // rounds it down to even, so 1280x720 forced to 480 lines gives 852.
                if (forcedHeight > 0) {
                    log.info(String.format(Locale.ROOT, "forcing video height to %dp", forcedHeight));
                    ffmpegArgs.addAll(Arrays.asList("-vf", String.format(Locale.ROOT, "scale=trunc(oh*a/2)*2:%d", forcedHeight)));
                    encodedHeight = forcedHeight;
                } else if (height > videoMaxHeight) {
                    // The same 1920-wide limit as on the GPU path, applied when the ceiling is
                    // 1080.
                    if (videoMaxHeight == 1080) {
                        if (getVideoWidthForHeight(trackInfo, 1080) > 1920) {
                            videoMaxHeight = getVideoHeightForWidth(trackInfo, 1920);
                            log.info(String.format(Locale.ROOT, "forcing video height to %dp to honor level 4.1 1920x1080 constraint", videoMaxHeight));
                        }
                    }

                    ffmpegArgs.addAll(Arrays.asList("-vf", String.format(Locale.ROOT, "scale=trunc(oh*a/2)*2:%d", videoMaxHeight)));

                    encodedHeight = videoMaxHeight;
                } else if (GPUMethod == null) {
                    // For example, 853x480 becomes -vf scale=854x480; sizes that are already even
                    // add no filter.
                    if (width % 2 != 0) {
                        // h264 safety
                        width += 1;
                    }
                    if (height % 2 != 0) {
                        // h264 safety
                        height += 1;
                    }

                    if (width != trackInfo.width || height != trackInfo.height) {
                        ffmpegArgs.addAll(Arrays.asList("-vf", String.format(Locale.ROOT, "scale=%dx%d", width, height)));
                    }
                }

                // CRF with a rate cap applies only to non-MediaCodec encoders when a quality level
                // was given. Otherwise a fixed -b:v of the ceiling is used, e.g. 10000k.
                String videoBitrate = String.format(Locale.ROOT, "%dk", maxVideoKbits);
                if (!isMediaCodec && videoEncodeQuality != null) {
                    int finalHeight = encodedHeight == -1 ? height : encodedHeight;

                    // The ultrafast CRF is used only when the preset is exactly ultrafast; on GPU
                    // paths preset is the raw parameter and may be null.
                    int crf = (preset != null && preset.equals(LIBX264_PRESET_ULTRAFAST)) ?
                            videoEncodeQuality.crfUltrafast : videoEncodeQuality.crf;

                    // For example, GOOD at 720 lines with medium gives 18 instead of 20, and LOWER
                    // with ultrafast gives 25 instead of 28; at 1080 lines the table value stays.
                    if (finalHeight <= 800) {
                        // lower CRF for small resolutions
                        crf = Math.max(crf - 3, LIBX264_CRF_TRANSPARENT);
                    }

                    ffmpegArgs.addAll(Arrays.asList("-crf", Integer.toString(crf)));
                    // MAX quality is pure CRF. Other levels cap the rate at the ceiling with a
                    // buffer twice as large, e.g. VERY_GOOD gives -maxrate 20000k -bufsize 40000k.
                    if (videoEncodeQualityParam != VIDEO_ENCODE_QUALITY_MAX) {
                        ffmpegArgs.addAll(Arrays.asList("-maxrate", videoBitrate, "-bufsize", String.format(Locale.ROOT, "%dk", maxVideoKbits * 2)));
                    }
                } else {
                    ffmpegArgs.addAll(Arrays.asList("-b:v", videoBitrate));
                }
            }
            // Audio becomes output stream 1 when a video track was mapped, and stream 0 otherwise.
            outStreamIdx++;
        }

        // A missing or negative audioTrackPos means the first audio track; a later track forces
        // ffmpeg, as it does for video.
        Integer audioTrackPos = NetFileUtils.parseIntOrNull(request.getParameter("audioTrackPos"));
        if (audioTrackPos == null || audioTrackPos < 0) {
            audioTrackPos = 0;
        }

        TrackInfo audioTrackInfo = info.getAudioTrack(audioTrackPos);
        if (audioTrackInfo != null) {
            if (!needsTranscode) {
                needsTranscode = audioTrackPos > 0;
            }

            String codec = audioTrackInfo.codec;
            log.info(String.format(Locale.ROOT, "video audio: %s, channels: %d", codec, audioTrackInfo.channels));

            ffmpegArgs.addAll(Arrays.asList("-map", String.format(Locale.ROOT, "0:%d", audioTrackInfo.index),
                    String.format(Locale.ROOT, "-c:%d", outStreamIdx)));

            // These are the encoders this ffmpeg offers, and any of them may be null. The default
            // for re-encoding is MP3, or AAC when no MP3 encoder exists.
            String mp3AudioEncoder = Config.INSTANCE.getMP3Encoder();
            String aacAudioEncoder = Config.INSTANCE.getAACEncoder();
            String opusAudioEncoder = Config.INSTANCE.getOpusEncoder();
            String ac3AudioEncoder = Config.INSTANCE.getAC3Encoder();
            String eac3AudioEncoder = Config.INSTANCE.getEAC3Encoder();

            String audioEncoder = mp3AudioEncoder != null ? mp3AudioEncoder : aacAudioEncoder;

            boolean isAudioTranscoding = true;
            int channels = audioTrackInfo.channels;

            // E-AC-3 passthrough follows the AC-3 flag unless enableEAC3Passthrough is given
            // explicitly.
            boolean enableAC3Passthrough = Boolean.parseBoolean(request.getParameter("enableAC3Passthrough"));
            boolean enableEAC3Passthrough = enableAC3Passthrough;

            String enableEAC3PassthroughStr = request.getParameter("enableEAC3Passthrough");
            if (enableEAC3PassthroughStr != null) {
                enableEAC3Passthrough = Boolean.parseBoolean(enableEAC3PassthroughStr);
            }

            // A matching AC-3 or E-AC-3 track with passthrough enabled is copied untouched;
            // otherwise the channel count and device capabilities decide.
            if (enableAC3Passthrough && "ac3".equals(codec)) {
                isAudioTranscoding = false;
                log.info("not transcoding AC-3: passthrough enabled");
            } else if (enableEAC3Passthrough && "eac3".equals(codec)) {
                isAudioTranscoding = false;
                log.info("not transcoding E-AC-3: passthrough enabled");
            } else {
                CastUtils.CastDeviceCapabilities castDeviceCapabilities = JettyUtils.getCastDeviceCapabilities(request);
                boolean clientSupportsCCv1 = castDeviceCapabilities != null && castDeviceCapabilities.isCCv1();

                // Above two channels without preserveMultichannelAudio, the audio is downmixed to
                // stereo with the default encoder. With it, the choice runs in this order: the
                // AC-3 encoder, then the E-AC-3 encoder, then AAC on CCv1 (copied if already AAC),
                // then stereo on devices with the Opus stutter bug. Last comes Opus (copied if
                // already Opus) when supportsMultichannelOpus, default true, allows it.
                if (channels > 2) {
                    boolean preserveMultichannelAudio = Boolean.parseBoolean(request.getParameter("preserveMultichannelAudio"));

                    if (!preserveMultichannelAudio) {
                        log.info("converting multichannel audio to stereo (forced by configuration)");
                        channels = 2;
                    } else {
                        if (enableAC3Passthrough && ac3AudioEncoder != null) {
                            audioEncoder = ac3AudioEncoder;
                            log.info("converting multichannel audio to AC-3 (passthrough)");
                        } else if (enableEAC3Passthrough && eac3AudioEncoder != null) {
                            audioEncoder = eac3AudioEncoder;
                            log.info("converting multichannel audio to E-AC-3 (passthrough)");
                        } else if (clientSupportsCCv1) {
                            if ("aac".equals(codec)) {
                                log.info("preserving multichannel audio (not transcoding, already aac)");
                                isAudioTranscoding = false;
                            } else {
                                log.info("preserving multichannel audio (transcode to aac)");
                                audioEncoder = aacAudioEncoder;
                            }
                        } else if (castDeviceCapabilities != null && castDeviceCapabilities.hasOpusStutterBug()) {
                            log.info("converting multichannel audio to stereo (forced by Opus stutter bug)");
                            channels = 2;
                        } else {
                            boolean supportsMultichannelOpus = JettyUtils.getBooleanRequestParameter(request, "supportsMultichannelOpus", true);

                            if (supportsMultichannelOpus) {
                                if ("opus".equals(codec)) {
                                    log.info("preserving multichannel audio (not transcoding, already opus)");
                                    isAudioTranscoding = false;
                                } else {
                                    log.info("preserving multichannel audio (transcode to opus)");
                                    audioEncoder = opusAudioEncoder;
                                }
                            } else {
                                log.info("converting multichannel audio to stereo (multichannel Opus not supported)");
                                channels = 2;
                            }
                        }
                    }
                } else {
                    // Stereo or mono audio is copied unless one of these holds: the codec is not
                    // in supportedAudioCodecs; it is 24-bit PCM on CCv1; it is AAC in HLS or in a
                    // format that requires AAC re-encoding; or it is MP3 next to an mpeg4 video
                    // track.
                    isAudioTranscoding = !supportedAudioCodecs.contains(codec) ||
                            (clientSupportsCCv1 && "pcm_s24le".equals(codec)) ||
                            ((formatInfo.isHLS() || formatInfo.isAacTranscodeRequired()) && "aac".equals(codec)) ||
                            (trackInfo != null && "mpeg4".equals(trackInfo.codec) && "mp3".equals(codec));
                }
            }

            if (audioEncoder == null) {
                log.warning("not audio encoder available !");
            }

            // Having no encoder and having no need to re-encode both lead to copying the track.
            // Copied AAC gets the aac_adtstoasc bitstream filter when ffmpeg has it.
            if (audioEncoder == null || !isAudioTranscoding) {
                ffmpegArgs.add("copy");
                if ("aac".equals(codec) && BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.AAC_ADTSTOASC_FILTER)) {
                    ffmpegArgs.addAll(Arrays.asList("-bsf:a", "aac_adtstoasc"));
                }
            } else {
                ffmpegArgs.add(audioEncoder);

                // MP3 is always stereo at 320k. The other encoders keep up to six channels, at
                // 768k above stereo and 320k otherwise, so an 8-channel source becomes 6 channels
                // at 768k. The -ac and -b options are tied to this output stream's index.
                if (audioEncoder.equals(mp3AudioEncoder)) {
                    final int maxAudioBitrate = 320;
                    ffmpegArgs.addAll(Arrays.asList(String.format(Locale.ROOT, "-ac:%d", outStreamIdx), "2", String.format(Locale.ROOT, "-b:%d", outStreamIdx), String.format(Locale.ROOT, "%dk", maxAudioBitrate)));

                } else if (audioEncoder.equals(opusAudioEncoder) || audioEncoder.equals(aacAudioEncoder) || audioEncoder.equals(ac3AudioEncoder) || audioEncoder.equals(eac3AudioEncoder)) {
                    final int maxAudioMultichannelBitrate = 768;
                    channels = Math.min(channels, 6); // no more than 5.1
                    final int maxAudioBitrate = channels > 2 ? maxAudioMultichannelBitrate: 320;

                    ffmpegArgs.addAll(Arrays.asList(String.format(Locale.ROOT, "-ac:%d", outStreamIdx), String.valueOf(channels), String.format(Locale.ROOT, "-b:%d", outStreamIdx), String.format(Locale.ROOT, "%dk", maxAudioBitrate)));

                    // AAC also gets -strict -2, and multichannel Opus gets compression level 6
                    // when Platform.isIntel is false.
                    if (audioEncoder.equals(aacAudioEncoder)) {
                        ffmpegArgs.addAll(Arrays.asList("-strict", "-2"));
                    } else if (!org.seamless.util.Platform.isIntel && audioEncoder.equals(opusAudioEncoder) && channels > 2) {
                        ffmpegArgs.addAll(Arrays.asList("-compression_level", "6"));
                    }
                }
                // Any audio re-encode means ffmpeg must run.
                needsTranscode = true;
            }
        }

        // HLS input always passes through ffmpeg, at least as a remux.
        if (formatInfo.isHLS() && !needsTranscode) {
            log.info("remuxing HLS");
            needsTranscode = true;
        }

        // Nothing to change: null tells handleProbeInfo to let doGet redirect.
        if (!needsTranscode) {
            return null;
        }

        // preserveSubtitles copies every subtitle stream; this map is added after the video and
        // audio maps, so subtitles follow them in output order.
        boolean keepSubtitles = Boolean.parseBoolean(request.getParameter("preserveSubtitles"));

        if (keepSubtitles) {
            ffmpegArgs.addAll(Arrays.asList("-map", "0:s", "-c:s", "copy"));
        }

        // Seeking happens only when the source is HLS, was probed seekable, or supports range
        // requests; an I/O error during the range check counts as unseekable.
        Integer seekPosSec = NetFileUtils.parseIntOrNull(request.getParameter("seekPosSec"));
        int realSeekPos = -1;
        if (seekPosSec != null) {
            boolean seekSupported = false;
            try {
                seekSupported = formatInfo.isHLS() ||
                        (info.isSeekable() != null && info.isSeekable()) ||
                        HttpUtils.supportsRangeRequests(Config.INSTANCE.getHttpClient(), info.getUrl(), headers, 10000);
            } catch (IOException e) {
                log.warning("failed to determine seekability");
            }

            // Seeks in two stages with a 10 s preroll: the input jumps to seekPosSec minus 10 and
            // the output drops the first 10 s, so 100 gives input -ss 90 and output -ss 10. At 10
            // or less there is no input seek and the output drops seekPosSec seconds; 5 gives
            // output -ss 5.
            if (seekSupported) {
                final int PREROLL_SEC = 10;
                log.info("accurate seeking");
                realSeekPos = seekPosSec - PREROLL_SEC;
                int outputSeekSec = realSeekPos > 0 ? PREROLL_SEC : seekPosSec;
                // Inserted before the input block is prepended below, so this -ss ends up after -i
                // and acts as an output option.
                ffmpegArgs.addAll(0, Arrays.asList("-ss", String.format(Locale.ROOT, "%d", outputSeekSec)));

            } else {
                log.info("not seeking in unseekable stream");
            }
        }

        // Everything inserted at index 0 from here on comes before -i and so applies to the input;
        // +genpts makes ffmpeg generate missing timestamps.
        ffmpegArgs.addAll(0, Arrays.asList("-fflags", "+genpts", "-i", info.getUrl()));

        // Stream URLs stop after the trial length unless a known duration is no longer than it.
        // For example, in test mode (20 s) a 15 s clip plays fully and a 30 s clip is cut to 20 s.
        if (isStreamUrl) {
            final int iTrialLen = JettyUtils.getBooleanRequestParameter(request, TEST_TRIAL_PARAM, false) ? TEST_TRIAL_DURATION_SEC : TRIAL_DURATION_SEC;
            double duration = -1;

            if (trackInfo != null) {
                duration = trackInfo.getDuration();
            } else if (audioTrackInfo != null) {
                duration = audioTrackInfo.getDuration();
            }
            if (duration <= 0 || iTrialLen < duration) {
                ffmpegArgs.addAll(Arrays.asList("-t", String.valueOf(iTrialLen)));
            }
        }

        // Input-side seek, placed before -i.
        if (realSeekPos > 0) {
            ffmpegArgs.addAll(0, Arrays.asList("-ss", String.format(Locale.ROOT, "%d", realSeekPos)));
        }

        // Hardware decoding is set up only for a re-encoded video track whose GPU method survived
        // the checks above. The method must also have a decoder for the track's codec that is
        // usable or forced.
        if (transcoded) {
            if (trackInfo != null && GPUMethod != null) {
                // True when the forceGPUTranscoding parameter names a known method; it skips the
                // decoder usability test and adds -v verbose.
                final boolean hwDecodeForced = getGPUTranscodingMethod(request.getParameter(FORCE_GPU_TRANSCODING_PARAM)) != null;

                HwDecoder hwDecoder = GPUMethod.getHwDecoderByCodecName(trackInfo.codec);
                if (hwDecoder != null) {
                    if (hwDecodeForced || hwDecoder.isUsable(GPUMethod, trackInfo)) {
                        // write -c:v <codecname>_cuvid before input for optimized decoding

                        if (hwDecoder instanceof CuvidDecoder) {
                            // For example, encodedHeight 720 from a 1920x1080 source gives -resize
                            // 1280x720 before the input. The two tokens, -vf and its value, are
                            // then removed; every path that sets encodedHeight also added -vf, so
                            // the lookup finds it.
                            if (encodedHeight > 0) {
                                // let the cuvid decoder resize instead of the -vf scaler
                                int estimatedWidth = getVideoWidthForHeight(trackInfo, encodedHeight);
                                if (estimatedWidth > 0) {
                                    ffmpegArgs.addAll(0, Arrays.asList("-resize", String.format(Locale.ROOT, "%dx%d", estimatedWidth, encodedHeight)));
                                    int scalerPos = ffmpegArgs.indexOf("-vf");
                                    ffmpegArgs.remove(scalerPos);
                                    ffmpegArgs.remove(scalerPos);
                                }
                            }
                        }

                        // Decoder-specific extra input options, such as the plugin load for QSV
                        // HEVC; most decoders return null.
                        String[] ffmpegParams = hwDecoder.getFfmpegParams();
                        if (ffmpegParams != null) {
                            ffmpegArgs.addAll(0, Arrays.asList(ffmpegParams));
                        }

                        // -hwaccel requires the decoder's capability bit in ffmpeg's flags and
                        // must not be disabled. It can be disabled by the retry attribute, which
                        // sets a flag on this decoder object that is never cleared, or by
                        // QsvDecoder's configuration check.
                        if (BitUtils.hasAllFlags(capabilities, hwDecoder.getHwAccelCapBit())) {
                            if (request.getAttribute(DISABLE_HWACCEL_FFMPEG_ATTR) != null) {
                                hwDecoder.setHwAccelParamDisabled();
                            }

                            if (hwDecoder.isHwAccelParamDisabled()) {
                                log.info("ffmpeg hwaccel param disabled");
                            }
                            if (!hwDecoder.isHwAccelParamDisabled()) {
                                // no -hwaccel for Nvidia when a -vf or -pix_fmt filter is present
                                if (!(hwDecoder instanceof CuvidDecoder) || (!ffmpegArgs.contains("-pix_fmt") && !ffmpegArgs.contains("-vf"))) {
                                    // Decoding outputs VA-API surfaces, and the filter chain
                                    // starts with the format and hwupload steps. An existing scale
                                    // becomes scale_vaapi, so scale=trunc(oh*a/2)*2:720 turns into
                                    // format=nv12|vaapi,hwupload,scale_vaapi=trunc(oh*a/2)*2:720.
                                    if (hwDecoder instanceof VaapiDecoder) {
                                        ffmpegArgs.addAll(0, Arrays.asList("-hwaccel_output_format", "vaapi"));

                                        String vaapiFormatter = "format=nv12|vaapi,hwupload";
                                        int filterPos = ffmpegArgs.indexOf("-vf");
                                        if (filterPos != -1) {
                                            // upload the frames and scale them on the GPU
                                            String curFilter = ffmpegArgs.get(filterPos + 1);
                                            String newFilter = vaapiFormatter + "," + curFilter.replace("scale", "scale_vaapi");
                                            ffmpegArgs.set(filterPos + 1, newFilter);
                                        } else if (!hwDecodeForced) {
                                            // add filters
                                            int patchPos = ffmpegArgs.indexOf("h264_vaapi");
                                            // patchPos minus 1 is the -c:0 token before the
                                            // encoder name, so the -vf pair lands just ahead of
                                            // the codec option; when decoding is forced, no filter
                                            // is added.
                                            if (patchPos != -1) {
                                                ffmpegArgs.addAll(patchPos - 1, Arrays.asList("-vf", vaapiFormatter));
                                            }
                                        }
                                    } else if (hwDecoder instanceof QsvDecoder) {
                                        // QSV: an existing scale becomes scale_qsv with
                                        // :format=nv12 appended. Without one, a
                                        // scale_qsv=format=nv12 filter goes in front of the -c:0
                                        // option of h264_qsv. Any -pix_fmt pair is then dropped.
                                        int filterPos = ffmpegArgs.indexOf("-vf");
                                        if (filterPos != -1) {
                                            // post apply scale_qsv to filters with scaling
                                            String curFilter = ffmpegArgs.get(filterPos + 1);
                                            String newFilter = curFilter.replace("scale", "scale_qsv");
                                            newFilter += ":format=nv12";
                                            ffmpegArgs.set(filterPos + 1, newFilter);
                                        } else {
                                            int patchPos = ffmpegArgs.indexOf("h264_qsv");
                                            if (patchPos != -1) {
                                                ffmpegArgs.addAll(patchPos - 1, Arrays.asList("-vf", "scale_qsv=format=nv12"));
                                            }
                                        }
                                        int pixFmtPos = ffmpegArgs.indexOf("-pix_fmt");
                                        if (pixFmtPos != -1) {
                                            // remove pix_fmt filter
                                            ffmpegArgs.remove(pixFmtPos);
                                            ffmpegArgs.remove(pixFmtPos);
                                        }
                                        ffmpegArgs.addAll(0, Arrays.asList("-hwaccel_output_format", "qsv"));
                                    }
                                    // Inserted after the output format option, so -hwaccel comes
                                    // before -hwaccel_output_format in the final list.
                                    ffmpegArgs.addAll(0, Arrays.asList("-hwaccel", hwDecoder.getHwAccelName()));
                                }
                            }

                        }

                        // Other decoders are selected by name before the input, e.g. -c:v
                        // h264_cuvid or hevc_qsv; VA-API relies on -hwaccel alone.
                        if (!(hwDecoder instanceof VaapiDecoder)) {
                            ffmpegArgs.addAll(0, Arrays.asList("-c:v", hwDecoder.getDecoderName()));
                        }

                    }
                }
                // The final input prefix order is -v verbose, -c:v, -hwaccel,
                // -hwaccel_output_format, decoder params, -resize, -ss, and then -fflags +genpts
                // -i.
                if (hwDecodeForced) {
                    ffmpegArgs.addAll(0, Arrays.asList("-v", "verbose"));
                }
            }
        }

        // Output is always Matroska. Accept-Ranges none tells the client it cannot request byte
        // ranges of this response.
        final String mimeType = "video/x-matroska";
        ffmpegArgs.addAll(Arrays.asList("-f", "matroska"));
        response.setContentType(mimeType);
        response.setHeader("Accept-Ranges", "none");

        return ffmpegArgs;
    }

    /**
     * Scales the track width by the height ratio and rounds to the nearest integer; returns -1 for
     * a zero-height track. For example, 1920x1080 at 720 gives 1280, and 3840x1600 at 1080 gives
     * 2592.
     */
    static int getVideoWidthForHeight(TrackInfo trackInfo, int videoHeight) {
        if (trackInfo.height == 0) {
            return -1;
        }
        return (int) ((double) videoHeight / trackInfo.height * trackInfo.width + 0.5);
    }

    /**
     * Inverse of getVideoWidthForHeight, with an odd result raised to even. For example, 1366x768
     * at width 1920 gives 1079.47, which rounds to 1079 and is raised to 1080; returns -1 for zero
     * width.
     */
    static int getVideoHeightForWidth(TrackInfo trackInfo, int videoWidth) {
        if (trackInfo.width == 0) {
            return -1;
        }
        int height = (int) ((double) videoWidth / trackInfo.width * trackInfo.height + 0.5);
        if (height % 2 != 0) {
            height += 1;
        }
        return height;
    }


    /**
     * Describes one hardware decoder for one input codec: the ffmpeg decoder name, the -hwaccel
     * name, the capability bit ffmpeg must report, and a cached GPU test result. Subclasses change
     * the naming, the test behaviour and how -hwaccel is disabled.
     */
    static public class HwDecoder {
        final String _codecName;
        protected String _decoderName;
        final String _hwAccelName;
        final int _hwAccelCapBit;
        protected String _codecDisplayString;
        /**
         * Set by a retry after a failed GPU run and never cleared, so later runs that use this
         * same object leave out -hwaccel.
         */
        boolean _isHwAccelParamDisabled;

        /**
         * Cached test outcome, null until doGPUTranscodeTest succeeds once; a test that throws is
         * not cached and runs again next time.
         */
        protected Boolean isUsable = null;

        /**
         * makeDecoderName is called from the constructor and may be overridden; the base version
         * reads _hwAccelName, which is assigned just before it, so ("qsv", bit, "h264") gives
         * h264_qsv.
         */
        public HwDecoder(String hwAccelName, int hwAccelCapBit, String codecName) {
            _codecName = codecName;
            _hwAccelName = hwAccelName;
            _hwAccelCapBit = hwAccelCapBit;
            _decoderName = makeDecoderName(codecName);
        }

        public int getHwAccelCapBit() {
            return _hwAccelCapBit;
        }

        public boolean isHwAccelParamDisabled() {
            return _isHwAccelParamDisabled;
        }

        public void setHwAccelParamDisabled() {
            _isHwAccelParamDisabled = true;
        }

        /**
         * Joins the codec and hwaccel names with an underscore, e.g. hevc and qsv give hevc_qsv,
         * and stores the upper-cased codec as the display string.
         */
        protected String makeDecoderName(String codecName) {
            _codecDisplayString = codecName.toUpperCase(Locale.ROOT);
            return String.format("%s_%s", codecName, _hwAccelName);
        }

        /**
         * Returning false skips the test and the profile check, so isUsable then reports true even
         * for tracks isHighProfile flags.
         */
        public boolean canPerformTest() {
            return true;
        }

        /**
         * Order matters: the untestable case returns before the high-profile check, and the test
         * result is cached per decoder object, not per track.
         */
        public boolean isUsable(GPUTranscodingMethod GPUMethod, TrackInfo trackInfo) {
            if (!canPerformTest()) {
                return true;
            }

            if (trackInfo.isHighProfile()) {
                return false;
            }

            if (isUsable == null) {
                try {
                    isUsable = Config.INSTANCE.doGPUTranscodeTest(GPUMethod, _codecName);
                } catch (GPUTranscodeTestException e) {
                    log.info(String.format("GPU transcode test failed: %s: %s", _codecName, e.getMessage()));
                    return false;
                }
            }
            return isUsable;
        }

        public String getCodecName() {
            return _codecName;
        }

        public String getCodecDisplayString() {
            return _codecDisplayString;
        }

        public String getDecoderName() {
            return _decoderName;
        }

        public String getHwAccelName() {
            return _hwAccelName;
        }

        /**
         * Extra ffmpeg input options; none by default.
         */
        public String[] getFfmpegParams() {
            return null;
        }
    }

    /**
     * Cuvid decoders are named with a _cuvid suffix, whatever hwaccel name the configuration
     * supplies. The two-argument form keys the decoder by the probe codec name but names it after
     * the second argument, e.g. mpeg2video becomes mpeg2_cuvid.
     */
    static class CuvidDecoder extends HwDecoder {

        public CuvidDecoder(String codecName) {
            super(Config.INSTANCE.getNvidiaAccelName(), FFMPEGCapabilities.HWACCEL_CUVID, codecName);
        }

        public CuvidDecoder(String codecName, String decoderName) {
            this(codecName);
            // Replaces the name the delegated constructor built from codecName; this call also
            // overwrites the display string with the second argument upper-cased.
            _decoderName = makeDecoderName(decoderName);
        }

        @Override
        protected String makeDecoderName(String codecName) {
            _codecDisplayString = codecName.toUpperCase(Locale.ROOT);
            return String.format("%s_cuvid", codecName);
        }
    }

    /**
     * Always reports usable, skipping the test and the profile check; getVideoFFMPEGArgs selects
     * these decoders through -hwaccel vaapi rather than -c:v.
     */
    static class VaapiDecoder extends HwDecoder {

        public VaapiDecoder(String codecName) {
            super("vaapi", FFMPEGCapabilities.HWACCEL_VAAPI, codecName);
        }

        @Override
        public boolean isUsable(GPUTranscodingMethod GPUMethod, TrackInfo trackInfo) {
            return true;
        }


    }

    /**
     * Decoder for the videotoolbox method, with -hwaccel vda and no other special behaviour.
     */
    static class VdaDecoder extends HwDecoder {



        public VdaDecoder(String codecName) {
            super("vda", FFMPEGCapabilities.HWACCEL_VDA, codecName);
        }
    }

    /**
     * Names follow the base scheme: h264_qsv, or mpeg2_qsv for the two-argument form.
     */
    static class QsvDecoder extends HwDecoder {

        public QsvDecoder(String codecName) {
            super("qsv", FFMPEGCapabilities.HWACCEL_QSV, codecName);
        }

        public QsvDecoder(String codecName, String decoderName) {
            this(codecName);
            _decoderName = makeDecoderName(decoderName);
        }

        /**
         * Reports disabled whenever the configuration says QSV hwaccel cannot be used, in addition
         * to the per-object retry flag.
         */
        @Override
        public boolean isHwAccelParamDisabled() {
            if (!Config.INSTANCE.canUseQSVHwAccel()) {
                return true;
            }
            return super.isHwAccelParamDisabled();
        }

        Integer _dxva2DeviceIndex;

        public Integer getDxva2DeviceIndex() {
            return _dxva2DeviceIndex;
        }

        public void setDxva2DeviceIndex(Integer dxva2DeviceIndex) {
            _dxva2DeviceIndex = dxva2DeviceIndex;
        }
    }

    /**
     * Never runs the GPU test, so the base isUsable returns true without looking at the profile;
     * the Android setup overrides isUsable for h264 and hevc.
     */
    static public class MediaCodecDecoder extends HwDecoder {

        public MediaCodecDecoder(String codecName) {
            super("mediacodec", FFMPEGCapabilities.HWACCEL_MEDIACODEC, codecName);
        }

        @Override
        public boolean canPerformTest() {
            return false;
        }
    }

    /**
     * A GPU H.264 encoder, by ffmpeg encoder name, plus the hardware decoders it can pair with,
     * keyed by probe codec name in insertion order; a later decoder for the same codec replaces
     * the earlier one. The base class accepts every track and assumes yuv420p support; the Android
     * method overrides both.
     */
    static public class GPUTranscodingMethod {
        private final String _name;
        private final String _displayName;
        private final String _ffmpegEncoderName;
        private final Map<String, HwDecoder> _hwDecodersByCodecName = new LinkedHashMap<>();

        public GPUTranscodingMethod(String name, String displayName, String ffmpegEncoderName, HwDecoder... HwDecoders) {
            _name = name;
            _displayName = displayName;
            _ffmpegEncoderName = ffmpegEncoderName;
            for (HwDecoder hwDecoder : HwDecoders) {
                _hwDecodersByCodecName.put(hwDecoder.getCodecName(), hwDecoder);
            }
        }

        public String getName() {
            return _name;
        }

        public String getDisplayName() {
            return _displayName;
        }

        public String getFFmpegEncoderName() {
            return _ffmpegEncoderName;
        }

        public HwDecoder getHwDecoderByCodecName(String codecName) {
            return _hwDecodersByCodecName.get(codecName);
        }

        public Collection<HwDecoder> getHwDecoders() {
            return _hwDecodersByCodecName.values();
        }

        public boolean isVideoEncoderUsableFor(TrackInfo videoTrackInfo) {
            return true;
        }

        public boolean encoderSupportsYUV420p() {
            return true;
        }
    }

    /**
     * A null name, or a name not registered for this ffmpeg's capabilities, gives null.
     */
    static public GPUTranscodingMethod getGPUTranscodingMethod(String name) {
        if (name == null) {
            return null;
        }
        return getGPUTranscodingMethods().get(name);
    }

    static public final String GPU_TRANSCODING_METHOD_NVIDIA = "nvidia";
    static public final String GPU_TRANSCODING_METHOD_INTEL_QSV = "intel_qsv";
    static public final String GPU_TRANSCODING_METHOD_VAAPI = "vaapi";
    static public final String GPU_TRANSCODING_METHOD_VIDEOTOOLBOX = "videotoolbox";
    static public final String GPU_TRANSCODING_METHOD_MEDIACODEC = "mediacodec";

    /**
     * Built on first use and then kept; null means not built yet.
     */
    static LinkedHashMap<String, GPUTranscodingMethod> sGPUTranscodingMethods = null;

    /**
     * Synchronized so the registry is built only once. A method is registered only when the
     * capability flags report its H.264 encoder, in the order of the checks below, and callers
     * receive this shared map itself.
     */
    static public synchronized Map<String, GPUTranscodingMethod> getGPUTranscodingMethods() {
        if (sGPUTranscodingMethods != null) {
            return sGPUTranscodingMethods;
        }

        sGPUTranscodingMethods = new LinkedHashMap<>();

        int capabilities = Config.INSTANCE.getFFMPEGCapabilities();

        if (BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.H264_ENCODER_VIDEOTOOLBOX)) {
            sGPUTranscodingMethods.put(GPU_TRANSCODING_METHOD_VIDEOTOOLBOX, new GPUTranscodingMethod(GPU_TRANSCODING_METHOD_VIDEOTOOLBOX, "VideoToolbox", "h264_videotoolbox",
                    new VdaDecoder("h264") {
                        @Override
                        public String getCodecDisplayString() {
                            return "H.264";
                        }
                    }));
        }

        if (BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.H264_ENCODER_NVENC)) {
            sGPUTranscodingMethods.put(GPU_TRANSCODING_METHOD_NVIDIA, new GPUTranscodingMethod(GPU_TRANSCODING_METHOD_NVIDIA, "NVIDIA", "h264_nvenc",
                    new CuvidDecoder("h264") {
                        @Override
                        public String getCodecDisplayString() {
                            return "H.264";
                        }
                    },

                    new CuvidDecoder("mjpeg") {
                        // The mjpeg decoder skips the GPU test, so it is treated as usable
                        // whenever this method is chosen.
                        @Override
                        public boolean canPerformTest() {
                            return false;
                        }
                    },

                    new CuvidDecoder("mpeg1video", "mpeg1"),
                    new CuvidDecoder("mpeg2video", "mpeg2"),
                    new CuvidDecoder("mpeg4"),
                    new CuvidDecoder("vc1"),
                    new CuvidDecoder("vp8"),
                    new CuvidDecoder("vp9"),
                    new CuvidDecoder("hevc") {
                        @Override
                        public String getCodecDisplayString() {
                            return "H.265";
                        }
                    }

            ));
        }
        if (BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.H264_ENCODER_QSV)) {
            sGPUTranscodingMethods.put(GPU_TRANSCODING_METHOD_INTEL_QSV, new GPUTranscodingMethod(GPU_TRANSCODING_METHOD_INTEL_QSV, "Intel QSV", "h264_qsv",
                    new QsvDecoder("h264") {
                        @Override
                        public String getCodecDisplayString() {
                            return "H.264";
                        }
                    },

                    new QsvDecoder("hevc") {
                        @Override
                        public String getCodecDisplayString() {
                            return "HEVC";
                        }

                        // Loads the hevc_hw plugin before the input for QSV HEVC decoding.
                        @Override
                        public String[] getFfmpegParams() {
                            return new String[]{"-load_plugin", "hevc_hw"};
                        }
                    },
                    new QsvDecoder("mpeg2video", "mpeg2"),
                    new QsvDecoder("vc1"),
                    new QsvDecoder("vp8")
            ));
        }

        if (BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.H264_ENCODER_VAAPI)) {
            sGPUTranscodingMethods.put(GPU_TRANSCODING_METHOD_VAAPI, new GPUTranscodingMethod(GPU_TRANSCODING_METHOD_VAAPI, "VA-API", "h264_vaapi",
                    new VaapiDecoder("h264") {
                        @Override
                        public String getCodecDisplayString() {
                            return "H.264";
                        }
                    },
                    new VaapiDecoder("mpeg1video"),
                    new VaapiDecoder("mpeg2video"),
                    new VaapiDecoder("mpeg4"),
                    new VaapiDecoder("vc1"),
                    new VaapiDecoder("vp8"),
                    new VaapiDecoder("vp9"),
                    new VaapiDecoder("hevc") {
                        @Override
                        public String getCodecDisplayString() {
                            return "H.265";
                        }
                    }
            ));
        }

        return sGPUTranscodingMethods;
    }


    /**
     * Probes MediaCodec lazily, once, through AtomicSafeInitializer. It checks whether a hardware
     * H.264 encoder exists, whether that encoder accepts planar YUV 4:2:0, and which hardware
     * decoders exist; the result is null when there is neither an encoder nor a decoder.
     */
    static private final AtomicSafeInitializer<GPUTranscodingMethod> _androidGPUTranscodingMethod = new AtomicSafeInitializer<GPUTranscodingMethod>() {

        // Written during initialize and read afterwards by the overrides of the returned method.
        boolean _hasEncoder;
        boolean _encoderSupportsYUV420p;

        @Override
        protected GPUTranscodingMethod initialize() {

            // An IOException or IllegalArgumentException leaves both flags false, so encoding is
            // off while decoders may still be found.
            try {   // handle missing h264 encoder
                MediaCodec mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo info = mediaCodec.getCodecInfo();
                String codecName = info.getName();
                MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();

                // Before Android 10, hardware support is inferred from the codec name containing
                // one of two substrings; a null name counts as not hardware.
                Boolean isHardwareAccelerated = isAndroid10OrLater() ? info.isHardwareAccelerated() : codecName != null && (codecName.contains("qcom") || codecName.contains("qti")) ;
                _hasEncoder = isHardwareAccelerated;


                // ffmpeg is given yuv420p only if COLOR_FormatYUV420Planar is listed; otherwise
                // getVideoFFMPEGArgs asks for nv12.
                _encoderSupportsYUV420p = org.apache.commons.lang3.ArrayUtils.contains(capabilities.colorFormats, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

                log.info(String.format("MediaCodec h264 encoder: name: %s, hw accel: %s, vbr: %s, cbr: %s, cq: %s, complexity range: %s, quality range: %s, color formats: %s, supportsYUV420p: %s",
                        codecName,
                        isHardwareAccelerated,
                        encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR),
                        encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR),
                        encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ),
                        encoderCapabilities.getComplexityRange(),
                        isPieOrLater() ? encoderCapabilities.getQualityRange() : "unknown", Arrays.toString(capabilities.colorFormats), _encoderSupportsYUV420p));
                mediaCodec.release();
            } catch (IOException | IllegalArgumentException mediaCodecException) {
            }

            List<HwDecoder> supportedHwDecoders = new ArrayList<>();

            // Each check creates and releases a real decoder; AV1 is tried only from Android 10.
            if (isAndroid10OrLater()) {
                if (isDecoderUsable(MediaFormat.MIMETYPE_VIDEO_AV1)) {
                    supportedHwDecoders.add(new MediaCodecDecoder("av1"));
                }
            }

            if (isDecoderUsable(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                // H.264 hardware decoding is refused, without a test, for tracks isHighProfile
                // flags.
                supportedHwDecoders.add(new MediaCodecDecoder("h264") {

                    @Override
                    public boolean isUsable(GPUTranscodingMethod GPUMethod, TrackInfo trackInfo) {
                        return !trackInfo.isHighProfile();
                    }
                });
            }

            if (isDecoderUsable(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                // Main 10 HEVC is decoded in hardware only from Android 13.
                supportedHwDecoders.add(new MediaCodecDecoder("hevc") {

                    @Override
                    public boolean isUsable(GPUTranscodingMethod GPUMethod, TrackInfo trackInfo) {
                        return isAndroid13OrLater() || !trackInfo.isMain10();
                    }
                });
            }

            List<Pair<String, String>> decoderMimeTypes = Arrays.asList(
                    new Pair<>("vp8", MediaFormat.MIMETYPE_VIDEO_VP8),
                    new Pair<>("vp9", MediaFormat.MIMETYPE_VIDEO_VP9)
            );
            for (Pair<String, String> decoderMimeType : decoderMimeTypes) {

                String decoderName = decoderMimeType.first;
                String decoderMime = decoderMimeType.second;

                if (isDecoderUsable(decoderMime)) {
                    supportedHwDecoders.add(new MediaCodecDecoder(decoderName));
                }
            }

            // Decoders without an encoder still yield a method, but its isVideoEncoderUsableFor
            // returns false. getVideoFFMPEGArgs then clears GPUMethod and uses libx264, which also
            // drops hardware decoding.
            if (!_hasEncoder && supportedHwDecoders.isEmpty()) {
                return null;
            }

            return new GPUTranscodingMethod(GPU_TRANSCODING_METHOD_MEDIACODEC, "MediaCodec", "h264_mediacodec",
                    supportedHwDecoders.toArray(new HwDecoder[0])) {

                @Override
                public boolean isVideoEncoderUsableFor(TrackInfo trackInfo) {
                    // MPEG-2 tracks are encoded only when the display and sample aspect ratios are
                    // equal or either one is unknown.
                    return _hasEncoder && (!trackInfo.isMpeg2Video() || trackInfo.displayAspectRatio == null || trackInfo.sampleAspectRatio == null || trackInfo.displayAspectRatio.equals(trackInfo.sampleAspectRatio));
                }

                @Override
                public boolean encoderSupportsYUV420p() {
                    return _encoderSupportsYUV420p;
                }
            };
        }

        // Creating the decoder proves it exists. From Android 10 it must also report hardware
        // acceleration, while earlier versions accept any decoder that can be created.
        private boolean isDecoderUsable(String mime) {
            try {
                MediaCodec mediaCodec;
                mediaCodec = MediaCodec.createDecoderByType(mime);
                MediaCodecInfo info = mediaCodec.getCodecInfo();
                Boolean isHardwareAccelerated = isAndroid10OrLater() ? info.isHardwareAccelerated() : null;
                Boolean isVendor = isAndroid10OrLater() ? info.isVendor() : null;

                log.info(String.format("MediaCodec decoder: name: %s, mime-type: %s, isHardwareAccelerated: %s, isVendor: %s", info.getName(), mime, isHardwareAccelerated, isVendor));
                mediaCodec.release();

                return isHardwareAccelerated == null ? true : isHardwareAccelerated;
            } catch (IOException | IllegalArgumentException mediaCodecException) {   // handle missing decoder
                log.info(String.format("MediaCodec decoder not usable: mime-type: %s: %s", mime, mediaCodecException));
                return false;
            }
        }

        private boolean isAndroid10OrLater() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;   // API level 29
        }

        private boolean isAndroid13OrLater() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;   // API level 33
        }

        private boolean isPieOrLater() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;   // API level 28
        }
    };


    /**
     * Returns the lazily built Android method, possibly null; an initializer exception is rethrown
     * unchecked.
     */
    static public GPUTranscodingMethod getAndroidGPUTranscodingMethod() {
        try {
            return _androidGPUTranscodingMethod.get();
        } catch (org.apache.commons.lang3.concurrent.ConcurrentException e) {
            throw new RuntimeException(e);
        }
    }
}
