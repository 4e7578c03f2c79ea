package com.evvera.upnp.googlecast;

import java.net.URI;

import org.fourthline.cling.c.f_2;
import org.fourthline.cling.c.h.ah;
import org.fourthline.cling.c.h.o;
import org.fourthline.cling.support.avtransport.AbstractAVTransportService;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.DeviceCapabilities;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PlayMode;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportSettings;

/**
 * Adapts AVTransport actions to a CastPlayer; actions the player cannot do are empty methods that
 * do nothing and report no error.
 */
public class CastAvTransportService extends AbstractAVTransportService {
    final CastPlayer player;

    protected CastAvTransportService(LastChange lastChange, CastPlayer player) {
        super(lastChange);
        this.player = player;
    }

    @Override
    public void setAVTransportURI(ah instanceId, String currentURI, String currentURIMetaData) throws org.fourthline.cling.support.avtransport.b_2 {
        URI uri;
        try {
            // new URI throws on a null or malformed string; both cases are reported as
            // INVALID_ARGS, not ACTION_FAILED.
            uri = new URI(currentURI);
        } catch (Exception e) {
            throw new org.fourthline.cling.support.avtransport.b_2(o.INVALID_ARGS, "CurrentURI can not be null or malformed");
        }

        try {
            player.setMediaUri(uri, currentURIMetaData);
        } catch (Exception e) {
            throw new org.fourthline.cling.support.avtransport.b_2(o.ACTION_FAILED, e.toString());
        }
    }

    @Override
    public void setNextAVTransportURI(ah instanceId, String s, String s1) {
    }

    @Override
    public void play(ah instanceId, String s) throws org.fourthline.cling.support.avtransport.b_2 {
        player.play();
    }

    @Override
    public MediaInfo getMediaInfo(ah instanceId) {
        return player.getMediaInfo();
    }

    @Override
    public TransportInfo getTransportInfo(ah instanceId) {
        return player.getTransportInfo();
    }

    @Override
    public PositionInfo getPositionInfo(ah instanceId) {
        return player.getPositionInfo();
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(ah instanceId) {
        // Always reports network storage only, whatever media is loaded.
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(ah instanceId) {
        return new TransportSettings(PlayMode.NORMAL);
    }

    @Override
    public void stop(ah instanceId) throws org.fourthline.cling.support.avtransport.b_2 {
        try {
            player.stop();
        } catch (Exception e) {
            throw new org.fourthline.cling.support.avtransport.b_2(o.ACTION_FAILED, e.toString());
        }
    }

    @Override
    public void pause(ah instanceId) throws org.fourthline.cling.support.avtransport.b_2 {
        player.pause();
    }

    @Override
    public void record(ah instanceId) {
    }

    @Override
    public void seek(ah instanceId, String seekUnit, String seekTarget) throws org.fourthline.cling.support.avtransport.b_2 {
        try {
            SeekMode seekMode = SeekMode.valueOrExceptionOf(seekUnit);
            // Only REL_TIME is accepted; any other mode that parses is rejected with the same
            // IllegalArgumentException an unknown mode gives, so both end as
            // SEEKMODE_NOT_SUPPORTED.
            if (!seekMode.equals(SeekMode.REL_TIME))
                throw new IllegalArgumentException();
            // The seconds value from f_2.d is turned into whole milliseconds, e.g. 83.5 s gives
            // 83500 ms; the cast drops any fraction below one millisecond.
            int newPositionMillis = (int) (1000 * f_2.d(seekTarget));
            player.seek(newPositionMillis);
        } catch (IllegalArgumentException e) {
            throw new org.fourthline.cling.support.avtransport.b_2(org.fourthline.cling.support.avtransport.a_2.SEEKMODE_NOT_SUPPORTED, "Unsupported seek mode: " + seekUnit);
        }
    }

    @Override
    public void next(ah instanceId) {
    }

    @Override
    public void previous(ah instanceId) {
    }

    @Override
    public void setPlayMode(ah instanceId, String newPlayMode) {
    }

    @Override
    public void setRecordQualityMode(ah instanceId, String newRecordQualityMode) {
    }

    @Override
    public ah[] a() {
        // Returns an empty array, not null.
        return new ah[]{};
    }

    @Override
    protected TransportAction[] getCurrentTransportActions(ah instanceId) {
        return player.getCurrentTransportActions();
    }
}
