/*
 * Listens to a player's Ds service events and applies them to the playlist of LinnDS's playlist
 * playback. TrackId changes select the matching track, and TransportState changes set the playlist
 * state. When infoEnabled is true and an event carries all six track-format variables, they are
 * converted and passed to the renderer as details. Events must come from a renderer that is a
 * LinnDS with playlist playback, since each event casts to it.
 */
package com.evvera.upnp.linn.cara;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.playlist.Playlist;

import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class DsService extends BaseService {
    public DsService(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
        super(controlPoint, service, renderer);
    }

    /**
     * Null until the first TrackId event, which only records the id; selection starts from the
     * second event.
     */
    private Long trackId;
    /**
     * Details are only reported while this is true.
     */
    private boolean infoEnabled;

    /**
     * Result of the State action; fieldNames lists the fields in declaration order.
     */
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
    protected SubscriptionCallback createSubscription() {
        return new EventSubscription(this) {
            // One Details object is reused and overwritten for every event, not created per event.
            private final InfoService.Details details = new InfoService.Details();
            // Starts empty so the first TransportState event always sets the playlist state.
            private String lastTransportState = "";

            @Override
            public void onStateVariables(Map<String, StateVariableValue> stateVariables) {
                Playlist playlist = ((LinnDS) DsService.this.abstractRenderer).getPlaylistPlayback().getPlaybackInfo();

                if (stateVariables.containsKey("TrackId")) {
                    long newTrackId = ((UnsignedIntegerFourBytes) stateVariables.get("TrackId").getValue()).getValue();

                    // A repeated id or -1 leaves the selection alone, but the stored id still
                    // updates, so 5, -1, 5 selects 5 again.
                    if (trackId != null) {
                        if (newTrackId != trackId.longValue()) {
                            if (newTrackId != -1)
                                playlist.selectByTrackId(newTrackId);
                        }
                    }

                    trackId = newTrackId;
                }

                if (stateVariables.containsKey("TransportState")) {
                    String state = (String) stateVariables.get("TransportState").getValue();
                    if (!state.equals(lastTransportState))
                        playlist.setState(LinnDS.transportStateFor(state));
                    lastTransportState = state;
                }

                // All six variables must be present in the same event; a partial set reports
                // nothing.
                if (infoEnabled && hasVariables(stateVariables, "TrackDuration", "TrackBitRate", "TrackBitDepth", "TrackSampleRate", "TrackLossless", "TrackCodecName")) {
                    details.duration = ((UnsignedIntegerFourBytes) stateVariables.get("TrackDuration").getValue()).getValue();
                    details.bitrate = ((UnsignedIntegerFourBytes) stateVariables.get("TrackBitRate").getValue()).getValue();
                    details.bitdepth = ((UnsignedIntegerFourBytes) stateVariables.get("TrackBitDepth").getValue()).getValue();
                    details.samplerate = ((UnsignedIntegerFourBytes) stateVariables.get("TrackSampleRate").getValue()).getValue();
                    details.lossless = (Boolean) stateVariables.get("TrackLossless").getValue();
                    details.codec = (String) stateVariables.get("TrackCodecName").getValue();
                    if (details.codec == null)
                        details.codec = "";

                    // Bit rate goes from bits to kilobits per second, e.g. 320000 becomes 320, and
                    // MP3 always shows a bit depth of 16.
                    details.bitrate /= 1000;
                    if (details.codec.equals("MP3"))
                        details.bitdepth = 16;

                    DsService.this.abstractRenderer.onDetailsChanged(details);
                }
            }
        };
    }
}
