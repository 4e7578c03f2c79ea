/*
 * Callbacks a client registers on LinnDS to hear about player changes: the track item, transport
 * and mode flags, volume, balance, source, format details, credential and service status. Methods
 * with empty default bodies may be left out; the rest must be written. LinnDS forwards item,
 * loudness, credential status, service status and source changes to each listener it holds.
 */
package com.evvera.upnp.linn;

import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.common.RendererEvent;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.davaar.DavaarOAuthService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.utils.didl.DIDLItem;

import org.jupnp.support.model.TransportAction;

public interface LinnDSListener {
    default void onRepeatChanged(boolean value) {}

    void onMuteChanged(boolean mute);

    void onItemChanged(DIDLItem item);

    void onDetailsChanged(InfoService.Details details);

    void onPositionChanged(long seconds, long duration);

    default void onPauseChanged(boolean bPause) {}

    void onSourceChanged(Source source, LinnPlayback playback);

    default void onLoudnessChanged(boolean loudness) {}

    int getFlags();

    void onActionsChanged(TransportAction[] actions);

    void onBadXml(BadXmlException e);

    void onVolumeChanged(long volume);

    void onBalanceChanged(int balance);

    void onDavaarStatus(LinnDS device, String uid, DavaarCredentialsService.Status status);

    void onServiceStatus(LinnDS device, DavaarOAuthService.ServiceStatusResult davaarServiceStatusResult);

    void onShuffleChanged(boolean shuffle);

    void onStandbyChanged(boolean standby);

    void onEnabledChanged(boolean enabled);

    void onVolumeLimitChanged(int maxVolumePercent);

    default void onBitDepthChanged(int bitDepth) {}

    default void onChannelCountChanged(int channelCount) {}

    default void onRendererEvent(RendererEvent event) {}
}
