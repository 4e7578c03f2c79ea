/*
 * Implements the OpenHome Playlist actions over a Playlist of tracks and keeps the renderer in
 * step with it. Control actions choose a track (in list or shuffled order, by the repeat and skip
 * rules) and hand it to startItem, setCurrentItem or selectItem, which update the Id state and
 * queue setUri and play calls on the player runner. queueNextItem then gives the player the
 * following track, and _nextId records it so the same track is not sent twice. Playlist edits
 * arrive through onPlaylistChanged, which refreshes IdArray and its token, redoes the shuffle
 * order, requeues the next track and saves a copy of the list on a second runner. Player events
 * update TransportState and Id, and Id, Repeat and Shuffle also go to the config persister when
 * one is set.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.TaskRunner;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.OpenHomeRenderer;
import com.evvera.upnp.openhome.playlist.Playlist;
import com.evvera.upnp.openhome.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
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
import org.jupnp.registry.Registry;

/**
 * The OpenHome Playlist service of the device: keeps the track list and drives the renderer
 * through OpenHomeRenderer, whose setUri sets the current track, setNextUri the next one,
 * play(true) starts the current track and play(false) resumes it. Player calls run on their own
 * runner, in order, outside the service lock; player events come back through execute().
 */
@UpnpService(
        serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Playlist"),
        serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Playlist"))
public class PlaylistService extends OpenHomeService implements OpenHomeRenderer.StateListener, Playlist.PlaylistListener {
    /**
     * The same limit is published as the TracksMax state variable and enforced by insert before a
     * track is added.
     */
    static final long TRACKS_MAX = 1000;

    @UpnpStateVariable
    protected String transportState = "Stopped";

    @UpnpStateVariable
    protected boolean repeat;

    @UpnpStateVariable
    protected boolean shuffle;

    /**
     * Id of the current track; 0 means none, which is what selectItem sets for a null item and
     * what deleteAll tests.
     */
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);

    /**
     * Ids of all tracks as bytes from the playlist, rebuilt on every playlist change together with
     * _idArrayToken.
     */
    @UpnpStateVariable
    protected byte[] idArray = new byte[0];

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes tracksMax = new UnsignedIntegerFourBytes(TRACKS_MAX);

    @UpnpStateVariable
    protected String protocolInfo;

    @UpnpStateVariable(sendEvents = false)
    protected UnsignedIntegerFourBytes A_ARG_TYPE_UI4;

    @UpnpStateVariable(sendEvents = false)
    protected int A_ARG_TYPE_I4;

    @UpnpStateVariable(sendEvents = false)
    protected String A_ARG_TYPE_String;

    @UpnpStateVariable(sendEvents = false)
    protected boolean A_ARG_TYPE_Bool;

    /**
     * Rewrites track URLs and metadata for the renderer; it may be null, and rewrite then uses the
     * track as stored.
     */
    final OpenHomeDevice.RendererBase _rendererBase;
    final Playlist _playlist = new Playlist();
    final TaskRunner _playerRunner = TaskRunner.create();
    final TaskRunner _saveRunner = TaskRunner.create();
    OpenHomeDevice.ConfigPersister _configPersister;

    /**
     * Raised by one on each playlist change, so idArrayChanged can tell a client whether its copy
     * of IdArray is stale.
     */
    long _idArrayToken;
    /**
     * Id last sent to the player with setNextUri, with 0 for none; -1 matches no id, so the next
     * queueNextItem call has to send again.
     */
    long _nextId;
    /**
     * Play order while shuffle is on, with the current track first right after a reshuffle;
     * nextItem and previousItem walk it by position.
     */
    List<Long> _shuffledIds = new ArrayList<Long>();

    public PlaylistService(ServiceManager<PlaylistService> serviceManager, OpenHomeRenderer player, OpenHomeDevice.RendererBase rendererBase) {
        super(serviceManager, player);
        _rendererBase = rendererBase;
        protocolInfo = player.getProtocolInfo();
        _playlist.addListener(this);
        player.addStateListener(this);
    }

    public static class Track {
        final String uri;
        final String metadata;

        Track(PlaylistItem item) {
            uri = item.getIdentifier();
            metadata = item.getMetadata();
        }

        public String getUri() {
            return uri;
        }

        public String getMetadata() {
            return metadata;
        }
    }

    public static class IdArrayResult {
        final UnsignedIntegerFourBytes token;
        final byte[] array;

        IdArrayResult(long token, byte[] array) {
            this.token = new UnsignedIntegerFourBytes(token);
            this.array = array;
        }

        public UnsignedIntegerFourBytes getToken() {
            return token;
        }

        public byte[] getArray() {
            return array;
        }
    }

    /**
     * Starts the current track (the first one when there is none), resumes it when paused, and
     * does nothing while playing.
     */
    @UpnpAction
    public void play() throws ActionException {
        // With no current track, play starts the first one in the active order and does nothing on
        // an empty list; a Stopped current track is restarted from its beginning through
        // startItem.
        if (currentItem() == null) {
            PlaylistItem first = shuffle ? firstShuffled() : _playlist.getItemAt(0);
            if (first == null)
                return;
            startItem(first);
        } else if (transportState.equals("Playing") || transportState.equals("Buffering")) {
            return;
        } else if (transportState.equals("Paused")) {
            setTransportState("Buffering");
            // play(false) resumes instead of restarting; the state shows Buffering until the
            // player reports Playing.
            _playerRunner.run(() -> runPlayer("resume", () -> _player.play(false)));
        } else {
            startItem(currentItem());
        }
    }

    @UpnpAction
    public void pause() {
        _playerRunner.run(() -> runPlayer("pause", _player::pause));
    }

    @UpnpAction
    public void stop() {
        _playerRunner.run(() -> runPlayer("stop", _player::stop));
    }

    @UpnpAction
    public void next() {
        // Passing true as userSkip lets Next wrap from the last track to the first even when
        // repeat is off.
        PlaylistItem item = nextItem(currentItem(), true);
        if (item != null)
            selectOrStart(item);
    }

    @UpnpAction
    public void previous() {
        PlaylistItem item = previousItem(currentItem());
        if (item != null)
            selectOrStart(item);
    }

    @UpnpAction
    public void setRepeat(@UpnpInputArgument(name = "Value", stateVariable = "Repeat") boolean value) {
        repeat = value;
        if (_configPersister != null)
            _configPersister.saveRepeat(value);
        firePropertyChange("Repeat");
        // Whether a next track exists at the end of the list depends on repeat, so the queued next
        // track is worked out again.
        queueNextItem();
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Repeat"))
    public void repeat() {
    }

    @UpnpAction
    public void setShuffle(@UpnpInputArgument(name = "Value", stateVariable = "Shuffle") boolean value) {
        shuffle = value;
        // A new order is made only when shuffle is turned on; when it is off the old order stays
        // but is not read.
        if (value)
            reshuffle();
        if (_configPersister != null)
            _configPersister.saveShuffle(value);
        firePropertyChange("Shuffle");
        // Both the next track and the order change, so the player's next URI is sent again.
        queueNextItem();
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Shuffle"))
    public void shuffle() {
    }

    @UpnpAction
    public void seekSecondAbsolute(@UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_UI4") UnsignedIntegerFourBytes value) {
        long seconds = value.getValue();
        // The action value is in seconds and the player takes milliseconds: 90 becomes
        // seek(90000).
        _playerRunner.run(() -> runPlayer("seek", () -> _player.seek(seconds * 1000)));
    }

    @UpnpAction
    public void seekSecondRelative(@UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_I4") int value) {
        // The position is read when the task runs on the player runner and is treated as seconds;
        // the result is clamped at 0, so position 30 with value -45 seeks to 0.
        _playerRunner.run(() -> runPlayer("seek", () -> _player.seek(Math.max(0, _player.getPosition() + value) * 1000)));
    }

    @UpnpAction
    public void seekId(@UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_UI4") UnsignedIntegerFourBytes value) throws ActionException {
        // An unknown id ends in an ActionException with code 800, and the player is left
        // unchanged.
        startItem(getItemThrow(value.getValue()));
    }

    @UpnpAction
    public void seekIndex(@UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_UI4") UnsignedIntegerFourBytes value) throws ActionException {
        // The unsigned value is cut to an int; an index with no track becomes an out-of-range
        // error.
        PlaylistItem item = _playlist.getItemAt(value.getValue().intValue());
        if (item == null)
            throw new ActionException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "index out of range: " + value);
        startItem(item);
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TransportState"))
    public void transportState() {
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Id"))
    public void id() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Uri", stateVariable = "A_ARG_TYPE_String", getterName = "getUri"),
            @UpnpOutputArgument(name = "Metadata", stateVariable = "A_ARG_TYPE_String", getterName = "getMetadata")})
    public Track read(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_UI4") UnsignedIntegerFourBytes trackId) throws ActionException {
        return new Track(getItemThrow(trackId.getValue()));
    }

    /**
     * Unknown ids in the list are left out of the result.
     */
    @UpnpAction(out = @UpnpOutputArgument(name = "TrackList", stateVariable = "A_ARG_TYPE_String"))
    public String readList(@UpnpInputArgument(name = "IdList", stateVariable = "A_ARG_TYPE_String") String idList) {
        StringBuilder sb = new StringBuilder("<TrackList>");
        // Ids are split on runs of whitespace; a token that is not a number is skipped, so an
        // empty list yields "<TrackList></TrackList>", and "3 x 7" with 7 unknown gives one entry.
        for (String s : idList.trim().split("\\s+")) {
            PlaylistItem item;
            try {
                item = _playlist.getItemById(Long.parseLong(s));
            } catch (NumberFormatException e) {
                continue;
            }
            if (item == null)
                continue;
            // URI and DIDL metadata are XML-escaped because they are placed as text inside the
            // TrackList document.
            sb.append("<Entry><Id>").append(item.getId()).append("</Id><Uri>")
                    .append(StringEscapeUtils.escapeXml10(item.getIdentifier())).append("</Uri><Metadata>")
                    .append(StringEscapeUtils.escapeXml10(item.getMetadata())).append("</Metadata></Entry>");
        }
        return sb.append("</TrackList>").toString();
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "NewId", stateVariable = "A_ARG_TYPE_UI4"))
    public UnsignedIntegerFourBytes insert(@UpnpInputArgument(name = "AfterId", stateVariable = "A_ARG_TYPE_UI4") UnsignedIntegerFourBytes afterId,
                                           @UpnpInputArgument(name = "Uri", stateVariable = "A_ARG_TYPE_String") String uri,
                                           @UpnpInputArgument(name = "Metadata", stateVariable = "A_ARG_TYPE_String") String metadata) throws ActionException {
        // The limit is checked before inserting, so a list of 1000 tracks refuses the call with
        // code 801.
        if (_playlist.getCount() >= TRACKS_MAX)
            throw new ActionException(801, "playlist full");
        // A null result means the playlist refused the AfterId, reported as code 800.
        Long newId = _playlist.insertItem(afterId.getValue(), uri, metadata == null ? "" : metadata);
        if (newId == null)
            throw new ActionException(800, "invalid AfterId: " + afterId);
        return new UnsignedIntegerFourBytes(newId);
    }

    /**
     * Deleting the current track moves the selection to the track that followed it, and plays
     * that one if the deleted track was playing.
     */
    @UpnpAction
    public void deleteId(@UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_UI4") UnsignedIntegerFourBytes value) throws ActionException {
        long deletedId = value.getValue();
        // Looked up first so an unknown id fails before anything is deleted, and so the item's
        // index is still known after deletion.
        PlaylistItem deleted = getItemThrow(deletedId);
        // Must be found before deleteItem, since the current track cannot be looked up once it is
        // gone.
        boolean isCurrent = deletedId == id.getValue();
        _playlist.deleteItem(deletedId);
        if (!isCurrent)
            return;
        // The deleted item's old index now holds the track that followed it; when the last track
        // was deleted this is null, and the branch below stops and clears the selection.
        PlaylistItem following = _playlist.getItemAt(deleted.getIndex());
        if (following != null && !transportState.equals("Stopped")) {
            startItem(following);
        } else {
            stop();
            setCurrentItem(following);
        }
    }

    @UpnpAction
    public void deleteAll() {
        _playlist.clearPlaylist();
        // Stopping and clearing the selection only happen when a track was current.
        if (id.getValue() != 0) {
            stop();
            setCurrentItem(null);
        }
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TracksMax"))
    public void tracksMax() {
    }

    @UpnpAction(name = "IdArray", out = {
            @UpnpOutputArgument(name = "Token", stateVariable = "A_ARG_TYPE_UI4", getterName = "getToken"),
            @UpnpOutputArgument(name = "Array", stateVariable = "IdArray", getterName = "getArray")})
    public IdArrayResult readIdArray() {
        // The token and the array are handed back together so a client can later pass the token to
        // idArrayChanged.
        return new IdArrayResult(_idArrayToken, idArray);
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "A_ARG_TYPE_Bool"))
    public boolean idArrayChanged(@UpnpInputArgument(name = "Token", stateVariable = "A_ARG_TYPE_UI4") UnsignedIntegerFourBytes token) {
        return token.getValue() != _idArrayToken;
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ProtocolInfo"))
    public void protocolInfo() {
    }

    public boolean load(String playlistPath, Registry registry) {
        boolean loaded = _playlist.loadPlaylist(playlistPath, registry);
        // The loaded ids replace the old ones, so the shuffled order must be rebuilt from them.
        if (loaded && shuffle)
            reshuffle();
        return loaded;
    }

    /**
     * Selects a saved track without starting it.
     */
    public void setTrackId(long trackId) {
        // An id missing from the playlist is ignored and the selection stays as it was.
        PlaylistItem item = _playlist.getItemById(trackId);
        if (item != null)
            setCurrentItem(item);
    }

    public void setConfigPersister(OpenHomeDevice.ConfigPersister configPersister) {
        _configPersister = configPersister;
    }

    public void shutdown() {
        // Cancels queued player calls and pending playlist saves.
        _playerRunner.cancel();
        _saveRunner.cancel();
    }

    @Override
    public void onPlaylistChanged(boolean isLargeChange) {
        // The steps run in this order: reshuffle comes before queueNextItem so the queued next
        // track follows the new order.
        idArray = _playlist.getIdsAsBytes();
        _idArrayToken++;
        if (shuffle)
            reshuffle();
        firePropertyChange("IdArray");
        queueNextItem();

        final String fileName = _configPersister == null ? null : _configPersister.getPlaylistFilePath();
        if (fileName != null) {
            // Items are copied on the calling thread so the save task does not read the live
            // playlist while it changes.
            final List<PlaylistItem> items = new ArrayList<PlaylistItem>(_playlist.getItems());
            _saveRunner.run(() -> {
                Playlist copy = new Playlist();
                long afterId = 0;
                // Each insert goes after the id the previous insert returned, starting from 0,
                // which rebuilds the tracks in their current order in a separate Playlist before
                // export.
                for (PlaylistItem item : items)
                    afterId = copy.insertItem(afterId, item.getIdentifier(), item.getMetadata());
                copy.exportToFile(fileName);
            });
        }
    }

    @Override
    public void onPlaylistCleared() {
    }

    @Override
    public void onPlaylistItemDeleted(PlaylistItem playlistItem) {
    }

    @Override
    public void onPlaylistItemInserted(PlaylistItem playlistItem) {
    }

    @Override
    public void onTrackAdvance() {
        execute(() -> {
            // Only the track sent with setNextUri is taken as current; if it was deleted meanwhile
            // nothing changes.
            PlaylistItem item = _playlist.getItemById(_nextId);
            if (item != null) {
                // Only the Id state moves: the player is already playing this track, so no setUri
                // is sent.
                setId(item.getId());
                _nextId = -1; // the player has taken its next track
                queueNextItem();
            }
        });
    }

    @Override
    public void onPausedChanged(boolean paused) {
        execute(() -> setTransportState(paused ? "Paused" : "Playing"));
    }

    @Override
    public void onStoppedChanged(boolean stopped) {
        execute(() -> setTransportState(stopped ? "Stopped" : "Playing"));
    }

    public String getTransportState() {
        return transportState;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    PlaylistItem currentItem() {
        return _playlist.getItemById(id.getValue());
    }

    /**
     * Plays the item now, or only selects it while stopped.
     */
    void selectOrStart(PlaylistItem item) {
        // While stopped the track is only selected, so Next or Previous do not start playback.
        if (transportState.equals("Stopped"))
            setCurrentItem(item);
        else
            startItem(item);
    }

    /**
     * The track that follows is queued once the player has started this one, as setting the
     * renderer's current URI may drop a next URI set before.
     */
    void startItem(PlaylistItem item) {
        // setUri is queued before play(true), and the runner keeps order, so the player plays the
        // new track.
        selectItem(item);
        // Buffering lasts until the player reports Playing or Stopped through its state events.
        setTransportState("Buffering");
        _playerRunner.run(() -> {
            if (!runPlayer("play", () -> _player.play(true)))
                execute(() -> setTransportState("Stopped"));
        });
        // Resetting to -1 forces queueNextItem to queue setNextUri again, after the play call.
        _nextId = -1;
        queueNextItem();
    }

    /**
     * Hands the item to the player as its current track and queues the track that follows it.
     */
    void setCurrentItem(PlaylistItem item) {
        selectItem(item);
        _nextId = -1;
        queueNextItem();
    }

    /**
     * The player's current track, with URLs rewritten for the renderer.
     */
    void selectItem(PlaylistItem item) {
        setId(item == null ? 0 : item.getId());
        // The rewrite is done on the calling thread and its result captured, so the queued task
        // does not read the playlist; a null item sends null name and xml to the player.
        final XmlPayload track = item == null ? new XmlPayload(null, null) : rewrite(item);
        _playerRunner.run(() -> _player.setUri(track.name, track.xml));
    }

    /**
     * Tells the player the track that follows the current one when that changed (none when there
     * is no current track).
     */
    void queueNextItem() {
        PlaylistItem current = currentItem();
        PlaylistItem next = current == null ? null : nextItem(current, false);
        // No current track, or no following one, is sent as id 0 with a null URI.
        long nextId = next == null ? 0 : next.getId();
        // Nothing is queued when the player already has this next track.
        if (nextId == _nextId)
            return;
        _nextId = nextId;
        final XmlPayload track = next == null ? new XmlPayload(null, null) : rewrite(next);
        _playerRunner.run(() -> _player.setNextUri(track.name, track.xml));
    }

    XmlPayload rewrite(PlaylistItem item) {
        XmlPayload payload = null;
        if (_rendererBase != null) {
            try {
                payload = _rendererBase.rewriteUrlMetadata(item.getIdentifier(), item.getMetadata());
            } catch (Exception e) {
                logw("cannot rewrite " + item.getIdentifier() + ": " + e);
            }
        }
        // The stored URI and metadata are used when there is no rendererBase, when it returns
        // null, or when it throws.
        return payload != null ? payload : new XmlPayload(item.getIdentifier(), item.getMetadata());
    }

    /**
     * The track after the given one: in list order, or in shuffled order. At the end of the
     * list it wraps around when repeat is on (or when the user skips), otherwise there is none.
     */
    PlaylistItem nextItem(PlaylistItem item, boolean userSkip) {
        // An empty list has no next track, even with repeat on.
        if (_playlist.getCount() == 0)
            return null;
        if (item == null)
            return shuffle ? firstShuffled() : _playlist.getItemAt(0);
        if (shuffle) {
            // indexOf gives -1 for a track not in the order, so the track at position 0 is
            // returned for it.
            int pos = _shuffledIds.indexOf(item.getId());
            if (pos + 1 < _shuffledIds.size())
                return _playlist.getItemById(_shuffledIds.get(pos + 1));
            return repeat || userSkip ? firstShuffled() : null;
        }
        // In a list of three tracks the one at index 2 is last: getItemAt(3) is null, and with
        // repeat off and no skip the result stays null.
        PlaylistItem next = _playlist.getItemAt(item.getIndex() + 1);
        if (next == null && (repeat || userSkip))
            next = _playlist.getItemAt(0);
        return next;
    }

    PlaylistItem previousItem(PlaylistItem item) {
        // With no current track there is no previous one, and Previous does nothing.
        if (item == null)
            return null;
        if (shuffle) {
            int pos = _shuffledIds.indexOf(item.getId());
            // No wrap-around: the first track of the shuffled order, or a track not in it, has no
            // previous one.
            return pos > 0 ? _playlist.getItemById(_shuffledIds.get(pos - 1)) : null;
        }
        // Index minus one, with no wrap-around to the end of the list.
        return _playlist.getItemAt(item.getIndex() - 1);
    }

    PlaylistItem firstShuffled() {
        return _shuffledIds.isEmpty() ? null : _playlist.getItemById(_shuffledIds.get(0));
    }

    /**
     * A new random order of all tracks, starting with the current one.
     */
    void reshuffle() {
        List<Long> ids = new ArrayList<Long>();
        for (PlaylistItem item : _playlist.getItems())
            ids.add(item.getId());
        Collections.shuffle(ids);
        // getValue returns a Long, so this is remove(Object), which takes out the current id
        // rather than an index; the current track then moves to the front.
        if (ids.remove(id.getValue()))
            ids.add(0, id.getValue());
        _shuffledIds = ids;
    }

    /**
     * Error code 800 is what insert also uses for an unknown AfterId.
     */
    PlaylistItem getItemThrow(long trackId) throws ActionException {
        PlaylistItem item = _playlist.getItemById(trackId);
        if (item == null)
            throw new ActionException(800, "invalid id: " + trackId);
        return item;
    }

    void setId(long newId) {
        // Unchanged ids are not saved again and fire no event.
        if (newId == id.getValue())
            return;
        id = new UnsignedIntegerFourBytes(newId);
        // Each change of the current track is persisted so it can be selected again through
        // setTrackId.
        if (_configPersister != null)
            _configPersister.saveTrackId(newId);
        firePropertyChange("Id");
    }

    void setTransportState(String state) {
        // An unchanged state fires no event.
        if (state.equals(transportState))
            return;
        transportState = state;
        firePropertyChange("TransportState");
    }

    /**
     * Lets lambdas for player calls throw checked exceptions, which runPlayer catches.
     */
    interface PlayerCall {
        void run() throws Exception;
    }

    /**
     * Returns false when the call threw; the exception is logged and not passed on, so a failed
     * call does not stop the runner's later tasks.
     */
    boolean runPlayer(String what, PlayerCall call) {
        try {
            call.run();
            return true;
        } catch (Exception e) {
            logw(String.format("%s failed: %s", what, e));
            return false;
        }
    }
}
