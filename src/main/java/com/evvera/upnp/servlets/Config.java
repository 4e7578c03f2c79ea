package com.evvera.upnp.servlets;

import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.TaskExecutors;
import com.evvera.upnp.media.ProbeResult;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import okhttp3.OkHttpClient;

import org.apache.http.client.HttpClient;

/**
 * The settings and services the upnp code reads from the program that hosts it. The host sets
 * INSTANCE to its implementation before any servlet or device of this library runs.
 */
public abstract class Config {
    /**
     * Neither final nor volatile: the host must assign it before other threads read it, and a call
     * through it while it is null throws NullPointerException.
     */
    public static Config INSTANCE;

    /**
     * Runs named tasks: the names the upnp code calls for the executor's own methods.
     */
    public static class TaskExecutor extends TaskExecutors.NamedExecutorService {
        public TaskExecutor(ExecutorService delegate) {
            super(delegate);
        }

        /**
         * Each method passes the name and the task to the matching NamedExecutorService method.
         */
        public void execute(String name, Runnable task) {
            executeRunnable(name, task);
        }

        public Future<Void> submit(String name, Runnable task) {
            return submitRunnable(name, task);
        }

        /**
         * A lambda that yields a value resolves to this Callable overload; one that yields nothing
         * resolves to the Runnable one.
         */
        public <V> Future<V> submit(String name, Callable<V> task) {
            return submitCallable(name, task);
        }
    }

    public abstract TaskExecutor getTaskExecutor();

    public abstract HttpClient getHttpClient();

    public abstract Supplier<OkHttpClient> getOkHttpClientSupplier();

    /** FFMPEGCapabilities bits of the ffmpeg in use */
    public abstract int getFFMPEGCapabilities();

    /** the ffmpeg binary; ffprobe is looked up next to it */
    public abstract File getFFmpegExecutable();

    /**
     * Timeout for ffprobe, in seconds.
     */
    public abstract int getFFprobeTimeoutSec();

    public abstract boolean isVerboseFFMpegRun();

    public abstract boolean isAndroid();

    /** the URL as this host must fetch it (e.g. a URL of its own public address made local) */
    public abstract String rewriteURL(String url);

    public abstract boolean getAllowCloudFfprobe();

    /** probe info from the remote ffprobe service, or null if it has none */
    public abstract ProbeResult getFFProbeInfoCloud(String url, String type, Map<String, String> headers, int timeoutMs) throws IOException;

    public abstract boolean getUseSoxResampler();

    /** the local address a renderer at rendererIpAddress can reach this host on, or null */
    public abstract String getRoutableServerIpAddressFor(String rendererIpAddress);

    public abstract boolean isRemoteIPAddress(String ipAddress);

    public abstract boolean getAllowGPUTranscoding();

    public abstract ChromecastTranscodeServlet.GPUTranscodingMethod getGPUTranscodingMethod(boolean forceTest) throws ChromecastTranscodeServlet.GPUTranscodeTestException;

    public abstract boolean doGPUTranscodeTest(ChromecastTranscodeServlet.GPUTranscodingMethod method, String codecName) throws ChromecastTranscodeServlet.GPUTranscodeTestException;

    public abstract boolean canUseQSVHwAccel();

    /** hwaccel name used with the NVIDIA decoders */
    public abstract String getNvidiaAccelName();

    /** ffmpeg encoder names; null when the encoder is not available */
    public abstract String getMP3Encoder();

    /**
     * Like getMP3Encoder, this and the encoder getters below return an ffmpeg encoder name, or
     * null.
     */
    public abstract String getAACEncoder();

    public abstract String getOpusEncoder();

    public abstract String getAC3Encoder();

    public abstract String getEAC3Encoder();

    /** URL a Cast device fetches the image at url (of type mimeType) from, resized for it */
    public abstract String getChromecastImageTranscodeUrl(HttpServletRequest request, ProxyUrlResolver urlEncoder, String url, String mimeType);

    /** URL of this host's stream proxy for url */
    public abstract String makeChromecastProxyStreamUrl(HttpServletRequest request, ProxyUrlResolver urlEncoder, String url);

    public abstract void startPreventSleeping();

    public abstract void stopPreventSleeping();

    /** returns whether the mode was changed */
    public abstract boolean setPerformanceMode(boolean enabled);
}
