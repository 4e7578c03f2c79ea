/*
 * Exposes a UPnP audio RenderingControl with one instance and only the Master channel, forwarding
 * mute and volume to the shared CastPlayer. Each action first validates the channel through
 * checkChannel, then reads from or writes to the player. Any exception the player throws on a set
 * is rethrown as an ACTION_FAILED RenderingControlException.
 */
package com.evvera.upnp.googlecast;

import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;

/**
 * RenderingControl of the Cast renderer: the Master channel's volume and mute, set on the Cast device
 * through the CastPlayer and read from the device's last reported status.
 */
public class CastRenderingControlService extends AbstractAudioRenderingControl {
    final CastPlayer player;

    protected CastRenderingControlService(LastChange lastChange, CastPlayer player) {
        super(lastChange);
        this.player = player;
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        // Only the default instance is reported, and every action below ignores the instanceId it
        // receives.
        return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
    }

    @Override
    protected Channel[] getCurrentChannels() {
        return new Channel[]{Channel.Master};
    }

    @Override
    public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
        checkChannel(channelName);
        return player.isMuted();
    }

    @Override
    public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
        checkChannel(channelName);
        try {
            player.setMuted(desiredMute);
        } catch (Exception e) {
            // e.toString() keeps the exception class as well as its message in the UPnP error
            // description.
            throw new RenderingControlException(ErrorCode.ACTION_FAILED, e.toString());
        }
    }

    @Override
    public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
        checkChannel(channelName);
        // The player's volume value is passed unchanged into the two-byte UPnP type, with no
        // rescaling.
        return new UnsignedIntegerTwoBytes(player.getVolume());
    }

    @Override
    public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
        checkChannel(channelName);
        try {
            player.setVolume(desiredVolume.getValue());
        } catch (Exception e) {
            throw new RenderingControlException(ErrorCode.ACTION_FAILED, e.toString());
        }
    }

    private void checkChannel(String channelName) throws RenderingControlException {
        // Any name that resolves to a channel other than Master, such as "LF", is rejected before
        // the player is called.
        if (getChannel(channelName) != Channel.Master)
            throw new RenderingControlException(ErrorCode.ARGUMENT_VALUE_INVALID, "Unsupported audio channel: " + channelName);
    }
}
