/*
 * Serves the UPnP AVTransport actions for a Cast renderer by passing them to one CastPlayer.
 * Playback actions and the media, transport and position queries go straight to the player, and
 * player failures in stop and setAVTransportURI become ACTION_FAILED errors. Next, previous,
 * record, play mode, record quality and next-URI actions are empty, while capabilities and
 * settings get fixed answers. Seek takes only REL_TIME targets, turned into milliseconds through
 * fromTimeString.
 */
package com.evvera.upnp.googlecast;

import java.net.URI;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;

public class CastAvTransportService extends AbstractAVTransportService {
    /**
     * The same player serves the renderer's RenderingControl service; every state query here is
     * answered by it.
     */
    final CastPlayer player;

    protected CastAvTransportService(LastChange lastChange, CastPlayer player) {
        super(lastChange);
        this.player = player;
    }

    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) throws org.jupnp.support.avtransport.AVTransportException {
        // A malformed or null CurrentURI is reported as INVALID_ARGS before the player is touched;
        // errors from the player itself become ACTION_FAILED with the exception text.
        URI uri;
        try {
            uri = new URI(currentURI);
        } catch (Exception e) {
            throw new org.jupnp.support.avtransport.AVTransportException(ErrorCode.INVALID_ARGS, "CurrentURI can not be null or malformed");
        }

        try {
            player.setMediaUri(uri, currentURIMetaData);
        } catch (Exception e) {
            throw new org.jupnp.support.avtransport.AVTransportException(ErrorCode.ACTION_FAILED, e.toString());
        }
    }

    /**
     * Empty; the renderer also leaves this action out when it binds the service, so clients are
     * not offered it.
     */
    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) {
    }

    @Override
    public void play(UnsignedIntegerFourBytes instanceId, String speed) throws org.jupnp.support.avtransport.AVTransportException {
        player.play();
    }

    @Override
    public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
        return player.getMediaInfo();
    }

    @Override
    public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
        return player.getTransportInfo();
    }

    @Override
    public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
        return player.getPositionInfo();
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
        // Always reports network storage only.
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
        // Always NORMAL, matching setPlayMode ignoring its argument.
        return new TransportSettings(PlayMode.NORMAL);
    }

    @Override
    public void stop(UnsignedIntegerFourBytes instanceId) throws org.jupnp.support.avtransport.AVTransportException {
        try {
            player.stop();
        } catch (Exception e) {
            throw new org.jupnp.support.avtransport.AVTransportException(ErrorCode.ACTION_FAILED, e.toString());
        }
    }

    @Override
    public void pause(UnsignedIntegerFourBytes instanceId) throws org.jupnp.support.avtransport.AVTransportException {
        player.pause();
    }

    @Override
    public void record(UnsignedIntegerFourBytes instanceId) {
    }

    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String seekUnit, String seekTarget) throws org.jupnp.support.avtransport.AVTransportException {
        try {
            // An unknown unit throws IllegalArgumentException here, and so do a non-REL_TIME unit
            // and an unparseable target, so all three are reported as an unsupported seek mode.
            SeekMode seekMode = SeekMode.valueOrExceptionOf(seekUnit);
            if (!seekMode.equals(SeekMode.REL_TIME))
                throw new IllegalArgumentException();
            // The seconds value from fromTimeString is turned into whole milliseconds, e.g. 83.5 s gives
            // 83500 ms; the cast drops any fraction below one millisecond.
            int newPositionMillis = (int) (1000 * fromTimeString(seekTarget));
            player.seek(newPositionMillis);
        } catch (IllegalArgumentException e) {
            throw new org.jupnp.support.avtransport.AVTransportException(org.jupnp.support.avtransport.AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, "Unsupported seek mode: " + seekUnit);
        }
    }

    @Override
    public void next(UnsignedIntegerFourBytes instanceId) {
    }

    @Override
    public void previous(UnsignedIntegerFourBytes instanceId) {
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        // No instance ids are listed.
        return new UnsignedIntegerFourBytes[]{};
    }

    @Override
    protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
        // The allowed actions are whatever the player reports.
        return player.getCurrentTransportActions();
    }

    /**
     * Seconds of an AVTransport time string "H+:MM:SS[.F+]" (or plain seconds), with its fraction;
     * IllegalArgumentException for any other text.
     */
    static double fromTimeString(String time) {
        if (time == null)
            throw new IllegalArgumentException("no time");
        String[] parts = time.trim().split(":");
        // More than three fields is rejected here; an empty or blank string fails later in
        // parseDouble.
        if (parts.length > 3)
            throw new IllegalArgumentException("bad time: " + time);
        double seconds = 0;
        for (int i = 0; i < parts.length; i++) {
            // Only the last field may have a fraction; earlier ones go through Long.parseLong, so
            // 1.5:00 fails with NumberFormatException, which is itself an
            // IllegalArgumentException.
            double value = i == parts.length - 1 ? Double.parseDouble(parts[i]) : Long.parseLong(parts[i]);
            // Rejects negatives and the NaN and Infinity texts that Double.parseDouble accepts in
            // the last field.
            if (value < 0 || Double.isNaN(value) || Double.isInfinite(value))
                throw new IllegalArgumentException("bad time: " + time);
            // Each step multiplies the running total by 60: 1:02:03.5 gives 1, then 62, then
            // 3723.5 seconds.
            seconds = seconds * 60 + value;
        }
        return seconds;
    }
}
