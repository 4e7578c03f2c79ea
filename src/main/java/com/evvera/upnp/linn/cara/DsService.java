package com.evvera.upnp.linn.cara;

import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.playlist.Playlist;

import java.util.Map;

import org.fourthline.cling.b.d;
import org.fourthline.cling.c.h.ah;

/**
 * Turns DS service events into playlist selection, transport state and audio details for the
 * renderer's playlist playback.
 */
public class DsService extends BaseService {
    private Long trackId;
    private boolean infoEnabled;

    public static class State {
        public static final String[] fieldNames = new String[]{
                "transportState",
                "duration",
                "bitrate",
                "lossless",
                "bitdepth",
                "samplerate",
                "codec",
                "trackId",
        };

        public String transportState;
        public long duration;
        public long bitrate;
        public boolean lossless;
        public long bitdepth;
        public long samplerate;
        public String codec;
        public long trackId;
    }

    @Override
    protected d createSubscription() {
        return new EventSubscription(this) {
            private final InfoService.Details details = new InfoService.Details();
            // Starts empty, so the first non-empty TransportState event always updates the
            // playlist.
            private String lastTransportState = "";

            @Override
            public void onStateVariables(Map<String, org.fourthline.cling.c.g.d> stateVariables) {
                // Assumes the renderer is a LinnDS that has a playlist playback.
                Playlist playlist = ((LinnDS) DsService.this.renderer).getPlaylistPlayback().getPlaybackInfo();

                if (stateVariables.containsKey("TrackId")) {
                    long newTrackId = ((ah) stateVariables.get("TrackId").b()).b();

                    // The first TrackId event only records the id without selecting anything. A
                    // value of -1 never selects a track, but it is still stored.
                    if (trackId != null) {
                        if (newTrackId != trackId.longValue()) {
                            if (newTrackId != -1)
                                playlist.selectByTrackId(newTrackId);
                        }
                    }

                    trackId = newTrackId;
                }

                if (stateVariables.containsKey("TransportState")) {
                    String state = (String) stateVariables.get("TransportState").b();
                    if (!state.equals(lastTransportState))
                        playlist.setState(LinnDS.transportStateFor(state));
                    lastTransportState = state;
                }

                // Details are published only when all six track variables appear in the same
                // event.
                if (infoEnabled && hasVariables(stateVariables, "TrackDuration", "TrackBitRate", "TrackBitDepth", "TrackSampleRate", "TrackLossless", "TrackCodecName")) {
                    details.duration = ((ah) stateVariables.get("TrackDuration").b()).b();
                    details.bitrate = ((ah) stateVariables.get("TrackBitRate").b()).b();
                    details.bitdepth = ((ah) stateVariables.get("TrackBitDepth").b()).b();
                    details.samplerate = ((ah) stateVariables.get("TrackSampleRate").b()).b();
                    details.lossless = (Boolean) stateVariables.get("TrackLossless").b();
                    details.codec = (String) stateVariables.get("TrackCodecName").b();
                    if (details.codec == null)
                        details.codec = "";

                    // The bit rate is divided by 1000, for example 320000 becomes 320.
                    details.bitrate /= 1000;
                    if (details.codec.equals("MP3"))
                        details.bitdepth = 16;

                    DsService.this.renderer.onDetailsChanged(details);
                }
            }
        };
    }
}
