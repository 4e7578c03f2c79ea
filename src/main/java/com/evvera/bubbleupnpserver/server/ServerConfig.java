/*
 * Answers the upnp library's Config hooks for the running server. Settings come from Options and
 * from the FFmpegDetector found at start. Services are fetched from Main at call time: the HTTP
 * client, the bridge, its web server and the sleep manager. The one piece of state is the GPU
 * transcoding method. The first call to getGPUTranscodingMethod tests the candidate methods by
 * running ffmpeg through doGPUTranscodeTest, and keeps the result, or the reason for failure,
 * until a call with forceTest. The Cast URL builders hand the request's host and port to the given
 * ProxyUrlResolver, so the device gets back the address it used.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.servlets.FfprobeHelper;
import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.TaskExecutors;
import com.evvera.upnp.media.ProbeResult;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet.GPUTranscodeTestException;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet.GPUTranscodingMethod;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet.HwDecoder;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.FFMPEGCapabilities;
import com.evvera.upnp.servlets.FFMpegUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import okhttp3.OkHttpClient;

import org.apache.http.client.HttpClient;
import org.eclipse.jetty.server.Connector;

/**
 * The server's side of the upnp library's hook: the library's settings come from Options and the
 * ffmpeg found at start, its services (HTTP clients, task executor, sleep prevention, stream URLs)
 * from the running server.
 */
public class ServerConfig extends Config {
    private static final Logger log = Logger.getLogger(ServerConfig.class.getName());

    // one second of test picture, the input of the GPU transcode tests
    private static final String TEST_SOURCE = "testsrc2=size=640x360:rate=25:duration=1";

    // the software encoder that makes the test sample of each codec a hardware decoder is tested with
    private static final Map<String, String> TEST_SAMPLE_ENCODERS = Map.of(
            "h264", "libx264",
            "hevc", "libx265",
            "vp8", "libvpx",
            "vp9", "libvpx-vp9",
            "mpeg1video", "mpeg1video",
            "mpeg2video", "mpeg2video",
            "mpeg4", "mpeg4");

    // the height of the images sent to a Google Cast device, which shows them at 720p
    private static final int CHROMECAST_IMAGE_HEIGHT = 720;

    private final Options options;
    private final FFmpegDetector ffmpeg;
    /**
     * One cached thread pool named "upnp", created with this object and returned on every call.
     */
    private final TaskExecutor taskExecutor = new TaskExecutor(TaskExecutors.newCachedThreadPool("upnp"));
    /**
     * Created lazily under the lock of getOkHttpClient, so concurrent first calls share one
     * client.
     */
    private OkHttpClient okHttpClient;

    // the GPU method is tested once; forceTest tests again
    private boolean gpuMethodTested;
    private GPUTranscodingMethod gpuMethod;
    private String gpuTestError;

    public ServerConfig(Options options, FFmpegDetector ffmpeg) {
        this.options = options;
        this.ffmpeg = ffmpeg;
    }

    @Override
    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    @Override
    public HttpClient getHttpClient() {
        return Main.getInstance().getHttpClient();
    }

    @Override
    public Supplier<OkHttpClient> getOkHttpClientSupplier() {
        // A method reference, so no client is built until the library first calls the supplier.
        return this::getOkHttpClient;
    }

    private synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null)
            okHttpClient = new OkHttpClient();
        return okHttpClient;
    }

    @Override
    public int getFFMPEGCapabilities() {
        return options.getFFMPEGCapabilities();
    }

    @Override
    public File getFFmpegExecutable() {
        return new File(ffmpeg.getDir(), "ffmpeg");
    }

    @Override
    public int getFFprobeTimeoutSec() {
        return options.getFFProbeTimeoutSec();
    }

    /**
     * ffmpeg runs are logged in detail with -logLevel FINE or finer.
     */
    @Override
    public boolean isVerboseFFMpegRun() {
        return Logger.getLogger(FFMpegUtils.class.getName()).isLoggable(Level.FINE);
    }

    @Override
    public boolean isAndroid() {
        return NetFileUtils.isAndroid;
    }

    @Override
    public String rewriteURL(String url) {
        UpnpServerBridge bridge = Main.getInstance().getBridge();
        // Before the bridge exists, URLs are passed through unchanged.
        return bridge == null ? url : bridge.rewriteNatLoopbackUrl(url);
    }

    @Override
    public boolean getAllowCloudFfprobe() {
        return !options.getDisableCloudFfprobe();
    }

    @Override
    public ProbeResult getFFProbeInfoCloud(String url, String type, Map<String, String> headers, int timeoutMs) throws IOException {
        // The timeout is turned into whole seconds by integer division: 2500 ms gives 2, and
        // anything under 1000 ms gives 0.
        return FfprobeHelper.probeUrl(url, type, headers, timeoutMs / 1000);
    }

    @Override
    public boolean getUseSoxResampler() {
        return options.getUseSoxResampler();
    }

    /**
     * The address of the web server's connector in the subnet of the renderer.
     */
    @Override
    public String getRoutableServerIpAddressFor(String rendererIpAddress) {
        UpnpServerBridge bridge = Main.getInstance().getBridge();
        BubbleHttpServer webServer = bridge == null ? null : bridge.getWebServer();
        Connector connector = webServer == null ? null : webServer.findConnectorForIp(rendererIpAddress);
        // Null when there is no bridge, no web server or no connector for that renderer address.
        return connector == null ? null : connector.getHost();
    }

    @Override
    public boolean isRemoteIPAddress(String ipAddress) {
        return options.isRemoteIPAddress(ipAddress);
    }

    @Override
    public boolean getAllowGPUTranscoding() {
        return options.getAllowGPUTranscoding();
    }

    /**
     * The method set with -GPUTranscodingMethod, else the first method of ffmpeg that passes the
     * encode test (on Android, MediaCodec). The result of the test is kept until forceTest.
     */
    @Override
    public synchronized GPUTranscodingMethod getGPUTranscodingMethod(boolean forceTest) throws GPUTranscodeTestException {
        // On Android the MediaCodec method is asked for on each call; nothing is cached and no
        // ffmpeg test runs.
        if (isAndroid()) {
            GPUTranscodingMethod method = ChromecastTranscodeServlet.getAndroidGPUTranscodingMethod();
            if (method == null)
                throw new GPUTranscodeTestException("no MediaCodec encoder or decoder");
            return method;
        }

        // Runs the tests on the first call, or again with forceTest; gpuTestError is rewritten by
        // the same run.
        if (!gpuMethodTested || forceTest) {
            gpuMethod = findGPUTranscodingMethod();
            // Marked as tested even when no method passed, so a failure is not retested until
            // forceTest.
            gpuMethodTested = true;
        }

        if (gpuMethod == null)
            throw new GPUTranscodeTestException(gpuTestError);
        return gpuMethod;
    }

    private GPUTranscodingMethod findGPUTranscodingMethod() {
        Map<String, GPUTranscodingMethod> methods = ChromecastTranscodeServlet.getGPUTranscodingMethods();
        String name = options.getGPUTranscodingMethod();

        // With a -GPUTranscodingMethod name that ffmpeg lacks, the list stays empty and the error
        // names that method.
        List<GPUTranscodingMethod> candidates = new ArrayList<>();
        if (name == null)
            candidates.addAll(methods.values());
        else if (methods.containsKey(name))
            candidates.add(methods.get(name));

        if (candidates.isEmpty()) {
            gpuTestError = name == null ? "ffmpeg has no GPU encoder" : "ffmpeg has no GPU encoder for " + name;
            return null;
        }

        // Names of the methods whose test returned false or threw. They are joined into
        // gpuTestError when none passes.
        List<String> failed = new ArrayList<>();
        for (GPUTranscodingMethod method : candidates) {
            try {
                // With a null codec only the GPU encoder is tested, on the generated test picture.
                if (doGPUTranscodeTest(method, null)) {
                    log.info("GPU transcoding method: " + method.getName());
                    return method;
                }
            } catch (GPUTranscodeTestException e) {
                log.info(String.format("GPU transcode test of %s failed: %s", method.getName(), e.getMessage()));
            }
            failed.add(method.getName());
        }

        gpuTestError = "GPU transcode test failed: " + String.join(", ", failed);
        return null;
    }

    /**
     * Transcodes one second of test picture with the GPU encoder of the method; with a codec, the
     * picture is first encoded in that codec in software and decoded by the method's hardware
     * decoder of the codec.
     *
     * @return whether ffmpeg succeeded
     * @throws GPUTranscodeTestException if there is no test to run
     */
    @Override
    public boolean doGPUTranscodeTest(GPUTranscodingMethod method, String codecName) throws GPUTranscodeTestException {
        if (ffmpeg.getDir() == null)
            throw new GPUTranscodeTestException("ffmpeg not found");

        // For VAAPI, the device is set up among the global options, before any input, and shared
        // with the filter graph as "va".
        boolean vaapi = ChromecastTranscodeServlet.GPU_TRANSCODING_METHOD_VAAPI.equals(method.getName());
        List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-y"));
        if (vaapi)
            args.addAll(Arrays.asList("-init_hw_device", "vaapi=va", "-filter_hw_device", "va"));

        File sample = null;
        try {
            if (codecName == null) {
                args.addAll(Arrays.asList("-f", "lavfi", "-i", TEST_SOURCE));
            } else {
                HwDecoder decoder = method.getHwDecoderByCodecName(codecName);
                String sampleEncoder = TEST_SAMPLE_ENCODERS.get(codecName);
                // A codec with no hardware decoder in this method, or absent from
                // TEST_SAMPLE_ENCODERS, cannot be tested, so ffmpeg is not run.
                if (decoder == null || sampleEncoder == null)
                    throw new GPUTranscodeTestException("no decode test for " + codecName);

                // The software-encoded sample must exist before the decode arguments point at it.
                // The finally block deletes it on every exit.
                sample = makeTestSample(sampleEncoder);
                // Decoder parameters and the decoder choice come before -i so that they apply to
                // the sample input.
                if (decoder.getFfmpegParams() != null)
                    args.addAll(Arrays.asList(decoder.getFfmpegParams()));
                // VAAPI decodes through -hwaccel and keeps frames on the GPU; other methods select
                // their decoder by name.
                if (vaapi)
                    args.addAll(Arrays.asList("-hwaccel", "vaapi", "-hwaccel_output_format", "vaapi"));
                else
                    args.addAll(Arrays.asList("-c:v", decoder.getDecoderName()));
                args.addAll(Arrays.asList("-i", sample.getPath()));
            }

            // Software frames, as from the lavfi source, are converted to nv12 and uploaded to
            // VAAPI surfaces. Frames that are already VAAPI pass through.
            if (vaapi)
                args.addAll(Arrays.asList("-vf", "format=nv12|vaapi,hwupload"));
            // Audio is dropped and the output is discarded by the null muxer, so only whether
            // ffmpeg finishes matters.
            args.addAll(Arrays.asList("-c:v", method.getFFmpegEncoderName(), "-an", "-f", "null", "-"));

            try {
                // A failed run surfaces as an IOException, which is logged with the full command
                // line and becomes false.
                ffmpeg.run(args);
                return true;
            } catch (IOException e) {
                log.info(String.format("GPU transcode test failed: %s: %s", String.join(" ", args), e.getMessage()));
                return false;
            }
        } finally {
            if (sample != null)
                sample.delete();
        }
    }

    private File makeTestSample(String encoder) throws GPUTranscodeTestException {
        File sample = null;
        try {
            sample = File.createTempFile("gputest", ".mkv");
            ffmpeg.run(Arrays.asList("ffmpeg", "-hide_banner", "-y", "-f", "lavfi", "-i", TEST_SOURCE,
                    "-c:v", encoder, "-f", "matroska", sample.getPath()));
            return sample;
        } catch (IOException e) {
            // The temp file may not exist if createTempFile itself failed.
            if (sample != null)
                sample.delete();
            throw new GPUTranscodeTestException(String.format("cannot make a test sample with %s: %s", encoder, e.getMessage()));
        }
    }

    @Override
    public boolean canUseQSVHwAccel() {
        // True only when the QSV bit is set in the capabilities from Options.
        return BitUtils.hasAllFlags(getFFMPEGCapabilities(), FFMPEGCapabilities.HWACCEL_QSV);
    }

    @Override
    public String getNvidiaAccelName() {
        return ffmpeg.getNvidiaAccelName();
    }

    @Override
    public String getMP3Encoder() {
        return options.getMP3Encoder();
    }

    @Override
    public String getAACEncoder() {
        return options.getAACEncoder();
    }

    @Override
    public String getOpusEncoder() {
        return options.getOpusEncoder();
    }

    @Override
    public String getAC3Encoder() {
        return options.getAC3Encoder();
    }

    @Override
    public String getEAC3Encoder() {
        return options.getEAC3Encoder();
    }

    /**
     * The image through this server's stream proxy, resized for the Cast device, on the host and
     * port the device reached this server on.
     */
    @Override
    public String getChromecastImageTranscodeUrl(HttpServletRequest request, ProxyUrlResolver urlEncoder, String url, String mimeType) {
        // The URL is built on the host name and port the request came in on, under the context
        // path's /stream/image.
        String streamUrl = urlEncoder.buildUrl(request.getServerName(), request.getServerPort(),
                String.format("%s/%s", options.makeContextPath("/stream"), "image"), url, mimeType, false);
        // Adds the target height as the h query parameter; for example, a stream URL U becomes
        // U?h=720. Locale.ROOT keeps the digits ASCII.
        return String.format(Locale.ROOT, "%s?h=%d", streamUrl, CHROMECAST_IMAGE_HEIGHT);
    }

    @Override
    public String makeChromecastProxyStreamUrl(HttpServletRequest request, ProxyUrlResolver urlEncoder, String url) {
        // Same as the image URL but under /stream/proxy, with no MIME type and no resize
        // parameter.
        return urlEncoder.buildUrl(request.getServerName(), request.getServerPort(),
                String.format("%s/%s", options.makeContextPath("/stream"), "proxy"), url, null, false);
    }

    @Override
    public void startPreventSleeping() {
        Main.getInstance().getSystemSleepManager().acquire();
    }

    @Override
    public void stopPreventSleeping() {
        Main.getInstance().getSystemSleepManager().release();
    }

    /**
     * There is no performance mode to set outside Android.
     */
    @Override
    public boolean setPerformanceMode(boolean enabled) {
        return false;
    }
}
