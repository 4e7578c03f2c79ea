package com.evvera.upnp.linn;

import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.davaar.DavaarOAuthService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.utils.didl.DIDLItem;

import org.fourthline.cling.support.model.TransportAction;

/**
 * Callbacks for device state changes. LinnDS forwards each event to all of its registered
 * listeners.
 */
public interface LinnDSListener {
    void onRepeatChanged(boolean value);

    void onMuteChanged(boolean mute);

    void onItemSelected(DIDLItem item);

    void onDetailsChanged(InfoService.Details details);

    void onPositionChanged(long seconds);

    void onPauseChanged(boolean bPause);

    void onTimeChanged(long seconds, long duration);

    /**
     * playback is the object now supplying playlist state. It is a SourcePlayback when the source
     * has no dedicated service.
     */
    void onSourceChanged(Source source, LinnPlayback playback);

    void onLoudnessChanged(boolean loudness);

    int getChannelCount();

    void onTransportActionsChanged(TransportAction[] actions);

    void onBadXml(BadXmlException e);

    void onVolumeChanged(int volume);

    void onBalanceChanged(int balance);

    /**
     * LinnDS calls this only for uids it has authorized.
     */
    void onDavaarStatus(LinnDS device, String uid, DavaarCredentialsService.Status status);

    void onDavaarServiceStatus(LinnDS device, DavaarOAuthService.ServiceStatusResult davaarServiceStatusResult);
}
