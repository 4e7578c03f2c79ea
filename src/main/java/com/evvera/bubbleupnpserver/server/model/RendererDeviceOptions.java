/*
 * Per-renderer settings persisted with Simple XML as a "renderer" element: OpenHome options,
 * FFmpeg audio processing choices, service audio quality, Google Cast UPnP AV enablement and
 * per-realm stored credentials. Most setters fire an event named after the setting before storing
 * the new value; RendererClientDevice listens for these and applies them to the attached OpenHome
 * device. Credential changes save the whole options store at once through Main, while the other
 * setters leave saving to the caller, for instance through persist().
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.crypto.PasswordCodec;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.openhome.OpenHomeDevice;

import java.util.HashMap;
import java.util.Map;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "renderer")
public class RendererDeviceOptions extends DeviceOptions implements OpenHomeDevice.CredentialsStore {

    /**
     * One stored credential: the username is kept encoded by PasswordCodec and decoded again in
     * toCredentials, while the password bytes are stored and returned as given.
     */
    @Root(name = "credential")
    public static class StoredCredentials {

        @Element(required = true)
        private byte[] username;

        @Element(required = false)
        private byte[] password;

        /**
         * Private no-argument constructor leaves both arrays null until they are filled from XML.
         */
        @Element(required = true)
        private StoredCredentials() {
        }

        public StoredCredentials(String username, byte[] password) {
            this.username = PasswordCodec.encode(username);
            this.password = password;
        }

        public OpenHomeDevice.Credentials toCredentials() {
            return new OpenHomeDevice.Credentials(PasswordCodec.decode(username), password);
        }
    }

    /**
     * Keyed by realm string, with each key written as an id attribute; an absent element leaves
     * the map empty.
     */
    @ElementMap(key = "id", attribute = true, inline = false, required = false)
    private Map<String, StoredCredentials> credentials = new HashMap<String, StoredCredentials>();

    @Element(required = false)
    private boolean openHomeEnable = false;

    @Element(required = false)
    private String openHomeRoom;

    @Element(required = false)
    private String openHomeName;

    @Element(required = false)
    private boolean openHomeUseEventing = false;

    /**
     * The default comes from AbstractRenderer.DEFAULT_POLL_INTERVAL_MS; no setter exists here, so
     * only the XML can change it.
     */
    @Element(required = false)
    private int openHomeTimeTaskPollingIntervalMs = AbstractRenderer.DEFAULT_POLL_INTERVAL_MS;

    @Element(required = false)
    private boolean openHomeEnableGapless = false;

    @Element(required = false)
    private boolean openHomeDetectExternalStop = false;

    @Element(required = false)
    private boolean openHomeShuffle = false;

    @Element(required = false)
    private boolean openHomeRepeat = false;

    /**
     * Defaults to 0 when absent from the XML.
     */
    @Element(required = false)
    private long openHomeTrackId;

    /**
     * Defaults to "6", the same value commit() substitutes for "LOSSLESS".
     */
    @Element(required = false)
    private String openHomeQobuzAudioQuality = "6";

    @Element(required = false)
    private String openHomeTidalAudioQuality = "LOSSLESS";

    /**
     * Exposed as get/setEnableGoogleCastUPnPAV but written to XML under this field's name.
     */
    @Element(required = false)
    private boolean enableGoogleCastDLNA = false;

    @Element(required = false)
    private int openHomeFFmpegAudioDecoding = 1;

    @Element(required = false)
    private int openHomeFFmpegTranscodeFormat = 0;

    @Element(required = false)
    private String openHomeFFmpegReplayGainMode = "drop";

    @Element(required = false)
    private int openHomeFFmpegMaxSamplerate = AbstractRenderer.DEFAULT_MAX_SAMPLERATE;

    @Element(required = false)
    private boolean openHomeFFmpegDownmixMultichannelToStereo = false;

    @Element(required = false)
    private boolean openHomeFFmpegConvert24BitTo16Bit = false;

    @Element(required = false)
    private String openHomeFFmpegAudioFilter;

    /**
     * Carries no XML annotation, so it is not written out; instances made with the no-argument
     * constructor keep it null.
     */
    final String _displayName;

    public static RendererDeviceOptions findRendererDeviceOptions(String id) {
        return Main.getInstance().getOptions().getRendererDeviceOptions(id);
    }

    /**
     * Leaves the device and display name null. Until setDevice is called, setOpenHomeRoom with an
     * empty value throws NullPointerException; setOpenHomeName with an empty value stores null.
     */
    public RendererDeviceOptions() {
        _displayName = null;
    }

    /**
     * Name and room both start as displayName, but these events fire before any listener can have
     * registered on the new support. With displayName "" the name stays "" because its fallback is
     * that same value, while the room becomes the device's friendly name.
     */
    public RendererDeviceOptions(Device device, String displayName) {
        super(device);
        _displayName = displayName;
        setOpenHomeName(displayName);
        setOpenHomeRoom(displayName);
    }

    /**
     * Simple XML calls this after deserialization, rewriting a Qobuz quality of "LOSSLESS" to "6";
     * other values pass through.
     */
    @Commit
    public void commit() {
        if ("LOSSLESS".equals(openHomeQobuzAudioQuality))
            openHomeQobuzAudioQuality = "6";
    }

    public boolean getOpenHomeEnable() {
        return openHomeEnable;
    }

    @CalculatedField
    public boolean getOpenHomeUseEventing() {
        return openHomeUseEventing;
    }

    @CalculatedField
    public int getOpenHomeTimeTaskPollingIntervalMs() {
        return openHomeTimeTaskPollingIntervalMs;
    }

    public boolean getOpenHomeEnableGapless() {
        return openHomeEnableGapless;
    }

    public boolean getOpenHomeDetectExternalStop() {
        return openHomeDetectExternalStop;
    }

    @CalculatedField
    public boolean getOpenHomeShuffle() {
        return openHomeShuffle;
    }


    @CalculatedField
    public boolean getOpenHomeRepeat() {
        return openHomeRepeat;
    }

    /**
     * OpenHomeEnable is fired, but RendererClientDevice does not apply it to the OpenHome device;
     * it is only re-fired.
     */
    public void setOpenHomeEnable(boolean b) {
        firePropertyChange("OpenHomeEnable", b);
        openHomeEnable = b;
    }

    public String getOpenHomeRoom() {
        return openHomeRoom;
    }

    /**
     * Null or empty falls back to the device's friendly name, so _device must be set first.
     */
    public void setOpenHomeRoom(String s) {
        if (s == null || s.length() == 0)
            s = _device.getDetails().getFriendlyName();

        firePropertyChange("OpenHomeRoom", s);
        openHomeRoom = s;
    }

    public String getOpenHomeName() {
        return openHomeName;
    }

    /**
     * Null or empty falls back to the display name given at construction, which is null for
     * deserialized instances.
     */
    public void setOpenHomeName(String s) {
        if (s == null || s.length() == 0)
            s = _displayName;

        firePropertyChange("OpenHomeName", s);
        openHomeName = s;
    }

    public long getOpenHomeTrackId() {
        return openHomeTrackId;
    }

    /**
     * Stored silently: no event and no save.
     */
    public void setOpenHomeTrackId(long id) {
        openHomeTrackId = id;
    }

    public void setOpenHomeEnableGapless(boolean b) {
        firePropertyChange("OpenHomeEnableGapless", b);
        openHomeEnableGapless = b;
    }

    public void setOpenHomeDetectExternalStop(boolean b) {
        firePropertyChange("OpenHomeDetectExternalStop", b);
        openHomeDetectExternalStop = b;
    }

    public String getOpenHomeQobuzAudioQuality() {
        return openHomeQobuzAudioQuality;
    }

    public void setOpenHomeQobuzAudioQuality(String p) {
        firePropertyChange("OpenHomeQobuzAudioQuality", p);
        openHomeQobuzAudioQuality = p;
    }

    public String getOpenHomeTidalAudioQuality() {
        return openHomeTidalAudioQuality;
    }

    public void setOpenHomeTidalAudioQuality(String p) {
        firePropertyChange("OpenHomeTidalAudioQuality", p);
        openHomeTidalAudioQuality = p;
    }

    public int getOpenHomeFFmpegAudioDecoding() {
        return openHomeFFmpegAudioDecoding;
    }

    public void setOpenHomeFFmpegAudioDecoding(int p) {
        firePropertyChange("OpenHomeFFmpegAudioDecoding", p);
        openHomeFFmpegAudioDecoding = p;
    }

    public int getOpenHomeFFmpegTranscodeFormat() {
        return openHomeFFmpegTranscodeFormat;
    }

    public void setOpenHomeFFmpegTranscodeFormat(int p) {
        firePropertyChange("OpenHomeFFmpegTranscodeFormat", p);
        openHomeFFmpegTranscodeFormat = p;
    }

    public String getOpenHomeFFmpegAudioFilter() {
        return openHomeFFmpegAudioFilter;
    }

    public void setOpenHomeFFmpegAudioFilter(String p) {
        firePropertyChange("OpenHomeFFmpegAudioFilter", p);
        openHomeFFmpegAudioFilter = p;
    }

    public String getOpenHomeFFmpegReplayGainMode() {
        return openHomeFFmpegReplayGainMode;
    }

    public void setOpenHomeFFmpegReplayGainMode(String p) {
        firePropertyChange("OpenHomeFFmpegReplayGainMode", p);
        openHomeFFmpegReplayGainMode = p;
    }

    public int getOpenHomeFFmpegMaxSamplerate() {
        return openHomeFFmpegMaxSamplerate;
    }

    public void setOpenHomeFFmpegMaxSamplerate(int p) {
        firePropertyChange("OpenHomeFFmpegMaxSamplerate", p);
        openHomeFFmpegMaxSamplerate = p;
    }

    public boolean getOpenHomeFFmpegDownmixMultichannelToStereo() {
        return openHomeFFmpegDownmixMultichannelToStereo;
    }

    public void setOpenHomeFFmpegDownmixMultichannelToStereo(boolean p) {
        firePropertyChange("OpenHomeFFmpegDownmixMultichannelToStereo", p);
        openHomeFFmpegDownmixMultichannelToStereo = p;
    }

    public boolean getOpenHomeFFmpegConvert24BitTo16Bit() {
        return openHomeFFmpegConvert24BitTo16Bit;
    }

    public void setOpenHomeFFmpegConvert24BitTo16Bit(boolean p) {
        firePropertyChange("OpenHomeFFmpegConvert24BitTo16Bit", p);
        openHomeFFmpegConvert24BitTo16Bit = p;
    }

    @Override
    public OpenHomeDevice.Credentials loadCredentials(String realm) {
        StoredCredentials storedCredentials = credentials.get(realm);
        if (storedCredentials == null)
            return null;
        return storedCredentials.toCredentials();
    }

    @Override
    public void saveCredentials(String realm, String username, byte[] password) {
        credentials.put(realm, new StoredCredentials(username, password));
        Main.getInstance().getOptions().save();
    }

    @Override
    public void clearCredentials(String realm) {
        if (credentials.remove(realm) != null)
            Main.getInstance().getOptions().save();
    }

    public boolean getEnableGoogleCastUPnPAV() {
        return enableGoogleCastDLNA;
    }

    /**
     * Stores the flag and passes it to the Google Cast manager without firing an event; _device
     * must be a LocalDevice or the cast throws ClassCastException.
     */
    public void setEnableGoogleCastUPnPAV(boolean enabled) {
        enableGoogleCastDLNA = enabled;
        Main.getInstance().getUpnpService().getGoogleCastManager().setUPnPAVEnabled((LocalDevice) _device, enabled);
    }

    /**
     * Repeat and shuffle change without firing events.
     */
    public void setOpenHomeRepeat(boolean b) {
        openHomeRepeat = b;
    }

    public void setOpenHomeShuffle(boolean b) {
        openHomeShuffle = b;
    }
}
