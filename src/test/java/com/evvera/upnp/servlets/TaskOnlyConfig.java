/*
 * Gives tests a Config whose only working part is a task executor. Every other host query answers
 * false, zero or null, rewriteURL passes URLs through unchanged, and the sleep and performance
 * hooks do nothing. Subclasses override just what a test needs, as ServletTestBench.DesktopConfig
 * does for ffmpeg and the HTTP clients.
 */
package com.evvera.upnp.servlets;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.HttpClient;

import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.upnp.media.ProbeResult;

import okhttp3.OkHttpClient;

/** The host settings of tests: only the task executor; no ffmpeg, no cloud, no GPU, no remote clients. */
public class TaskOnlyConfig extends Config {
    /**
     * One cached pool per config instance: threads are made on demand and idle ones end after 60
     * seconds; nothing in this class shuts it down.
     */
    protected final TaskExecutor taskExecutor = new TaskExecutor(Executors.newCachedThreadPool());

    @Override public TaskExecutor getTaskExecutor() { return taskExecutor; }
    /**
     * The HTTP clients and the ffmpeg executable come back null, so tests that reach HTTP or
     * ffmpeg code need a subclass that provides them.
     */
    @Override public HttpClient getHttpClient() { return null; }
    @Override public Supplier<OkHttpClient> getOkHttpClientSupplier() { return null; }
    /**
     * Zero means no capability bit is set.
     */
    @Override public int getFFMPEGCapabilities() { return 0; }
    @Override public File getFFmpegExecutable() { return null; }
    @Override public int getFFprobeTimeoutSec() { return 0; }
    @Override public boolean isVerboseFFMpegRun() { return false; }
    @Override public boolean isAndroid() { return false; }
    @Override public String rewriteURL(String url) { return url; }
    @Override public boolean getAllowCloudFfprobe() { return false; }
    /**
     * Cloud probing is both disallowed and yields no result.
     */
    @Override public ProbeResult getFFProbeInfoCloud(String url, String type, Map<String, String> headers, int timeoutMs) { return null; }
    @Override public boolean getUseSoxResampler() { return false; }
    /**
     * No routable server address is known, and every address counts as not remote.
     */
    @Override public String getRoutableServerIpAddressFor(String rendererIpAddress) { return null; }
    @Override public boolean isRemoteIPAddress(String ipAddress) { return false; }
    @Override public boolean getAllowGPUTranscoding() { return false; }
    @Override public ChromecastTranscodeServlet.GPUTranscodingMethod getGPUTranscodingMethod(boolean forceTest) throws ChromecastTranscodeServlet.GPUTranscodeTestException { return null; }
    @Override public boolean doGPUTranscodeTest(ChromecastTranscodeServlet.GPUTranscodingMethod method, String codecName) { return false; }
    @Override public boolean canUseQSVHwAccel() { return false; }
    @Override public String getNvidiaAccelName() { return null; }
    @Override public String getMP3Encoder() { return null; }
    @Override public String getAACEncoder() { return null; }
    @Override public String getOpusEncoder() { return null; }
    @Override public String getAC3Encoder() { return null; }
    @Override public String getEAC3Encoder() { return null; }
    @Override public String getChromecastImageTranscodeUrl(HttpServletRequest request, ProxyUrlResolver urlEncoder, String url, String mimeType) { return null; }
    @Override public String makeChromecastProxyStreamUrl(HttpServletRequest request, ProxyUrlResolver urlEncoder, String url) { return null; }
    @Override public void startPreventSleeping() { }
    @Override public void stopPreventSleeping() { }
    /**
     * Returns false without changing anything.
     */
    @Override public boolean setPerformanceMode(boolean enabled) { return false; }
}
