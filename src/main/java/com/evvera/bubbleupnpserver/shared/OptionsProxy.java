/*
 * Snapshot of the server options for the admin UI, carried as a RequestFactory value proxy. It has
 * no identity or version, so each fetch brings fresh values, and nothing changed on a copy reaches
 * the server. Each accessor is resolved to the method of the same name on Options, so renaming
 * either side breaks the mapping.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.Options;
import com.google.web.bindery.requestfactory.shared.ProxyFor;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

/**
 * The server settings as the web admin reads them. They are changed through the setters of
 * AllRequest, not through this proxy.
 */
@ProxyFor(Options.class)
public interface OptionsProxy extends ValueProxy {
    String getDataDir();
    String getTLSCertificateKeyFile();
    String getTLSCertficateChainFiles();
    boolean getHighResAudioTranscodeConvertTo16Bit();
    int getLogFileMaxSize();
    int getSuperServerMaxAudioBitrate();
    boolean getSuperServerMaxAudioBitrateLosslessOnly();
    boolean getDisableAutoUpdate();
    int getDiscoveryMaintenanceInterval();
    int getBlastAliveInterval();
    boolean getAllowWANConfigurationUI();
    boolean getAllowWANConnections();
    String getWANHostname();
    String getWANIPAddress();
    /**
     * The is prefix must match the Options method name as it stands; the proxy does not translate
     * between is and get forms.
     */
    boolean isNoLogStdout();
    boolean getEnableLogToFile();
    String getLANIPAddress();
    String getLANGatewayIPAddress();
    int getHttpPort();
    int getHttpsPort();
    boolean getFirstRun();
    String getLogin();
    String getObfuscatedPassword();
    String getPassword();
    String getVersion();
    boolean getEnableAccessLog();
    boolean isAudioTranscodingAvailable();
    boolean isOggTranscodingAvailable();
    boolean isMatroskaTranscodingAvailable();
    boolean isVideoTranscodingAvailable();
    /**
     * An int, not a flag: the value is passed as Options holds it, with no decoding on this side.
     */
    int getFFMPEGCapabilities();
    String getNetmask();
    boolean getEnableStreamProxyRequestLog();
    String getSuperMediaServerFriendlyName();
    int getHighResAudioTranscodeMode();
    String getX264Preset();
    boolean getDisableAudioVideoTranscoding();
    boolean getDisableImageTranscoding();
    boolean isWebFileCacheDirExisting();
    boolean isUsingDynDNS();
    int getThumbnailWidth();
    String getWebContextPath();
    boolean getUseNumericIpInStreamURL();
    String getAACEncoder();
    String getMP3Encoder();
    String getOpusEncoder();
    String getAC3Encoder();
    String getEAC3Encoder();
    boolean getTranscodedAudioSeekable();
    boolean getDisableChromecastSupport();
    boolean getDisableChromecastTranscodingDiscovery();
    boolean getDisableGoogleCastDiscovery();
    boolean getLogGoogleCastMessages();
    int getFFProbeTimeoutSec();
    boolean getDisableUPnPPortForwarding();
    boolean getDisablePreventWindowsSleep();
    int getStreamRequestMaxIdleTimeSec();
    int getMonitorNetworkChangesInterval();
    boolean getUseSoxResampler();
    boolean getAllowGPUTranscoding();
    boolean getDisableWindowsTrayIcon();
    boolean getDisableCloudFfprobe();
    String getYoutubeDlDir();
    int getTranscodeAudioSeekableMaxTrackDurationSec();
    String getGPUTranscodingMethod();
    String getDsdMimeTypeOverride();
    /**
     * These two are boxed Boolean, so unlike the primitive flags they can reach the client as
     * null. Unboxing them into a boolean without a null check throws NullPointerException.
     */
    Boolean getEnableGoogleCastAlbumArt();
    Boolean getDisableQobuzTidalFullBuffering();
    String getConnectivityCheckUrl();
    String getUpdateCheckUrl();
}
