/*
 * Publishes OpenHome Info state for a renderer. It listens for metadata and playing-length changes
 * from the player. From the DIDL resource matching the current URI it fills bit rate, bit depth,
 * sample rate, codec, duration and the lossless flag, then raises UPnP property-change events.
 * While playing, and with a transcode factory present, an ffmpeg decode-info request can replace
 * the DIDL-derived figures. onMetadataChanged resets the details first; OnPlayingLengthChanged
 * later updates only the duration.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.HttpCalls;
import com.evvera.upnp.linn.LinnPlayback.TransportState;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.OpenHomeRenderer;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.io.IOException;
import java.util.logging.Logger;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

@UpnpService(
        serviceId=@UpnpServiceId(namespace="av-openhome-org", value="Info")
        ,serviceType=@UpnpServiceType(namespace="av-openhome-org", value="Info")
)

public class InfoService extends OpenHomeService implements OpenHomeRenderer.LengthListener, OpenHomeRenderer.MetadataListener {
    private static final Logger log = Logger.getLogger(InfoService.class.getName());
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes bitRate;
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes bitDepth;
    @UpnpStateVariable
    protected String codecName;

    @UpnpAction(out={
        @UpnpOutputArgument(name="TrackCount")
        ,@UpnpOutputArgument(name="DetailsCount")
        ,@UpnpOutputArgument(name="MetatextCount")
    }) public void counters() {}

    @UpnpAction(out={
        @UpnpOutputArgument(name="Duration")
        ,@UpnpOutputArgument(name="BitRate")
        ,@UpnpOutputArgument(name="BitDepth")
        ,@UpnpOutputArgument(name="SampleRate")
        ,@UpnpOutputArgument(name="Lossless")
        ,@UpnpOutputArgument(name="CodecName")})
    public void details() {}

    /**
     * The Value output argument names its state variable explicitly because its name differs from
     * the Metatext variable.
     */
    @UpnpAction(out={@UpnpOutputArgument(name="Value", stateVariable="Metatext")}) public void metatext() {}

    @UpnpAction(out={@UpnpOutputArgument(name="Uri"), @UpnpOutputArgument(name="Metadata")})
    public void track() {}

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes detailsCount = new UnsignedIntegerFourBytes(0);

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes duration;

    @UpnpStateVariable
    protected boolean lossless;

    @UpnpStateVariable
    protected String metadata="";

    @UpnpStateVariable
    protected String metatext="";

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes metatextCount = new UnsignedIntegerFourBytes(0);

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes sampleRate;

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes trackCount = new UnsignedIntegerFourBytes(0);

    @UpnpStateVariable
    protected String uri = "";

    /**
     * May be null; the ffmpeg decode-info step in onMetadataChanged is then skipped.
     */
    final OpenHomeDevice.RendererBase _transcodeUrlFactory;

    /**
     * Registers for both metadata and length callbacks, then zeroes the details so the UI4 detail
     * fields, which have no initializer, start non-null.
     */
    public InfoService(ServiceManager<?> serviceManager, OpenHomeRenderer player, OpenHomeDevice.RendererBase transcodeUrlFactory) {
        super(serviceManager, player);
        _transcodeUrlFactory = transcodeUrlFactory;
        player.addMetadataListener(this);
        player.addLengthListener(this);
        resetInfo();
    }

    /**
     * Resets the track details only; uri, metadata and the counters keep their values.
     */
    private void resetInfo() {
        bitRate = new UnsignedIntegerFourBytes(0);
        bitDepth = new UnsignedIntegerFourBytes(0);
        codecName = "";
        duration = new UnsignedIntegerFourBytes(0);
        lossless = false;
        sampleRate = new UnsignedIntegerFourBytes(0);
    }

    @Override
    public void onMetadataChanged(String uri, String metadata, TransportState ts) {
        // Zeroing first means every early return below leaves the details at zero, while the
        // finally block still publishes them with the new URI and metadata.
        resetInfo();
        this.uri = uri;
        this.metadata = metadata;
        // Bumped on every metadata change, including changes whose metadata fails to parse.
        trackCount.increment(true);

        try {
            DIDLItem item;

            try {
                item = DIDLItem.fromDIDL(metadata);
            } catch(Exception e) {
                logw(String.format("cannot parse metadata: %s: %s", e, metadata));
                return;
            }

            if (item == null) {
                logw("onMetadataChanged: null item: "+metadata);
                return;
            }

            Resource resource = item.getResourceFromURI(uri);
            if (resource == null) {
                logw("cannot find resource for "+uri);
                return;
            }

            // The resource's details and duration are the defaults; a field holding -1 is treated
            // as unknown by the checks below.
            com.evvera.upnp.linn.service.InfoService.Details details = resource.getDetails();
            long duration = resource.getDuration();

            TranscodeClient.FfmpegService ffmpegService;
            // overwrite with ffmpeg decode info only while playing and tc is enabled
            if (ts == TransportState.Playing && _transcodeUrlFactory != null) {
                if ((ffmpegService = _transcodeUrlFactory.getFfmpegService()) != null) {
                    // Makes up to 10 attempts. A 404 sleeps 100 ms and retries, so waiting for
                    // decode info lasts about a second at most. Any other HTTP status, or an
                    // IOException, stops trying and keeps the DIDL values. An interrupt returns
                    // with the details still reset.
                    for (int i = 0; i < 10; i++) {
                        try {
                            String requestProfile = _transcodeUrlFactory.getRequestProfile();
                            if (requestProfile == null)
                                requestProfile = _player.getDefaultRequestProfile();
                            // The request identifies the track by its DIDL id, falling back to the
                            // URI when the id is UNKNOWN_ID.
                            FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo info = HttpCalls.execute(ffmpegService.newDecodeInfoRequest(requestProfile, item.getId().equals(DIDLItem.UNKNOWN_ID) ? uri : item.getId()));
                            // Converts bytes per second to kilobits per second: 176400 B/s gives 8
                            // × 176400 / 1000 = 1411.
                            details.bitrate = 8L * info.bytesPerSecond / 1000L;
                            details.bitdepth = info.bitsPerSample;

                            if (info.duration != null) {
                                duration = info.duration.longValue();
                            }
                            details.codec = AudioMimeTypes.getFormatForMimeType(info.contentType);
                            details.samplerate = info.samplerate;
                            break;
                        } catch (HttpCalls.RestException e) {
                            // 404: decode info not available yet, retry shortly
                            if (e.getStatusCode() != 404)
                                break;
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                return;
                            }
                        } catch (IOException e) {
                            break;
                        }
                    }
                }
            }

            if (details.bitrate != -1) {
                try {
                    // Scales kilobits back to bits per second, so 1411 becomes 1,411,000. A value
                    // outside the unsigned 32-bit range raises NumberFormatException, and the
                    // reset zero stays.
                    bitRate = new UnsignedIntegerFourBytes(1000 * details.bitrate);
                } catch (NumberFormatException e) {
                    log.warning("invalid bitrate: " + details.bitrate);
                }
            }

            // A lossy stream of unknown depth is reported as 16 bits; a lossless one of unknown
            // depth leaves bitDepth at 0.
            if (details.bitdepth == -1 && !details.lossless) {
                details.bitdepth = 16;
            }

            if (details.bitdepth != -1) {
                try {
                bitDepth = new UnsignedIntegerFourBytes(details.bitdepth);
                } catch (NumberFormatException e) {
                    log.warning("invalid bitdepth: " + details.bitdepth);
                }
            }

            if (details.codec != null) {
                codecName = details.codec;
            }

            // Negative durations are clamped to 0 because the state variable is unsigned.
            if (duration < 0) {
                duration = 0;
            }

            try {
                this.duration = new UnsignedIntegerFourBytes(duration);
            } catch (NumberFormatException e) {
                log.warning("invalid duration: " + duration);
            }

            lossless = details.lossless;

            if (details.samplerate != -1) {
                try {
                    sampleRate = new UnsignedIntegerFourBytes(details.samplerate);
                } catch (NumberFormatException e) {
                    log.warning("invalid samplerate: " + details.samplerate);
                }
            }
        } finally {
            // Names the changed state variables in one comma-separated string and fires on every
            // path, early returns included; Metatext, DetailsCount and MetatextCount are not in
            // it.
            firePropertyChange("BitRate,BitDepth,CodecName,Duration,Lossless,Metadata,SampleRate,TrackCount,Uri");
        }
    }

    /**
     * Called by the player between metadata changes; only Duration is published here.
     */
    @Override
    public void OnPlayingLengthChanged(long length) {
        // skip the notification when the length is unchanged
        if (duration.getValue() == length) {
            return;
        }

        try {
            // A negative or too-large length throws NumberFormatException, so the old duration
            // remains and no event fires.
            duration = new UnsignedIntegerFourBytes(length);
            firePropertyChange("Duration");
        } catch (NumberFormatException e) {
            log.warning("invalid duration: " + length);
        }
    }
}
