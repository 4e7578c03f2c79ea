/*
 * Defines the client's GWT RequestFactory calls into the server-side All class, which @Service
 * binds. Each method corresponds to a server method with the same name and parameters. It returns
 * a Request whose result arrives asynchronously once the context is fired. The proxy types carry
 * copies of server model objects, such as options, devices and transcode profiles, to the client.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.All;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.Service;

import java.util.List;

@Service(All.class)
public interface AllRequest extends RequestContext {
    Request<OptionsProxy> getOptions();
    Request<List<MediaServerClientDeviceProxy>> getMediaServerDevices();
    Request<List<RendererClientDeviceProxy>> getRendererDevices();
    Request<List<VideoTranscodeProfileProxy>> getVideoTranscodeProfiles();
    Request<List<GPUTranscodingMethodProxy>> getGPUTranscodingMethods();
    /**
     * The result is a status code as text. FfprobeHelper calls the same server method and treats
     * only "200" as working connectivity.
     */
    Request<String> doExternalConnectivityTest(String protocol);
    Request<Void> restart(int after);
    Request<Void> kill();
    Request<Void> setCredentials(String name, String password);
    Request<Void> setFirstRunDone();
    Request<Void> setAllowWANConfigurationUI(boolean allow);
    Request<Void> setAllowWANConnections(boolean allow);
    Request<Void> setEnableAccessLog(boolean enable);
    Request<Void> setWANHostname(String hostname);
    Request<Void> setSuperServerMaxAudioBitrate(int bitrate);
    Request<Void> setSuperServerMaxAudioBitrateLosslessOnly(boolean maxAudioBitrateLosslessOnly);
    Request<Void> setHighResAudioTranscodeConvertTo16Bit(boolean convert);
    Request<Void> setAllowGPUTranscoding(boolean allow);
    Request<Void> setEnableLogToFile(boolean enable);
    Request<Void> setX264Preset(String x264Preset);
    Request<Void> setHighResAudioTranscodeMode(int mode);
    Request<Void> setEnableAVTranscoding(boolean allow);
    /**
     * The method name is spelled as it is on All; renaming it here alone would break the mapping.
     */
    Request<Boolean> getRendenderSupportsGapless(String rendererUDN);
    Request<Void> setDisableAutoUpdate(boolean disable);
    Request<String> getUpdateVersion();
    Request<Boolean> hasUpdate();
    Request<Boolean> doUpdateCheck();
    Request<Boolean> isQobuzAvailable();
    Request<Void> setEnableChromecastTranscoding(boolean enable);
    Request<String> getGPUTranscodingTestReport();
    /**
     * The value is a string identifying one of the methods returned by getGPUTranscodingMethods.
     */
    Request<Void> setGPUTranscodingMethod(String gpuTranscodingMethod);
}
