/*
 * Publishes the renderer's volume and mute as the OpenHome Volume service and applies control
 * requests to the renderer. Requests go through applyVolume or setMute, which call the renderer
 * and then update the local copy through onVolume or onMute. Changes the renderer reports arrive
 * through the listener methods and are passed through execute into the same two methods. Those
 * methods fire an event only when the value actually differs, so a request and its echo from the
 * renderer produce a single event.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeRenderer;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * The OpenHome Volume service of the device: volume and mute of the renderer, one volume step
 * per renderer volume unit. Balance and fade are not supported (their maximum is 0).
 */
@UpnpService(
        serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Volume"),
        serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Volume"))
public class VolumeService extends OpenHomeService implements OpenHomeRenderer.VolumeListener {

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes volume;

    @UpnpStateVariable
    protected boolean mute;

    /**
     * Equal to volumeMax from construction onward; applyVolume checks requests against this value.
     */
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes volumeLimit;

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes volumeMax;

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes volumeUnity;

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes volumeSteps;

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes volumeMilliDbPerStep = new UnsignedIntegerFourBytes(1024);

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes balanceMax = new UnsignedIntegerFourBytes(0);

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes fadeMax = new UnsignedIntegerFourBytes(0);

    public VolumeService(ServiceManager<VolumeService> serviceManager, OpenHomeRenderer player) {
        super(serviceManager, player);
        // The maximum is read only here, so max, limit, unity and steps stay fixed for the life of
        // the service.
        long max = player.getMaxVolume();
        volumeMax = new UnsignedIntegerFourBytes(max);
        volumeLimit = volumeMax;
        volumeUnity = volumeMax;
        volumeSteps = volumeMax;
        // The start value is clamped into 0..max, because UnsignedIntegerFourBytes rejects
        // negatives. For example, with max 100 a reported 120 starts at 100, and a reported -1
        // starts at 0.
        volume = new UnsignedIntegerFourBytes(Math.max(0, Math.min(max, player.getVolume())));
        mute = player.isMuted();
        // The listener is registered after every field is set, so callbacks see initialised state.
        player.addVolumeListener(this);
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "VolumeMax", stateVariable = "VolumeMax"),
            @UpnpOutputArgument(name = "VolumeUnity", stateVariable = "VolumeUnity"),
            @UpnpOutputArgument(name = "VolumeSteps", stateVariable = "VolumeSteps"),
            @UpnpOutputArgument(name = "VolumeMilliDbPerStep", stateVariable = "VolumeMilliDbPerStep"),
            @UpnpOutputArgument(name = "BalanceMax", stateVariable = "BalanceMax"),
            @UpnpOutputArgument(name = "FadeMax", stateVariable = "FadeMax")})
    public void characteristics() {
    }

    @UpnpAction
    public void setVolume(@UpnpInputArgument(name = "Value", stateVariable = "Volume") UnsignedIntegerFourBytes value) throws ActionException {
        // Runs the same range check as VolumeInc and VolumeDec.
        applyVolume(value.getValue());
    }

    @UpnpAction
    public void volumeInc() throws ActionException {
        // Steps from the local copy rather than a fresh renderer read. For example, at volume 40
        // this requests 41.
        applyVolume(volume.getValue() + 1);
    }

    @UpnpAction
    public void volumeDec() throws ActionException {
        applyVolume(volume.getValue() - 1);
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Volume"))
    public void volume() {
    }

    @UpnpAction
    public void setMute(@UpnpInputArgument(name = "Value", stateVariable = "Mute") boolean value) throws ActionException {
        try {
            // The renderer is called first and the local copy is updated afterward.
            _player.setMuted(value);
        } catch (Exception e) {
            handlePlayerException(e);
        }
        // onMute fires only when the value differs, so the renderer's later onMuteChanged for the
        // same value adds no second event.
        onMute(value);
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Mute"))
    public void mute() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "VolumeLimit"))
    public void volumeLimit() {
    }

    /**
     * Values above the limit are refused; VolumeDec at 0 and VolumeInc at the limit do nothing.
     */
    void applyVolume(long value) throws ActionException {
        if (value < 0)
            return;
        // The check uses volumeLimit; out-of-range requests fail before the renderer is touched.
        if (value > volumeLimit.getValue())
            throw new ActionException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "volume above limit: " + value);
        try {
            _player.setVolume(value);
        } catch (Exception e) {
            handlePlayerException(e);
        }
        // The copy is updated at once instead of waiting for the renderer's callback; that
        // callback then returns early in onVolume because the value already matches.
        onVolume(value);
    }

    @Override
    public void onVolumeChanged(long v) {
        // Both listener callbacks go through execute rather than changing fields on the caller's
        // thread.
        execute(() -> onVolume(v));
    }

    @Override
    public void onMuteChanged(boolean m) {
        execute(() -> onMute(m));
    }

    void onVolume(long v) {
        // Negative and unchanged values are dropped, so no redundant event is sent.
        if (v < 0 || v == volume.getValue())
            return;
        // A value above the maximum is stored as the maximum. For example, with max 100 a reported
        // 130 becomes 100.
        volume = new UnsignedIntegerFourBytes(Math.min(v, volumeMax.getValue()));
        firePropertyChange("Volume");
    }

    void onMute(boolean m) {
        if (m == mute)
            return;
        mute = m;
        firePropertyChange("Mute");
    }
}
