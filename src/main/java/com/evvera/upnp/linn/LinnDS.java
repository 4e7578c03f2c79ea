/*
 * Wraps a player device found over UPnP as a renderer. The constructor binds a wrapper object to
 * each service it recognises, and the rest of the class routes the current source, playback state,
 * time and loudness through those wrappers. changeSource decides which playback object backs the
 * selected source and moves the transport listener onto it. Item, loudness, credential-status and
 * source changes are fanned out to every registered LinnDSListener. A second LinnDS held in
 * volumeDevice can take volume duties: activate registers with it only after super.activate
 * succeeds, and deactivate stops that monitoring.
 */
package com.evvera.upnp.linn;

import com.evvera.common.utils.NetFileUtils;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.cara.DsService;
import com.evvera.upnp.linn.cara.PositionService;
import com.evvera.upnp.linn.davaar.ChannelList;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.davaar.DavaarOAuthService;
import com.evvera.upnp.linn.davaar.DavaarPlayer;
import com.evvera.upnp.linn.davaar.DavaarProductService;
import com.evvera.upnp.linn.davaar.DavaarUser;
import com.evvera.upnp.linn.davaar.DavaarVolumeService;
import com.evvera.upnp.linn.service.ControlDevice;
import com.evvera.upnp.linn.service.DsControl;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.PlaylistPlayback;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.linn.service.TimeService2;
import com.evvera.upnp.linn.service.VolumeControl;
import com.evvera.upnp.playlist.Playlist;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.action.BeanActionResult;
import com.evvera.upnp.utils.action.OutputArgumentResult;
import com.evvera.upnp.utils.didl.DIDLLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;

public class LinnDS extends AbstractRenderer {
    private static final Logger log = Logger.getLogger(LinnDS.class.getName());

    /**
     * Set only when some service offers a SoftwareVersion action, so isSoftwareVersionAtLeast
     * answers false for devices without one.
     */
    private DavaarUser davaarUser;

    /**
     * Static and shared by every instance; filled once by the static block below and then only
     * read.
     */
    static Map<String, LinnPlayback.TransportState> transportStates = new HashMap<>();

    static {
        transportStates.put("Stopped", LinnPlayback.TransportState.Stopped);
        transportStates.put("Playing", LinnPlayback.TransportState.Playing);
        transportStates.put("Paused", LinnPlayback.TransportState.Paused);
        // The device reports "Buffering", which has no enum constant of its own and is shown as
        // Transitioning.
        transportStates.put("Buffering", LinnPlayback.TransportState.Transitioning);
    }

    /**
     * Exact, case-sensitive lookup: "playing" is not found, so it logs a warning and yields
     * Undefined rather than null, and callers can always pass the result on.
     */
    public static LinnPlayback.TransportState transportStateFor(String name) {
        LinnPlayback.TransportState result = transportStates.get(name);
        if (result != null)
            return result;

        log.warning("unknown TransportState: " + name);
        return LinnPlayback.TransportState.Undefined;
    }

    private VolumeControl volumeControl;

    // service objects

    private PlaylistPlayback playlistPlayback;
    private ControlDevice radioPlayback;
    private DsControl dsControl;
    private DavaarCredentialsService davaarCredentials;
    private InfoService infoService;

    /**
     * Binds a wrapper to each service of the device it knows, found by service type name (any
     * version) or, for services that vary between firmwares, by an action they offer.
     */
    public LinnDS(ControlPoint controlPoint, Device device) {
        // The base class must hold the device before findService below can walk its services.
        super(device);

        Service service;
        // Whichever service type is found first decides the field, and each wrapper is also added
        // to services so the base class manages it; a missing service leaves its field null, which
        // later null checks rely on.
        if ((service = findService(OPENHOME, "Product")) != null)
            services.add(volumeControl = new DavaarProductService(controlPoint, service, this));
        if ((service = findService(OPENHOME, "Volume")) != null)
            services.add(dsControl = new DavaarVolumeService(controlPoint, service, this));
        if ((service = findService(null, "Info")) != null)
            services.add(infoService = new InfoService(controlPoint, service, this));
        if ((service = findService(null, "Time")) != null)
            services.add(timeService = new TimeService2(controlPoint, service, this));
        if ((service = findService(OPENHOME, "Credentials")) != null)
            services.add(davaarCredentials = new DavaarCredentialsService(controlPoint, service, this));
        if ((service = findService(OPENHOME, "OAuth")) != null)
            services.add(new DavaarOAuthService(controlPoint, service, this));
        if ((service = findService(OPENHOME, "Receiver")) != null)
            services.add(davaarPlayer = new DavaarPlayer(controlPoint, service, this));
        // Radio playback resolves channel ids with one ReadList call; the ids are joined with
        // single spaces, so [3, 7] becomes "3 7", and any failure yields an empty list instead of
        // an exception.
        if ((service = findService(null, "Radio")) != null)
            services.add(radioPlayback = new ControlDevice(controlPoint, service, this) {
                @Override
                public List<DIDLItem> resolveItems(ArrayList<Long> ids) {
                    try {
                        OutputArgumentResult<String> readList = new OutputArgumentResult<String>(controlPoint, upnpService, "ReadList");
                        readList.addArgument("IdList", StringUtils.join(ids, ' '));
                        return new ChannelList(readList.getResult()).getItems();
                    } catch (Exception e) {
                        logWarning("ReadList failed: " + e);
                        return new ArrayList<DIDLItem>();
                    }
                }
            });
        if ((service = findService(null, "Ds")) != null) {
            final Service ds = service;
            // Only the DsService below is added to services; this wrapper reads State on demand
            // and, when the action fails, returns a fresh State whose numbers are zero and whose
            // strings are null.
            playlistPlayback = new PlaylistPlayback(controlPoint, ds, this) {
                @Override
                public DsService.State getState() {
                    try {
                        return new BeanActionResult<DsService.State>(controlPoint, ds, "State", DsService.State.class).getResult();
                    } catch (ActionException e) {
                        logWarning("State failed: " + e);
                        return new DsService.State();
                    }
                }

                @Override
                protected SubscriptionCallback createSubscription() {
                    // the Ds service's events are handled by DsService
                    return null;
                }
            };
            services.add(new DsService(controlPoint, ds, this));
        }
        // These two are looked up by the action they offer, take the first service that has it,
        // and are not added to services.
        if ((service = findServiceWithAction("SoftwareVersion")) != null)
            davaarUser = new DavaarUser(controlPoint, service, this);
        if ((service = findServiceWithAction("Seconds")) != null)
            positionService = new PositionService(controlPoint, service, this);
    }

    private static final String OPENHOME = "av-openhome-org";

    /**
     * namespace null matches any.
     */
    private Service findService(String namespace, String serviceTypeName) {
        // Type names must match exactly and the first match in the device's order wins, so with a
        // null namespace an "Info" service from any namespace is taken.
        for (Service service : device.findServices()) {
            if (service.getServiceType().getType().equals(serviceTypeName)
                    && (namespace == null || namespace.equals(service.getServiceType().getNamespace())))
                return service;
        }
        return null;
    }

    private Service findServiceWithAction(String actionName) {
        for (Service service : device.findServices()) {
            if (service.getAction(actionName) != null)
                return service;
        }
        return null;
    }

    /**
     * Any device not made by Linn.
     */
    public boolean isThirdPartyDevice() {
        return !isLinn();
    }

    /**
     * Falls back to the device's friendly name when no Product service was bound.
     */
    public String getProductName() {
        if (volumeControl == null)
            return device.getDetails().getFriendlyName();
        return volumeControl.getName();
    }

    public SourceList getSourceList() {
        if (volumeControl == null)
            return new SourceList();
        return volumeControl.getSourceList();
    }

    public DsControl getDsControl() {
        return dsControl;
    }

    public PlaylistPlayback getPlaylistPlayback() {
        return playlistPlayback;
    }

    /**
     * Needs both a Credentials service and its approval of uid; onDavaarStatus drops events for
     * any uid that fails here.
     */
    public boolean isAuthorized(String uid) {
        return davaarCredentials != null && davaarCredentials.isSupported(uid);
    }

    @Override
    public String getFriendlyName() {
        // For Linn-family devices with a Product service the name is room and product name joined
        // by a colon, e.g. "Lounge:Player".
        if (volumeControl != null && isLinnFamily())
            return volumeControl.getRoom() + ":" + volumeControl.getName();

        return device.getDetails().getFriendlyName();
    }

    /**
     * Holds the uri and metadata strings of one track; fieldNames lists those two public fields in
     * declaration order.
     */
    public static class Track {
        public static final String[] fieldNames = new String[]{"uri", "metadata"};

        public String uri;

        public String metadata;

        // returns null if the metadata cannot be deserialized
        public DIDLItem createItem() {
            // Null metadata and bad metadata are told apart: the first gives an empty item, the
            // second gives null.
            if (metadata == null) {
                log.warning("found null metadata");
                return DIDLItem.createEmptyItem();
            }

            DIDLLite didllite;
            try {
                didllite = DIDLLite.create(metadata);
            } catch (Exception e) {
                log.warning(e + ": could not deserialize metadata: " + metadata);
                return null;
            }

            // Only the first item of the DIDL-Lite document is used; an empty document also
            // returns null.
            DIDLItem item = null;
            if (didllite.getItems().isEmpty())
                log.warning("DIDL-Lite contained no item");
            else
                item = (DIDLItem) didllite.getItems().get(0);
            return item;
        }
    }

    /**
     * The device whose volume control serves this one; it may be this device itself.
     */
    private LinnDS volumeDevice;

    private void selectVolumeSource() {
        if (volumeDevice == null)
            return;

        // The source is chosen by matching this device's getProductName() value against the source names
        // on the volume device.
        Source source = volumeDevice.getSourceList().findFromName(getProductName());
        if (source == null)
            return;


        if (volumeDevice == this)
            return;

        // A failed switch is logged and swallowed, so activation carries on.
        try {
            logInfo("set active source to " + source.getName() + " on " + volumeDevice.getFriendlyName());
            volumeDevice.setVolumeSource(source);
        } catch (ActionException e) {
            logWarning("could not set volume control device source");
            return;
        }

    }

    private void activateVolumeControl() {
        if (volumeDevice == null) {
            return;
        }

        // The source is selected before monitoring starts, so the volume device already plays this
        // device's input when its events begin to arrive.
        selectVolumeSource();

        // register with the volume control device
        DsControl controlService = volumeDevice.getDsControl();
        controlService.setRenderer(this);
        controlService.startMonitoring();
    }

    private void stopVolumeControl() {
        if (volumeDevice == null) {
            return;
        }
        DsControl controlService = volumeDevice.getDsControl();
        controlService.stopMonitoring();
    }

    @Override
    public Playlist getPlaybackInfo() {
        if (playlistPlayback == null)
            return null;
        return playlistPlayback.getPlaybackInfo();
    }

    @Override
    public boolean activate(final boolean wait) {
        if (!super.activate(wait))
            return false;

        activateVolumeControl();
        return true;
    }

    @Override
    public boolean deactivate() {
        // The transport listener comes off the current playback before the base class deactivates,
        // and the current source is cleared only when that succeeds.
        if (sourceInfo != null)
            sourceInfo.getPlaybackInfo().removeListener(transportListener);

        if (!super.deactivate())
            return false;

        source = null;

        stopVolumeControl();
        return true;
    }

    @Override
    protected boolean isTimeTaskEnabled() {
        return true;
    }

    @Override
    protected Time fetchTime() throws ActionException {
        // Time is only fetched for a playlist source; any other source gets null.
        if (source == null || !source.isPlaylist())
            return null;

        Time time;
        // The Time service gives both values in one call; without it, seconds come from the
        // Seconds action and the duration from a Ds State call, two requests.
        if (timeService != null)
            time = timeService.getTime();
        else {
            time = new Time();
            time.seconds = positionService.getSeconds();
            time.duration = playlistPlayback.getState().duration;
        }
        return time;
    }

    public void setVolumeSource(Source source) throws ActionException {
        if (volumeControl == null)
            return;

        volumeControl.setSource(source);
    }


    /**
     * Stands in for a source with no playback service of its own: a playlist whose single selected
     * item carries the source's name, uses its type as album key and, as album art address, the
     * loopback host with the type as path.
     */
    private static class SourcePlayback extends LinnPlayback.BasePlayback {
        Playlist playlist = new Playlist();

        @Override
        public Playlist getPlaybackInfo() {
            return playlist;
        }


        public SourcePlayback(Source source) {
            DIDLItem item = new DIDLItem();
            item.setTitle(source.getName());
            item.setAlbumKey(source.getType());
            item.setAlbumArtURI("http://127.0.0.1/" + source.getType());
            playlist.setSelectedItem(item);
        }
    }

    public void setLoudness(boolean loudness) throws ActionException {
        if (volumeControl == null)
            return;

        volumeControl.setLoudness(loudness);
    }


    /**
     * Two wrappers are equal when they wrap an equal device, and hashCode uses the same device, so
     * both stay consistent in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LinnDS linnDS = (LinnDS) o;

        return device.equals(linnDS.device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public void onItemChanged(DIDLItem item) {
        // Stored before notifying, so a listener that reads the renderer sees the new item.
        currentItem = item;
        for (LinnDSListener listener : listeners) {
            listener.onItemChanged(item);
        }
    }


    @Override
    public void onLoudnessChanged(boolean loudness) {
        this.loudness = loudness;

        // Loudness is mirrored to a separate volume device; a failure there is only logged, and
        // listeners are still told.
        if (volumeDevice != null && volumeDevice != this) {
            try {
                volumeDevice.setLoudness(loudness);
            } catch (ActionException e) {
                logWarning(e.getMessage());
            }
        }

        for (LinnDSListener listener : listeners) {
            listener.onLoudnessChanged(loudness);
        }
    }

    /**
     * Always notifies listeners; changeSource with false only rewires playback.
     */
    public void selectSource(Source source) {
        changeSource(source, true);
    }

    public void changeSource(Source source, boolean notifyListeners) {
        // A null source only logs a warning; the current source and playback stay as they were.
        if (source == null) {
            logWarning("onSourceChange: null source!");
            return;
        }

        logInfo("onSourceChange: " + source.getType());
        this.source = source;

        // The listener moves from the old playback to the new one, so only the active source's
        // transport changes are heard.
        if (sourceInfo != null) {
            sourceInfo.getPlaybackInfo().removeListener(transportListener);
        }

        sourceInfo = null;

        if (infoService != null) {
            infoService.setPlaylist(null);
        }

        // A source kind whose service is missing, including a playlist source without a Ds
        // service, leaves sourceInfo null and falls back to SourcePlayback below.
        if (this.source.isPlaylist()) {
            sourceInfo = playlistPlayback;
        } else if (this.source.isRadio()) {
            if (radioPlayback != null) {
                sourceInfo = radioPlayback;
            }
        } else if (this.source.isReceiver()) {
            if (davaarPlayer != null) {
                sourceInfo = davaarPlayer;
                if (infoService != null) {
                    // Only the receiver source gives the info service a playlist; every other
                    // source leaves it cleared from above.
                    infoService.setPlaylist(davaarPlayer.getPlaybackInfo());
                }
            }
        }

        if (sourceInfo == null) {
            sourceInfo = new SourcePlayback(source);
        }

        sourceInfo.getPlaybackInfo().addListener(transportListener);
        if (notifyListeners)
            onSourceChanged(this.source, sourceInfo);
    }

    @Override
    public void onDetailsChanged(InfoService.Details details) {
        // only forward details carrying codec or samplerate information while a source is set
        if (source != null && ((!"".equals(details.codec) || details.samplerate != -1)) && !"None".equals(details.codec)) {
            super.onDetailsChanged(details);
            return;
        }
    }

    /**
     * Bound from the Receiver service; changeSource uses it for receiver sources.
     */
    private DavaarPlayer davaarPlayer;

    private PositionService positionService;
    private TimeService2 timeService;

    @Override
    public void onDavaarStatus(LinnDS device, String uid, DavaarCredentialsService.Status status) {
        if (!isAuthorized(uid))
            return;

        for (LinnDSListener listener : listeners) {
            listener.onDavaarStatus(device, uid, status);
        }
    }

    @Override
    public void onServiceStatus(LinnDS device, DavaarOAuthService.ServiceStatusResult davaarServiceStatusResult) {
        for (LinnDSListener listener : listeners) {
            listener.onServiceStatus(device, davaarServiceStatusResult);
        }
    }

    @Override
    public void onSourceChanged(Source source, LinnPlayback playback) {
        for (LinnDSListener listener : listeners) {
            listener.onSourceChanged(source, playback);
        }
    }

    /**
     * A manufacturer of "Acme (Northwind)" makes this true and isEmulatedDevice false, while
     * exactly "Northwind" gives the reverse.
     */
    public boolean isOpenHomeProxy() {
        String version = device.getDetails().getManufacturerDetails().getManufacturer();
        // True when the detail value ends with "(Northwind)". isEmulatedDevice below instead requires
        // an exact match.
        return version != null && version.endsWith(String.format("(%s)", "Northwind"));
    }

    public boolean isEmulatedDevice() {
        return "Northwind".equals(device.getDetails().getManufacturerDetails().getManufacturer());
    }

    /**
     * False when no SoftwareVersion service exists or it reports null; otherwise
     * NetFileUtils.isVersionAtLeast compares the two version strings.
     */
    public boolean isSoftwareVersionAtLeast(String requiredVersion) {
        if (davaarUser == null)
            return false;
        String appVersion = davaarUser.getSoftwareVersion();
        return appVersion != null && NetFileUtils.isVersionAtLeast(appVersion, requiredVersion);
    }
}
