/*
 * Anything that can report a Playlist for the current source, with a shared default holding an
 * empty playlist and the transport states used by player playlists.
 */
package com.evvera.upnp.linn;

import com.evvera.upnp.playlist.Playlist;

public interface LinnPlayback {

    public static final DefaultPlayback DEFAULT = new DefaultPlayback();

    public Playlist getPlaybackInfo();

    public static abstract class BasePlayback implements LinnPlayback {
    }

    public static class DefaultPlayback extends BasePlayback {
        Playlist playlist = new Playlist();

        @Override
        public Playlist getPlaybackInfo() {
            return playlist;
        }
    }

    /**
     * Undefined is what LinnDS.transportStateFor returns for unknown state names.
     */
    public static enum TransportState {Stopped, Playing, Paused, Transitioning, Undefined, Recording, PausedRecording};
}
