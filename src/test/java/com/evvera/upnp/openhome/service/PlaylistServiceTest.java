/*
 * The OpenHome Playlist service's rules, with a player that records what it is told: which track is current and
 * which is queued next (repeat, skip past the end, deleting the current track), the track limit, IdArray tokens and
 * ReadList.
 */
package com.evvera.upnp.openhome.service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.upnp.openhome.OpenHomeRenderer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

class PlaylistServiceTest {

    /**
     * Each player call as a line such as "current <url>", "next <url>" or "play", in the order
     * received; awaitCall takes them with a timed poll, so calls the service makes off the test
     * thread are waited for. JUnit makes a new test instance per test method here, so each test
     * starts with an empty queue.
     */
    final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @SuppressWarnings("unchecked")
    PlaylistService newService() {
        // The jUPnP binder builds the service description from PlaylistService's annotations; the
        // anonymous manager overrides instance creation so the implementation gets the
        // RecordingPlayer below, and getImplementation returns that instance once the service is
        // linked to its manager.
        LocalService<PlaylistService> service = new AnnotationLocalServiceBinder().read(PlaylistService.class);
        DefaultServiceManager<PlaylistService> manager = new DefaultServiceManager<PlaylistService>(service) {
            @Override
            protected PlaylistService createServiceInstance() {
                return new PlaylistService(this, new RecordingPlayer(), null);
            }
        };
        service.setManager(manager);
        return manager.getImplementation();
    }

    /** The next call the player received, skipping "current" calls when a "next" one is awaited and vice versa. */
    String awaitCall(String prefix) throws InterruptedException {
        // Calls that don't start with the prefix are taken off the queue and dropped, so a test
        // must await calls in the order it expects them; the 5 s limit applies to each poll, and
        // running out of calls fails the test.
        for (String call; (call = calls.poll(5, SECONDS)) != null; ) {
            if (call.startsWith(prefix))
                return call;
        }
        throw new AssertionError("no player call " + prefix);
    }

    /**
     * The tests use ui4(0) as the AfterId of an insert at the head of the list, while an id the
     * list doesn't hold, such as 7 on an empty list, is refused.
     */
    static UnsignedIntegerFourBytes ui4(long value) {
        return new UnsignedIntegerFourBytes(value);
    }

    @Test
    void queuesNextTrackByRepeatAndSkipsAroundTheEnd() throws Exception {
        PlaylistService playlist = newService();
        UnsignedIntegerFourBytes one = playlist.insert(ui4(0), "http://h/1", "m1");
        UnsignedIntegerFourBytes two = playlist.insert(one, "http://h/2", "m2");

        // Track two is the last of two, so with repeat off nothing follows it and the next URI is
        // null; turning repeat on makes track one the next, as the list wraps.
        playlist.seekId(two);
        assertEquals("current http://h/2", awaitCall("current"));
        assertEquals("play", awaitCall("play"));
        assertEquals("next null", awaitCall("next")); // queued once the track plays

        playlist.setRepeat(true);
        assertEquals("next http://h/1", awaitCall("next"));

        playlist.setRepeat(false);
        playlist.next(); // a skip wraps around even without repeat
        assertEquals("current http://h/1", awaitCall("current"));
        // The service's current id follows the skip to track one.
        assertEquals(one.getValue(), playlist.id.getValue());
    }

    @Test
    void deletingTheCurrentTrackWhileStoppedSelectsTheFollowingOne() throws Exception {
        PlaylistService playlist = newService();
        UnsignedIntegerFourBytes one = playlist.insert(ui4(0), "http://h/1", "m1");
        UnsignedIntegerFourBytes two = playlist.insert(one, "http://h/2", "m2");
        playlist.setTrackId(one.getValue());
        assertEquals("current http://h/1", awaitCall("current"));

        // Deleting the current track stops the player first, then hands it the track that
        // followed, which becomes the service's id while the state stays Stopped.
        playlist.deleteId(one);
        assertEquals("stop", awaitCall("stop"));
        assertEquals("current http://h/2", awaitCall("current"));
        assertEquals(two.getValue(), playlist.id.getValue());
        assertEquals("Stopped", playlist.getTransportState());

        // The id is gone after the first delete, so a second delete of it fails with error 800,
        // the same code an unknown AfterId gets.
        ActionException e = assertThrows(ActionException.class, () -> playlist.deleteId(one));
        assertEquals(800, e.getErrorCode());
    }

    @Test
    void refusesTracksBeyondTracksMaxAndUnknownAfterId() throws Exception {
        PlaylistService playlist = newService();
        // On an empty list AfterId 7 names no track and gets error 800; the full list below gets
        // 801 instead.
        assertEquals(800, assertThrows(ActionException.class, () -> playlist.insert(ui4(7), "http://h/x", "")).getErrorCode());
        UnsignedIntegerFourBytes last = ui4(0);
        // Each insert goes after the one before, so the loop ends with exactly TRACKS_MAX tracks
        // and last holding the id of the final one.
        for (int i = 0; i < PlaylistService.TRACKS_MAX; i++)
            last = playlist.insert(last, "http://h/" + i, "");
        UnsignedIntegerFourBytes full = last;
        assertEquals(801, assertThrows(ActionException.class, () -> playlist.insert(full, "http://h/y", "")).getErrorCode());
    }

    @Test
    void idArrayTokenChangesWithThePlaylistAndReadListEscapes() throws Exception {
        PlaylistService playlist = newService();
        UnsignedIntegerFourBytes token = playlist.readIdArray().getToken();
        // With the playlist unchanged since the token was read, idArrayChanged reports false.
        assertFalse(playlist.idArrayChanged(token));

        UnsignedIntegerFourBytes id = playlist.insert(ui4(0), "http://h/a?b=1&c=2", "<DIDL-Lite/>");
        assertTrue(playlist.idArrayChanged(token));
        // The IdArray holds each id as four bytes, so one track gives four.
        assertEquals(4, playlist.readIdArray().getArray().length);
        // ReadList takes space-separated ids and skips 99, which names no track; the & in the URI
        // and the < and > of the metadata come back as XML entities.
        assertEquals("<TrackList><Entry><Id>" + id + "</Id><Uri>http://h/a?b=1&amp;c=2</Uri><Metadata>&lt;DIDL-Lite/&gt;</Metadata>"
                + "</Entry></TrackList>", playlist.readList(id + " 99"));
    }

    /**
     * Not static, so every call lands in the calls queue of the test instance that built the
     * service; only setUri, setNextUri, play, pause, stop and seek are recorded, and the other
     * members return fixed values or do nothing.
     */
    class RecordingPlayer implements OpenHomeRenderer {
        @Override public void setUri(String url, String metadata) { calls.add("current " + url); }
        @Override public void setNextUri(String url, String metadata) { calls.add("next " + url); }
        @Override public void play(boolean restart) { calls.add(restart ? "play" : "resume"); }
        @Override public void pause() { calls.add("pause"); }
        @Override public void stop() { calls.add("stop"); }
        @Override public void seek(long v) { calls.add("seek " + v); }
        @Override public void shutdown() { }
        @Override public long getVolume() { return 0; }
        @Override public long getDuration() { return 0; }
        @Override public void setVolume(long v) { }
        @Override public boolean isMuted() { return false; }
        @Override public void setMuted(boolean v) { }
        @Override public String getDefaultRequestProfile() { return "uuid:x"; }
        @Override public String getUri() { return null; }
        @Override public void addVolumeListener(VolumeListener l) { }
        @Override public void addStateListener(StateListener l) { }
        @Override public void addPositionListener(PositionListener l) { }
        @Override public void addLengthListener(LengthListener l) { }
        @Override public void addMetadataListener(MetadataListener l) { }
        @Override public void setGaplessEnabled(boolean b) { }
        @Override public void setDetectExternalStop(boolean b) { }
        @Override public boolean isGaplessSupported() { return true; }
        @Override public void setUrlRewriter(UrlRewriter rewriter) { }
        @Override public long getMaxVolume() { return 100; }
        @Override public long getPosition() { return 0; }
        @Override public String getProtocolInfo() { return "http-get:*:*:*"; }
    }
}
