/*
 * Exposes the playlist service's playback controls as the OpenHome Transport service and keeps a
 * copy of part of its state for eventing. Each control action builds a PlaylistCall and hands it
 * to onPlaylist, which runs it on the PlaylistService implementation through that service's own
 * manager, so this class never changes playlist state itself. Playlist property changes come back
 * through onPlaylistChange, which re-reads all mirrored values and fires one event under this
 * service's variable names. The query actions have empty bodies; their outputs come from the state
 * variables named in their annotations.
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
import org.jupnp.internal.compat.java.beans.PropertyChangeEvent;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * The OpenHome Transport service of the device, for the single Playlist mode: every action is run
 * by the playlist service under its lock, and the playlist's transport state, repeat, shuffle and
 * track id are mirrored here (the track id is the stream id).
 */
@UpnpService(
        serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Transport"),
        serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Transport"))
public class TransportService extends OpenHomeService {

    /**
     * The single entry here is the only mode playAs accepts; any other mode is refused there.
     */
    @UpnpStateVariable
    protected String modes = "[\"Playlist\"]";

    @UpnpStateVariable
    protected boolean canSkipNext = true;

    @UpnpStateVariable
    protected boolean canSkipPrevious = true;

    @UpnpStateVariable
    protected boolean canRepeat = true;

    @UpnpStateVariable
    protected boolean canShuffle = true;

    /**
     * Mirrors the playlist's id. It is set in the constructor and again on each relevant playlist
     * change.
     */
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes streamId;

    @UpnpStateVariable
    protected boolean canSeek = true;

    @UpnpStateVariable
    protected boolean canPause = true;

    @UpnpStateVariable
    protected String transportState;

    @UpnpStateVariable
    protected boolean repeat;

    @UpnpStateVariable
    protected boolean shuffle;

    /**
     * A_ARG_TYPE_String and A_ARG_TYPE_I4 only give types to action arguments, and sendEvents
     * false keeps them out of event messages.
     */
    @UpnpStateVariable(sendEvents = false)
    protected String A_ARG_TYPE_String;

    @UpnpStateVariable(sendEvents = false)
    protected int A_ARG_TYPE_I4;

    /**
     * The object that holds the real state mirrored here, and the target of every control action.
     */
    final PlaylistService _playlist;

    public TransportService(ServiceManager<TransportService> serviceManager, OpenHomeRenderer player, PlaylistService playlist) {
        super(serviceManager, player);
        _playlist = playlist;
        // Seeds the mirrored variables from the playlist's current values, so queries made before
        // any change event already return correct data.
        streamId = playlist.id;
        transportState = playlist.getTransportState();
        repeat = playlist.isRepeat();
        shuffle = playlist.isShuffle();
        // The listener is added only after the fields are seeded; each later change arrives
        // through onPlaylistChange.
        playlist.getPropertyChangeSupport().addPropertyChangeListener(this::onPlaylistChange);
    }

    /**
     * A playlist action that may throw ActionException, so errors from the playlist can reach the
     * UPnP caller.
     */
    interface PlaylistCall {
        void run(PlaylistService playlist) throws ActionException;
    }

    /**
     * The playlist's _serviceManager is cast to its concrete type so the lambda can reach the
     * PlaylistService implementation; the cast is unchecked, which is why the warning is
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    void onPlaylist(PlaylistCall call) throws ActionException {
        try {
            ((ServiceManager<PlaylistService>) _playlist._serviceManager).execute(m -> call.run(m.getImplementation()));
        } catch (Exception e) {
            // Every exception from the call, including ActionException, is passed to
            // handlePlayerException.
            handlePlayerException(e);
        }
    }

    @UpnpAction
    public void play() throws ActionException {
        onPlaylist(PlaylistService::play);
    }

    @UpnpAction
    public void playAs(@UpnpInputArgument(name = "Mode", stateVariable = "A_ARG_TYPE_String") String mode,
                       @UpnpInputArgument(name = "Command", stateVariable = "A_ARG_TYPE_String") String command) throws ActionException {
        // Only an exact, case-sensitive "Playlist" passes this check; a null mode is refused in
        // the same way.
        if (!"Playlist".equals(mode))
            throw new ActionException(800, "unsupported mode: " + mode);
        // An accepted mode plays exactly as the plain Play action does.
        play();
    }

    @UpnpAction
    public void pause() throws ActionException {
        onPlaylist(PlaylistService::pause);
    }

    @UpnpAction
    public void stop() throws ActionException {
        onPlaylist(PlaylistService::stop);
    }

    @UpnpAction
    public void skipNext() throws ActionException {
        // SkipNext and SkipPrevious map to the playlist's next and previous.
        onPlaylist(PlaylistService::next);
    }

    @UpnpAction
    public void skipPrevious() throws ActionException {
        onPlaylist(PlaylistService::previous);
    }

    @UpnpAction
    public void setRepeat(@UpnpInputArgument(name = "Repeat", stateVariable = "Repeat") boolean value) throws ActionException {
        onPlaylist(p -> p.setRepeat(value));
    }

    @UpnpAction
    public void setShuffle(@UpnpInputArgument(name = "Shuffle", stateVariable = "Shuffle") boolean value) throws ActionException {
        onPlaylist(p -> p.setShuffle(value));
    }

    @UpnpAction
    public void seekSecondAbsolute(@UpnpInputArgument(name = "StreamId", stateVariable = "StreamId") UnsignedIntegerFourBytes id,
                                   @UpnpInputArgument(name = "SecondAbsolute", stateVariable = "A_ARG_TYPE_I4") int seconds) throws ActionException {
        // Negative seconds are clamped to 0 because UnsignedIntegerFourBytes cannot hold a
        // negative value. For example, -5 seeks to 0.
        onPlaylist(p -> p.seekSecondAbsolute(new UnsignedIntegerFourBytes(Math.max(0, seconds))));
    }

    @UpnpAction
    public void seekSecondRelative(@UpnpInputArgument(name = "StreamId", stateVariable = "StreamId") UnsignedIntegerFourBytes id,
                                   @UpnpInputArgument(name = "SecondRelative", stateVariable = "A_ARG_TYPE_I4") int seconds) throws ActionException {
        // The signed offset is passed through unchanged; unlike the absolute seek, nothing is
        // clamped here.
        onPlaylist(p -> p.seekSecondRelative(seconds));
    }

    /**
     * These query actions do no work themselves, so their results are only as current as the
     * mirrored fields.
     */
    @UpnpAction(out = @UpnpOutputArgument(name = "State", stateVariable = "TransportState"))
    public void transportState() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Modes", stateVariable = "Modes"))
    public void modes() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "CanSkipNext", stateVariable = "CanSkipNext"),
            @UpnpOutputArgument(name = "CanSkipPrevious", stateVariable = "CanSkipPrevious"),
            @UpnpOutputArgument(name = "CanRepeat", stateVariable = "CanRepeat"),
            @UpnpOutputArgument(name = "CanShuffle", stateVariable = "CanShuffle")})
    public void modeInfo() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "StreamId", stateVariable = "StreamId"),
            @UpnpOutputArgument(name = "CanSeek", stateVariable = "CanSeek"),
            @UpnpOutputArgument(name = "CanPause", stateVariable = "CanPause")})
    public void streamInfo() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "StreamId", stateVariable = "StreamId"))
    public void streamId() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Repeat", stateVariable = "Repeat"))
    public void repeat() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Shuffle", stateVariable = "Shuffle"))
    public void shuffle() {
    }

    /**
     * Runs later, outside the playlist service's lock.
     */
    void onPlaylistChange(PropertyChangeEvent e) {
        // Only four playlist properties matter here; any other change returns at once, without
        // scheduling work.
        final String name = e.getPropertyName();
        if (!"TransportState".equals(name) && !"Repeat".equals(name) && !"Shuffle".equals(name) && !"Id".equals(name))
            return;
        // All four mirrored values are re-read together, so a single event never leaves another
        // field stale when several properties changed close together.
        execute(() -> {
            transportState = _playlist.getTransportState();
            repeat = _playlist.isRepeat();
            shuffle = _playlist.isShuffle();
            streamId = _playlist.id;
            // The playlist's Id is published as StreamId, while the other three names already
            // match this service's variables. For example, a Repeat change fires Repeat and an Id
            // change fires StreamId.
            firePropertyChange("Id".equals(name) ? "StreamId" : name);
        });
    }
}
