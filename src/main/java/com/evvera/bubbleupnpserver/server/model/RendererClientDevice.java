/*
 * Client-side model of a renderer: combines the device with its RendererDeviceOptions, a display
 * name, a Google Cast flag and an optionally attached OpenHome device. At construction it asks the
 * Bridge whether the device matches a Google Cast renderer, which decides the display name and may
 * replace the icon. It listens to its options and, when an OpenHome device is attached, applies
 * OpenHome setting changes to it before re-firing each event to its own listeners.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Bridge;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.upnp.googlecast.GoogleCastMediaRenderer;
import com.evvera.upnp.openhome.device.BubbleDevice;
import com.evvera.upnp.openhome.OpenHomeDevice;

import java.beans.PropertyChangeEvent;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;

public class RendererClientDevice extends ClientDevice {
    private static final Logger log = Logger.getLogger(RendererClientDevice.class.getName());

    private RendererDeviceOptions _options;
    private OpenHomeDevice _openHomeRenderer;
    private int _version;

    /**
     * Google Cast display name when a cast match exists, otherwise the UPnP friendly name; fixed
     * at construction.
     */
    final String _displayName;
    final boolean _isGoogleCastUPnPAVRenderer;

    /**
     * Returns null when Main has no Bridge yet; otherwise it returns the device discovery lookup
     * by id.
     */
    public static RendererClientDevice findRendererClientDevice(String id) {
        Bridge bridge = Main.getInstance().getBridge();
        if (bridge == null)
            return null;
        return bridge.getDeviceDiscovery().getRendererById(id);
    }

    public RendererClientDevice(Device device, ControlPoint controlPoint) {
        super(device);

        GoogleCastMediaRenderer googleCastMediaRenderer = null;

        // With no Bridge yet, the device is treated as matching no Google Cast renderer.
        Bridge bridge = Main.getInstance().getBridge();

        if (bridge != null)
            googleCastMediaRenderer = bridge.findGoogleCastRenderer(device);

        String displayName;
        if (null == googleCastMediaRenderer) {
            _isGoogleCastUPnPAVRenderer = false;
            displayName = getFriendlyName();
        } else {
            // The icon URL is built from the UPnP router and the LAN IP address option; a null
            // result keeps the icon set by ClientDevice.
            String iconURL = googleCastMediaRenderer.getIconUrl(Main.getInstance().getUpnpService().getRouter(), Main.getInstance().getOptions().getLANIPAddress());
            if (iconURL != null)
                _iconURL = iconURL;

            _isGoogleCastUPnPAVRenderer = true;
            displayName = googleCastMediaRenderer.getDisplayName();
        }

        _displayName = displayName;
        // Receives the resolved display name, which differs from the friendly name for a cast
        // match.
        _options = Main.getInstance().getOptions().getRendererDeviceOptions(device, controlPoint, displayName);

        // propagate back options changes

        _options.getPropertyChangeSupport().addPropertyChangeListener(this);
    }

    public RendererDeviceOptions getOptions() {
        return _options;
    }

    /**
     * Until this is called, OpenHome option changes are applied to no device and are only
     * re-fired.
     */
    public void setOpenHomeRenderer(OpenHomeDevice openHomeRenderer) {
        _openHomeRenderer = openHomeRenderer;
    }

    public OpenHomeDevice getOpenHomeRenderer() {
        return _openHomeRenderer;
    }

    public String getRendererDisplayName() {
        return _displayName;
    }

    public Boolean isGoogleCastUPnPAVRenderer() {
        return _isGoogleCastUPnPAVRenderer;
    }

    /**
     * Known OpenHome property names are applied to the attached OpenHome device; for example
     * OpenHomeRoom with "Kitchen" calls setRoom("Kitchen"). Other names such as OpenHomeEnable,
     * and every event when no OpenHome device is attached, are only re-fired. The FFmpeg
     * properties need the attached device to be a BubbleDevice, otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (_openHomeRenderer != null) {
            if (evt.getPropertyName().equals("OpenHomeRoom")) {
                _openHomeRenderer.setRoom((String) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeName")) {
                _openHomeRenderer.setName((String) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeEnableGapless")) {
                _openHomeRenderer.setGaplessEnabled((Boolean) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeDetectExternalStop")) {
                _openHomeRenderer.setDetectExternalStop((Boolean) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeQobuzAudioQuality")) {
                // Qobuz and Tidal quality values go to setAudioQuality keyed by the service's
                // domain string.
                _openHomeRenderer.setAudioQuality("qobuz.com", (String) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeTidalAudioQuality")) {
                _openHomeRenderer.setAudioQuality("tidalhifi.com", (String) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeFFmpegAudioDecoding")) {
                ((BubbleDevice) _openHomeRenderer).setFFmpegAudioDecoding((Integer) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeFFmpegTranscodeFormat")) {
                ((BubbleDevice) _openHomeRenderer).setFFmpegTranscodeFormat((Integer) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeFFmpegReplayGainMode")) {
                ((BubbleDevice) _openHomeRenderer).setFFmpegReplayGainMode((String) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeFFmpegAudioFilter")) {
                ((BubbleDevice) _openHomeRenderer).setFFmpegAudioFilter((String) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeFFmpegMaxSamplerate")) {
                ((BubbleDevice) _openHomeRenderer).setFFmpegMaxSamplerate((Integer) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeFFmpegDownmixMultichannelToStereo")) {
                ((BubbleDevice) _openHomeRenderer).setFFmpegDownmixMultichannelToStereo((Boolean) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeFFmpegConvert24BitTo16Bit")) {
                ((BubbleDevice) _openHomeRenderer).setFFmpegConvert24BitTo16Bit((Boolean) evt.getNewValue());
            }
        }

        // Runs after the OpenHome device is updated, so listeners of this object see the change
        // already applied.
        super.propertyChange(evt); // propagate change
    }

    /**
     * False whenever no OpenHome device is attached.
     */
    public boolean isGaplessSupported() {
        return _openHomeRenderer != null && _openHomeRenderer.isGaplessSupported();
    }
}
