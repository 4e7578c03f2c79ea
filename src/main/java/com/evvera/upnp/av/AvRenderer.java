/*
 * Wraps a discovered UPnP AV media renderer. It builds control objects for the device's
 * RenderingControl, AVTransport and ConnectionManager services, and rejects devices that lack
 * RenderingControl or match an excluded root type. The constructor works out volume scaling and
 * the supported mime-types from the service descriptions and the device's ProtocolInfo, with
 * per-model adjustments. Those mime-types and protocolInfoMap later feed createDidlOptions and the
 * fallback attempts in setAvTransportUri. Every URI goes out through sendAvTransportUri, which
 * lets an optional factory rewrite it first. fetchTime polls GetPositionInfo, and the item
 * selected in currentItemHolder supplies a fallback duration.
 */
package com.evvera.upnp.av;

import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.MimeTypes;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.TaskRunner;
import com.evvera.common.utils.TimeFormat;
import com.evvera.common.utils.TimeSource;
import com.evvera.upnp.av.service.AVTransportService;
import com.evvera.upnp.av.service.ConnectionManagerService;
import com.evvera.upnp.av.service.RenderingControlService;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnDSListener;
import com.evvera.upnp.linn.LinnPlayback;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.davaar.DavaarOAuthService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.playlist.Playlist;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.MimeTypeInfo;
import com.evvera.upnp.utils.didl.ProtocolInfoException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.support.avtransport.AVTransportErrorCode;

public class AvRenderer extends AbstractRenderer implements LinnPlayback {

	/**
	 * Always set once construction succeeds, unlike the two optional services below; volume and
	 * mute commands go through it.
	 */
	private final RenderingControlService renderingControl;
	private AVTransportService avTransport; // may be null
	private ConnectionManagerService connectionManager; // may be null
	private final SourceList sourceList;

	/**
	 * Its selected item gives fetchTime a fallback duration, getPlaybackInfo returns it, and
	 * activate/deactivate attach and detach transportListener on it.
	 */
	private Playlist currentItemHolder = new Playlist();

	/**
	 * Ratio of the device's volume maximum to 100, or 1 when that maximum is 100 or less;
	 * setVolume(int) multiplies by it and setVolume(long) divides by it.
	 */
	private double volumeMultiplier = 1;
	private boolean openHomeDisabled;

	private boolean seekable = true;
	private long lastSetUriTime;
	/**
	 * A value of -1 means no limit; the constructor sets it for some renderer families and
	 * whenever DSD is supported.
	 */
	private int maxSampleRate = MAX_SAMPLE_RATE;
	private boolean supports24Bit = true;
	private final boolean multichannel = true;
	private String protocolInfo;
	private String friendlyName;
	private boolean controlled;

	@Override
	public String getHost() {
		return host;
	}


	public static int DEFAULT_TIMEOUT = 5000;
	public static int defaultTimeout = DEFAULT_TIMEOUT;

	// root devices that are not driven as renderers
	public static final DeviceType ZONE_PLAYER_TYPE = new UDADeviceType("ZonePlayer", 1);
	public static final DeviceType HOME_AUTOMATION_GATEWAY_TYPE = new DeviceType("schemas-micasaverde-com", "HomeAutomationGateway", 1);
	public static final DeviceType AIOS_DEVICE_TYPE = new DeviceType("schemas-denon-com", "AiosDevice", 1);

	/**
	 * Maps each parsed MimeTypeInfo key to the whole trimmed protocolInfo entry it came from;
	 * setAvTransportUri hands it over for exact protocolInfo matching.
	 */
	private final Map<String, String> protocolInfoMap = new HashMap<>();

	/**
	 * Runs the local follow-up steps of setMute and setVolume(int) when no RenderingControl event
	 * will report the change.
	 */
	private final TaskRunner executor = TaskRunner.create();

	public AvRenderer(ControlPoint controlPoint, Device device) throws Exception {
		super(device);
		
		// Construction signals rejection by throwing, so the caller never gets a renderer for
		// these root device types or for devices without RenderingControl.
		if (device.getType().implementsVersion(ZONE_PLAYER_TYPE)) {
			throw new Exception("excluding Sonos ZonePlayer root device");
		}

		if (device.getType().implementsVersion(HOME_AUTOMATION_GATEWAY_TYPE)) {
			throw new Exception("excluding HomeAutomationGateway root device");
		}

		if (device.getType().implementsVersion(AIOS_DEVICE_TYPE)) {
			throw new Exception("excluding Denon AIOS root device");
		}

		Service service;
		
		service = device.findService(new ServiceType("schemas-upnp-org", "RenderingControl", 1));
		
		if (service == null) {
			logWarning("no RenderingControl service found");
			throw new Exception(withPrefix("not an UPnP AV Renderer"));
		}

		renderingControl = new RenderingControlService(controlPoint, service, this);
		services.add(renderingControl);

		StateVariable stateVariable;
		stateVariable = service.getStateVariable("Volume");

		if (stateVariable != null) {
			// The volume limits stay at their inherited defaults unless the service declares an
			// allowed range.
			StateVariableAllowedValueRange range = stateVariable.getTypeDetails().getAllowedValueRange();
			if (range != null) {
				// For one device model the reported maximum is replaced by 65535 and the minimum
				// is kept; the block below then turns this into a multiplier of 655.35 over a
				// 0..100 scale.
				if (isTeacWap5000()) {
					logWarning("enabling TEAC WAP-5000 workaround for volume max bug");
					range = new StateVariableAllowedValueRange(range.getMinimum(), 65535L);
				}
				// A negative maximum is forced to 100, and any maximum above 100 is folded into
				// volumeMultiplier so callers always see a ceiling of 100.
				maxVolume = (int) range.getMaximum();
				if (maxVolume < 0) {
					logWarning(String.format(Locale.ROOT, "bogus volume max (%s): forcing 100", maxVolume));
					maxVolume = 100;
				}
				// Example: a device maximum of 200 gives a multiplier of 2.0 and a visible maximum
				// of 100, so a user value of 50 is later sent to the device as 100.
				if (maxVolume > 100) {
					volumeMultiplier = maxVolume/100.0;
					maxVolume = 100;
					logWarning(String.format(Locale.ROOT, "volume multiplier: %s", volumeMultiplier));
				}

				minVolume = (int) range.getMinimum();
				// The minimum is checked against the already clamped maximum. With a device range
				// of 150..200, the maximum becomes 100, so 150 exceeds it and the minimum is
				// forced to 0.
				if (minVolume < 0 || minVolume > maxVolume) {
					logWarning(String.format(Locale.ROOT, "bogus volume min (%s): forcing 0", minVolume));
					minVolume = 0;
				}
			}
			else {
				logWarning("Volume state variable has no range, using default");
			}
			logInfo(String.format(Locale.ROOT, "volume range: %d..%d", minVolume, maxVolume));
		}
		else {
			logWarning("Volume state variable not found");
		}

		// AVTransport is optional here, but without it the renderer cannot be sent a URI, paused,
		// seeked or polled for position.
		service = device.findService(new ServiceType("schemas-upnp-org", "AVTransport", 1));
		
		if (service != null) {
			avTransport = new AVTransportService(controlPoint, service, this);
			services.add(avTransport);

			logInfo(String.format("supports SetNextAVTransportURI: %s", avTransport.getNextUriSupported()));
		}
		else {
			logInfo("no AVTransport service found");
		}
		
		service = device.findService(new ServiceType("schemas-upnp-org", "ConnectionManager", 1));
		
		if (service != null) {
			connectionManager = new ConnectionManagerService(controlPoint, service, this);
			services.add(connectionManager);
		}
		else {
			logInfo("no ConnectionManager service found");
		}

		// One model family is rejected when it exposes no AVTransport, because it could never be
		// sent anything to play.
		if (isXbox360() && avTransport == null) {
			String message = "discarding unusuable Xbox 360";
			logWarning(message);
			throw new Exception(withPrefix(message));
		}

		// Only one "Playlist" source is offered, and the renderer serves as its own source info;
		// activate announces this source to listeners.
		source = new Source("Playlist", "Playlist", "1", 0L);

		sourceList = new SourceList();
		sourceList.addSource(source);
		sourceInfo = this;

		// For these families no RenderingControl events are expected. setMute and setVolume(int)
		// then apply the new value locally through the executor.
		if (isWesternDigital() || isBoseFamily() || isPyle() || isWiimu() || isMiAiSoundBox()) {
			renderingControl.setEventingEnabled(false);
			logInfo("disabled RenderingControl eventing");
		}

		if (connectionManager != null) {
			try {
				ConnectionManagerService.ProtocolInfo protocolInfos = connectionManager.getProtocolInfo();

				// A null sink is replaced by the source value. If both are null, the parsing below
				// is skipped and supportedMimeTypes keeps whatever it held before.
				if (protocolInfos.sink == null) {
					logWarning("cannot get ProtocolInfo: null sink value, source value: " + (protocolInfos.source == null ? "null" : protocolInfos.source));
					// fall back to the source value
					protocolInfos.sink = protocolInfos.source;
				}

				if (protocolInfos.sink != null) {
					protocolInfo = protocolInfos.sink;
					logInfo("protocolInfo: " + protocolInfo);

					// Rewrites the misspelled video/x-matroxka entry so it parses as
					// video/x-matroska.
					protocolInfo = StringUtils.replace(protocolInfo, "video/x-matroxka", "video/x-matroska");

					// Extra mime-types are appended for particular renderer families; only the
					// first matching branch of this chain applies.
					if (isWesternDigital()) {
						protocolInfo += ",http-get:*:video/quicktime:*,http-get:*:audio/wav:*,http-get:*:audio/x-flac:*,http-get:*:audio/mp4:*,http-get:*:video/x-matroska:*";
					} else if (isCambridge() || isYamaha() || isBeoPlay() || isBowersWilkins() || isNad() || isPg483()) {
						protocolInfo += ",http-get:*:audio/x-flac:*,http-get:*:audio/wav:*";
					} else if (isXbmcOrKodi()) {
						protocolInfo += ",http-get:*:video/vnd.rn-realvideo:*,http-get:*:application/vnd.rn-realmedia-vbr:*";
						if (isKodi()) {
							protocolInfo += ",http-get:*:application/vnd.apple.mpegurl:*";
						}
					} else if (isXboxOne()) {
						protocolInfo += ",http-get:*:video/x-matroska:*";
					} else if (isPure() || isTmrDevice()) {
						protocolInfo += ",http-get:*:audio/wav:*";
					} else if (isDenon()) {
						protocolInfo += ",http-get:*:audio/mp4:*,http-get:*:audio/x-flac:*";
					} else if (isOnkyo()) {
						// Adds the separator only when the list doesn't already end with one, so
						// no empty entry appears between two commas.
						String delim = "";
						if (!protocolInfo.endsWith(","))
							delim = ",";
						protocolInfo += delim + "http-get:*:audio/x-flac:*";
					} else if (isPhilipsStreamium()) {
						protocolInfo += ",http-get:*:audio/x-scpls:*";
					}

					// These two playlist types are added only when absent, so a device that
					// already lists them gets no duplicate entries.
					if (isMpd()) {
						if (!protocolInfo.contains("x-mpegurl")) {
							protocolInfo += ",http-get:*:application/x-mpegurl:*";
						}
						if (!protocolInfo.contains("vnd.apple.mpegurl")) {
							protocolInfo += ",http-get:*:application/vnd.apple.mpegurl:*";
						}
					}

					if (isGmediarender()) {
						logWarning("discarding non working mime-type on this renderer: audio/L16, audio/*");
						// Both patterns include a trailing comma, so only matching entries
						// followed by another entry are removed; a matching last entry stays.
						protocolInfo = StringUtils.replace(protocolInfo, "http-get:*:audio/L16;rate=44100;channels=2:*,", "");
						protocolInfo = StringUtils.replace(protocolInfo, "http-get:*:audio/*:*,", "");
					}

					if (isHiby()) {
						protocolInfo += ",http-get:*:audio/x-dsf:*,http-get:*:audio/x-flac:*";
						logWarning("added missing DSD mime-types and FLAC");
					}

					if (isFoobar2000() || isJRiver() || isKodi() || isBubbleUpnp()) {
						// no sample rate limit for these renderers
						maxSampleRate = -1;
					}

					// Each comma-separated entry is trimmed and parsed. Example:
					// "http-get:*:audio/x-flac:*" yields audio/x-flac, which is added to
					// supportedMimeTypes and stored in protocolInfoMap under its key. Entries that
					// fail to parse are logged and skipped.
					String[] protocolInfoParts = StringUtils.split(protocolInfo, ',');
					for (String trimmedProtocolInfo: protocolInfoParts) {
						trimmedProtocolInfo = trimmedProtocolInfo.trim();
						try {
							MimeTypeInfo mimeTypeInfo = new MimeTypeInfo(trimmedProtocolInfo);
							String mimeType = mimeTypeInfo.getMimeType().toLowerCase(Locale.ROOT);
							// audio/l24 is dropped entirely: it is neither a supported type nor a
							// protocolInfoMap entry.
							if (mimeType.equals("audio/l24")) {
								logInfo("discarding problematic mime-type: " + mimeType);
							} else {
								if (mimeType.equals("audio/*") && !isCambridge()) {
									// expand the audio wildcard into all known audio mime-types
									supportedMimeTypes.addAll(AudioMimeTypes.getAllMimeTypes());
								} else if ("audio/l16".equals(mimeType) && isLogitech()) {
									// The continue also skips the protocolInfoMap put below, so
									// this entry is unavailable even for exact matching.
									logInfo("discarding not working mime-type: " + trimmedProtocolInfo);
									continue;
								} else {
									supportedMimeTypes.add(mimeType);
								}
								protocolInfoMap.put(mimeTypeInfo.getKey(), trimmedProtocolInfo);
							}
						} catch (ProtocolInfoException e) {
							logWarning("skipping invalid ProtocolInfo: " + trimmedProtocolInfo);
						}
					}

					// protocols refers to this collection as it stands now. Items added below show
					// up through it too, but the later reassignment of supportedMimeTypes does not
					// change what protocols points to.
					protocols = supportedMimeTypes;

					// Derived from video/mp4 only when audio/mp4 is missing, so a device
					// advertising video/mp4 is also offered audio/mp4 streams.
					if (supportedMimeTypes.contains("video/mp4") && !supportedMimeTypes.contains("audio/mp4")) {
						logInfo("adding missing audio/mp4 due to video/mp4 presence");
						supportedMimeTypes.add("audio/mp4");
					}

					// Any one of the six DSD spellings is enough to add all three x- variants, so
					// later checks need test only audio/x-dsd.
					if (supportedMimeTypes.contains("audio/dsd") ||
							supportedMimeTypes.contains("audio/x-dsd") ||
							supportedMimeTypes.contains("audio/dsf") ||
							supportedMimeTypes.contains("audio/x-dsf") ||
							supportedMimeTypes.contains("audio/dff") ||
							supportedMimeTypes.contains("audio/x-dff")) {

						logInfo("adding all DSD mime-types");
						supportedMimeTypes.add("audio/x-dsd");
						supportedMimeTypes.add("audio/x-dsf");
						supportedMimeTypes.add("audio/x-dff");
					}

					// After alias expansion, audio/x-dsd marks a DSD-capable renderer, which lifts
					// the sample-rate limit and enables 24-bit.
					supportedMimeTypes = MimeTypes.expandAliases(supportedMimeTypes);
					if (supportedMimeTypes.contains("audio/x-dsd")) {
						maxSampleRate = -1;
						supports24Bit = true;
					}

					logInfo(String.format(Locale.ROOT, "max samplerate: %s, supports 24-bit: %s, supports multichannel: %s", maxSampleRate, supports24Bit, multichannel));
				}
				logInfo("supported mime-types: " + supportedMimeTypes);
			}
			catch(Exception e) {
				logWarning("cannot get ProtocolInfo: " + e);
			}
		}

		logInfo(String.format("hasSetNextPlayItem: %s, supportsSetNextPlayItem: %s", hasSetNextPlayItem(), supportsSetNextPlayItem()));
	}

	@Override
	public int getMaxSampleRate() {
		return maxSampleRate;
	}

	@Override
	public boolean supportsGapless() {
		return isXboxOne() || isChord();
	}

	public boolean isChord() {
		return "CITECH".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	private boolean isMiAiSoundBox() {
		return "The Mi AI SoundBox".equals(device.getDetails().getModelDetails().getModelDescription());
	}

	@Override
	public boolean supportsSeek() {
		return seekable;
	}

	@Override
	public boolean supportsPause() {
		return true;
	}


	public AVTransportService getAvTransport() {
		return avTransport;
	}


	public void setOpenHomeDisabled(boolean openHomeDisabled) {
		this.openHomeDisabled = openHomeDisabled;
	}


	/**
	 * Adjusts the requested flag for local devices and one family before applying it. A change
	 * takes effect at once: while active, monitoring stops, the flag changes, then monitoring
	 * restarts.
	 */
	public void setAvTransportEventing(boolean enabled) {
		if (avTransport == null)
			return;

		if (device instanceof LocalDevice) {
			if (openHomeDisabled) {
				logInfo("force disable AVTransport eventing (OpenHome local renderer)");
				enabled = false;
			}
			else {
				logInfo("force enable AVTransport eventing (local renderer)");
				enabled = true;
			}
		}

		if (isWesternDigital()) {
			enabled = false;
			logInfo("force disable AVTransport eventing (WDTV Live)");
		}

		// Nothing is restarted when the effective flag already matches, so repeated calls with the
		// same value are cheap.
		if (avTransport.isEventingEnabled() != enabled) {
			if (active)
				avTransport.stopMonitoring();
			avTransport.setEventingEnabled(enabled);
			if (active)
				avTransport.startMonitoring();

		}
		logInfo(String.format("AVTransport eventing enabled: %s", enabled));
	}

	public LinnPlayback asLinnDS() {
		return this;
	}

	public boolean hasAvTransport() {
		return this.avTransport != null;
	}

	/**
	 * The command is sent first. Without eventing, the local mute state is updated only after the
	 * renderer has accepted it, since a failure throws before this point.
	 */
	public void setMute(boolean value) throws ActionException {
		logInfo(String.format("setMute: %s", value));
		renderingControl.setMute(value);
		if (!renderingControl.isEventingEnabled())
			executor.run(()-> applyMute(value));
	}

	@Override
	public void setVolume(long value) {
		// Converts a device-scale volume back to the 0..100 scale before the base class stores it.
		// With multiplier 2.0, 66 becomes round(33.0) = 33.
		super.setVolume(Math.round(value / volumeMultiplier));
	}

	/**
	 * Scales up with floor: with multiplier 2.0, 33 is sent as 66. Without eventing, 66 is fed to
	 * setVolume(long), which divides it back to 33.
	 */
	public void setVolume(int value) throws ActionException {
		int scaledValue = (int) Math.floor(value * volumeMultiplier);
		logInfo(String.format(Locale.ROOT, "setVolume: %d", scaledValue));
		renderingControl.setVolume(scaledValue);
		if (!renderingControl.isEventingEnabled())
			executor.run(()-> setVolume((long) scaledValue));
	}

	@Override
	protected boolean supportsVolume() {
		return true;
	}

	@Override
	protected AbstractRenderer.Time fetchTime() throws ActionException {
		// Returns null when the position cannot be trusted: RelTime reported as NOT_IMPLEMENTED,
		// missing, or parsed to -1. The caller must handle null as "no reading".
		AVTransportService.PositionInfo info = avTransport.getPositionInfo(6000);
		
		if ("NOT_IMPLEMENTED".equals(info.relTime)) {
			logWarning("GetPositionInfo: RelTime not implemented");
			return null;
		}

		Time time = new Time();

		if (info.relTime == null)
			time.seconds = -1L;
		else
			time.seconds = TimeFormat.parse(info.relTime);

		if (time.seconds == -1) {
			logWarning("GetPositionInfo: cannot parse RelTime: " + info.relTime);
			return null;
		}

		Long itemDuration = null;
		DIDLItem currentItem = currentItemHolder.getSelectedItem();
		if (currentItem != null && currentItem != DIDLItem.NullItem)
			itemDuration = currentItem.getDuration();

		// For one model family, a known non-zero item duration wins over the duration the device
		// reports.
		if (isXbox360() && (itemDuration != null) && (itemDuration != 0)) {
			time.duration = itemDuration;
		} else {
			if (info.trackDuration == null) {
				time.duration = 0L;
			} else {
				time.duration = TimeFormat.parse(info.trackDuration);
				// Durations are in seconds: anything above 86400 (24 hours) is treated as unknown,
				// like a missing TrackDuration.
				if (time.duration > 86400) { // ignore track durations longer than 24h
					time.duration = 0L;
				}
			}

			// An unknown or zero device duration falls back to the selected item's duration; with
			// no item duration the whole reading is discarded.
			if (time.duration == -1 || time.duration == 0) {
				if (itemDuration == null) {
					return null;
				}
				time.duration = currentItem.getDuration();
			}
		}

		return time;
	}


	@Override
	public void onDavaarStatus(LinnDS linnDS, String status, DavaarCredentialsService.Status davaarStatus) {
	}

	@Override
	public void onServiceStatus(LinnDS linnDS, DavaarOAuthService.ServiceStatusResult service) {
	}

	@Override
	public void onItemChanged(DIDLItem item) {
	}

	@Override
	public void onSourceChanged(Source linnSource, LinnPlayback currentDS) {
	}

	@Override
	public void setTransportFlag(boolean transportFlag) {
	}

	@Override
	public Playlist getPlaybackInfo() {
		return currentItemHolder;
	}

	public void pause() throws ActionException {
		if (avTransport == null)
			return;

		avTransport.pause();
	}

	AbstractRenderer.Factory listener;

	public void setFactory(AbstractRenderer.Factory listener) {
		this.listener = listener;
	}

	public static boolean enableLicensing = false;


	/**
	 * Records the send time, then lets the factory listener replace the URI and metadata before
	 * the action goes out. The next flag selects SetNextAVTransportURI over SetAVTransportURI.
	 */
	private void sendAvTransportUri(String possiblyEncodedUri, String didlLite, boolean next) throws ActionException {
		lastSetUriTime = TimeSource.INSTANCE.realtimeMillis();

		logInfo(String.format("%s(%s, %s)", next ? "SetNextAVTransportURI" : "SetAVTransportURI", possiblyEncodedUri, didlLite));

		if (listener != null) {
			XmlPayload xmlPayload = listener.rewriteUrlMetadata(possiblyEncodedUri, didlLite);
			if (xmlPayload != null) {
				possiblyEncodedUri = xmlPayload.name;
				didlLite = xmlPayload.xml;
				logInfo(String.format("(rewrite) %s(%s, %s)", next ? "SetNextAVTransportURI" : "SetAVTransportURI", possiblyEncodedUri, didlLite));
			}
		}

		// For remote devices of one family whose model number is a version above 3.4.6,
		// ".licensed" is appended after any rewrite, so the suffix always ends the sent URI.
		if (enableLicensing && device instanceof RemoteDevice && isBubbleUpnp()) {
			String localVersion = device.getDetails().getModelDetails().getModelNumber();
			if (localVersion != null && NetFileUtils.isVersionGreater(localVersion, "3.4.6"))
				possiblyEncodedUri += ".licensed";
		}

		if (next)
			avTransport.setNextAVTransportURI(possiblyEncodedUri, didlLite);
		else
			avTransport.setAVTransportURI(possiblyEncodedUri, didlLite);
	}

	/**
	 * Sends a URI with DIDL-Lite metadata built from item, or with empty metadata when item is
	 * null or cannot be converted. A caller-supplied options object is modified in place. On
	 * failure it tries several fallbacks in turn, stopping at the first that succeeds.
	 */
	public void setAvTransportUri(DIDLItem item, String possiblyEncodedUri, DIDLLite.RendererOptions didlOptions, boolean next) throws ActionException {

		String didlLite = "";

		if (didlOptions == null) {
			didlOptions = createDidlOptions();
		}

		boolean enableNSdl = isXbmcOrKodi();
		didlOptions.enableNsDl = enableNSdl;
		didlOptions.darwinWorkaround = false;
		didlOptions.bubbleUpnpRenderer = isBubbleUpnp() || openHomeDisabled;
		didlOptions.melco = isMelco();

		if (item != null) {
			try {
				didlLite = item.toDIDLAVTransportURI(possiblyEncodedUri, didlOptions);
			} catch (Exception e) {
				logWarning("doSetAVTransportURI: could not parse metadata: " + e);
			}
		}

		try {
			sendAvTransportUri(possiblyEncodedUri, didlLite, next);
		}
		catch (ActionException e) {
			// A locked transport is not retried; it becomes ACTION_FAILED with a hint that depends
			// on the device family.
			if (e.getErrorCode() == ErrorCode.TRANSPORT_LOCKED.getCode()) {
				logWarning(String.format("doSetAVTransportURI: SetAVTransportURI failed (%s)", e));
				String message;
				if (isOnkyo())
					message = "on your Onkyo front panel, enter in the DLNA menu of the NET mode";
				else if (isSamsung())
					message = "In your TV settings, clear the authorized device list for remote control";
				else
					message = "the renderer does not accept remote control. Maybe it must be in set to a specific mode in its settings, or rebooted";

				throw new ActionException(ErrorCode.ACTION_FAILED, String.format("%s: %s", ErrorCode.TRANSPORT_LOCKED.getDescription(), message));

			}

			// Tracks whether any fallback succeeded. The error codes checked below first trigger a
			// retry without the fourth protocolInfo field; other errors go straight to exact
			// matching.
			boolean success = false;

			// retry without the 4th protocolInfo field
			if (e.getErrorCode() == ErrorCode.INVALID_ARGS.getCode() ||
					e.getErrorCode() == AVTransportErrorCode.PLAYBACK_FORMAT_NOT_SUPPORTED.getCode() ||
					e.getErrorCode() == ErrorCode.ILLEGAL_MIME_TYPE.getCode()) {

				// Reuses the options from the first attempt with two flags changed, and
				// regenerates the metadata before sending.
				didlOptions.enableNsDl = true;
				didlOptions.withoutFourthField = true;
				try {
					if (item != null) {
						didlLite = item.toDIDLAVTransportURI(possiblyEncodedUri, didlOptions);
					}
					logWarning(String.format("doSetAVTransportURI: failed (%s), retrying without 4th protocolInfo field", e));
					sendAvTransportUri(possiblyEncodedUri, didlLite, next);
					success = true;
				} catch (Exception e2) {
					logWarning(String.format("doSetAVTransportURI: without 4th protocolInfo field failed (%s)", e2));
				}
			}

			// try again with exact match of renderer protocols
			if (!success) {
				try {
					// Fresh options are used, so the flags set for the previous attempt don't
					// carry over. Resources are then matched against the device's own protocolInfo
					// entries collected in the constructor.
					didlOptions = createDidlOptions();
					didlOptions.exactProtocolInfoMatching = true;
					didlOptions.rendererProtocolInfos = protocolInfoMap;
					if (item != null)
						didlLite = item.toDIDLAVTransportURI(possiblyEncodedUri, didlOptions);
					logWarning(String.format("doSetAVTransportURI: failed (%s), retrying using exact renderer protocolInfo matching", e));
					sendAvTransportUri(possiblyEncodedUri, didlLite, next);
					success = true;
				} catch (Exception e2) {
					logWarning(String.format("doSetAVTransportURI: using exact renderer protocolInfo matching failed (%s), retrying without metadata", e2));
				}
			}

			// try again without meta data
			if (!success) {
				try {
					// The last attempt sends no metadata at all. If it fails, the first error is
					// rethrown, except that ACTION_FAILED from one family becomes a settings hint.
					didlLite = "";
					sendAvTransportUri(possiblyEncodedUri, didlLite, next);
				}
				catch(ActionException e2) {
					if (e2.getErrorCode() == ErrorCode.ACTION_FAILED.getCode()) {
						if (isYamaha()) {
							throw new ActionException(ErrorCode.ACTION_FAILED, "Set the input source of your Yamaha to SERVER");
						}
					}
					throw e;
				}
			}
		}
	}

	/**
	 * Does nothing when next-URI support is missing or excluded for this device. A null item
	 * clears the queued next URI with null arguments instead of building metadata.
	 */
	public void setNextPlayItem(DIDLItem item, String possiblyEncodedUri) throws ActionException {
		if (!supportsSetNextPlayItem())
			return;


		if (item == null) {
			logInfo("setNextPlayItem enter: null");
			avTransport.setNextAVTransportURI(null, null);
			return;
		}

		setAvTransportUri(item, possiblyEncodedUri, null, true);
	}

	public boolean hasSetNextPlayItem() {
		return avTransport != null && avTransport.getNextUriSupported();
	}

	@Override
	public boolean supportsSetNextPlayItem() {
		// Requires AVTransport to advertise SetNextAVTransportURI, which also guarantees
		// avTransport is non-null in setNextPlayItem. Listed device families are excluded even if
		// they advertise it.
		return hasSetNextPlayItem() && !isXbmcOrKodi() &&
				!isXbox360() && !isXboxOne() && !isRoku() &&
		        !isMediaMagic() && !isSamsung() && !isPioneer() &&
				!isOnkyo() && !isWindowsMediaPlayer() && !isLibratone() && !isMission() && !isBoseFamily() && !isTeac();
	}

	public void seek(long position) throws ActionException {
		if (avTransport == null)
			return;
		avTransport.seek(position);
	}

	/**
	 * Maps UPnP TransportState strings to internal states. PAUSED and NO_MEDIA_PRESENT both map to
	 * Stopped.
	 */
	static Map<String, TransportState> stateMap = new HashMap<String, TransportState>();
	static {
		stateMap.put("STOPPED", TransportState.Stopped);
		stateMap.put("PLAYING", TransportState.Playing);
		stateMap.put("PAUSED_PLAYBACK", TransportState.Paused);
		stateMap.put("PAUSED", TransportState.Stopped);
		stateMap.put("TRANSITIONING", TransportState.Transitioning);
		stateMap.put("NO_MEDIA_PRESENT", TransportState.Stopped);
		stateMap.put("RECORDING", TransportState.Recording);
		stateMap.put("PAUSED_RECORDING", TransportState.PausedRecording);
	}

	/**
	 * Returns null for any string not in the map, including lowercase variants, so callers must
	 * handle an unknown state.
	 */
	public static TransportState toTransportState(String upnpTransportState) {

		return stateMap.get(upnpTransportState);
	}

	@Override
	public boolean deactivate() {
		if (!super.deactivate())
			return false;

		// Runs only when the base class agreed to deactivate, undoing the listener registration
		// that activate makes.
		asLinnDS().getPlaybackInfo().removeListener(transportListener);
		return true;
	}

	@Override
	public boolean activate(boolean fromQueue) {
		if (!super.activate(fromQueue))
			return false;
		// Clears any gapless flag left from an earlier session before listeners are told the
		// playlist source is current.
		gaplessTransportStateChange = false;
		asLinnDS().getPlaybackInfo().addListener(transportListener);
		for (LinnDSListener listener: listeners) {
			listener.onSourceChanged(sourceList.getPlaylistSource(), this);
		}

		return true;
	}

	boolean gaplessTransportStateChange = false;

	public void setGaplessStopped(boolean gaplessTransportStateChange)
	{
		logInfo("setGaplessTransportStateChange: " + gaplessTransportStateChange);
		this.gaplessTransportStateChange = gaplessTransportStateChange;
	}

	@Override
	public boolean isGaplessTransportStateChange() {
		// Read-and-clear: a flag set through setGaplessStopped is reported true to exactly one
		// caller, and later calls return false until it is set again.
		boolean triggered = gaplessTransportStateChange;
		gaplessTransportStateChange = false;
		logInfo("isGaplessTransportStateChange: " + triggered);
	   	return triggered;
	}

	/**
	 * Builds default DIDL options from the constructor's results. setAvTransportUri uses them when
	 * no options are given and again for its exact-matching retry.
	 */
	public DIDLLite.RendererOptions createDidlOptions() {
		DIDLLite.RendererOptions opt = new DIDLLite.RendererOptions();
		opt.samsung = isSamsung();
		opt.xbox360 = isXbox360();
		opt.includeResources = true;
		// Shares the mime-type set collected in the constructor; it stays null if that set was
		// never assigned there.
		opt.rendererMimeTypes = protocols;
		opt.legacyMode = false;
		opt.seekable = seekable;

		// For one manufacturer, mime-type aliases are turned off and its own workaround is
		// enabled.
		if (isPioneerCorp()) {
			opt.mimeTypeAliases = false;
			opt.pioneerWorkaround = true;
		}

		return opt;
	}

	public AVTransportService.PositionInfo getPositionInfo() {
		if (avTransport == null)
			return null;

		return avTransport.getCachedPositionInfo();
	}

	public void setHost(String host) {
		this.host = host;
		logInfo(String.format("ip address: %s", host));
	}

	private long defaultVolume = 30;

	public long getDefaultVolume() {
		return defaultVolume;
	}

	public boolean supports24Bit() {
		return supports24Bit;
	}

	public boolean supportsMultichannel() {
		return multichannel;
	}

	/**
	 * Decoding to PCM is of use only for a renderer that plays PCM.
	 */
	public boolean isAudioDecodingEnabled() {
		return supportsPcm();
	}

	/**
	 * Without AVTransport the renderer cannot be sent a URI or be started.
	 */
	public boolean isControllable() {
		return avTransport != null;
	}

	public void setControlled(boolean controlled) {
		this.controlled = controlled;
	}

	/**
	 * Replaces the device's friendly name in logs and listings; null restores it.
	 */
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	@Override
	public String getFriendlyName() {
		return friendlyName != null ? friendlyName : super.getFriendlyName();
	}

	/**
	 * Bose renderers may keep reporting PLAYING at the end of a track.
	 */
	public boolean hasTrackAdvanceBug() {
		return isBoseFamily();
	}

	@Override
	protected boolean isTimeTaskEnabled() {
		return avTransport != null;
	}
}
