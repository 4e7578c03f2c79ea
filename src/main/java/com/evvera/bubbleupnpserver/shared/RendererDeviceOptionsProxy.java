/*
 * Editable view of one renderer's options. A proxy read from a response is frozen, so call edit()
 * in a RendererDeviceOptionsRequest context before using the setters; the changes are sent when
 * persist() is fired. Getters without a setter only report the stored value. As an entity proxy it
 * keeps its identity through getId, so edits apply to that renderer's options.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

/**
 * The OpenHome and Google Cast options of a renderer. Eventing, polling interval, shuffle, repeat
 * and track id are kept by the renderer itself: they are read only.
 */
@ProxyFor(RendererDeviceOptions.class)
public interface RendererDeviceOptionsProxy extends EntityProxy {
    String getId();
    boolean getOpenHomeEnable();
    void setOpenHomeEnable(boolean b);
    String getOpenHomeRoom();
    void setOpenHomeRoom(String s);
    String getOpenHomeName();
    void setOpenHomeName(String s);
    boolean getOpenHomeUseEventing();
    int getOpenHomeTimeTaskPollingIntervalMs();
    boolean getOpenHomeEnableGapless();
    void setOpenHomeEnableGapless(boolean b);
    boolean getOpenHomeDetectExternalStop();
    void setOpenHomeDetectExternalStop(boolean b);
    boolean getOpenHomeShuffle();
    boolean getOpenHomeRepeat();
    long getOpenHomeTrackId();
    /**
     * The quality settings are plain strings on the proxy, and any value set here is sent
     * unchanged at persist().
     */
    String getOpenHomeQobuzAudioQuality();
    void setOpenHomeQobuzAudioQuality(String p);
    String getOpenHomeTidalAudioQuality();
    void setOpenHomeTidalAudioQuality(String p);
    /**
     * Decoding, transcode format and max sample rate are plain ints. This side does no range check
     * before persist().
     */
    int getOpenHomeFFmpegAudioDecoding();
    void setOpenHomeFFmpegAudioDecoding(int p);
    int getOpenHomeFFmpegTranscodeFormat();
    void setOpenHomeFFmpegTranscodeFormat(int p);
    String getOpenHomeFFmpegAudioFilter();
    void setOpenHomeFFmpegAudioFilter(String p);
    String getOpenHomeFFmpegReplayGainMode();
    void setOpenHomeFFmpegReplayGainMode(String p);
    int getOpenHomeFFmpegMaxSamplerate();
    void setOpenHomeFFmpegMaxSamplerate(int p);
    boolean getOpenHomeFFmpegDownmixMultichannelToStereo();
    void setOpenHomeFFmpegDownmixMultichannelToStereo(boolean p);
    boolean getOpenHomeFFmpegConvert24BitTo16Bit();
    void setOpenHomeFFmpegConvert24BitTo16Bit(boolean p);
    boolean getEnableGoogleCastUPnPAV();
    void setEnableGoogleCastUPnPAV(boolean enabled);
}
