/*
 * Wraps one jUPnP media-renderer device, caches the last value reported through each
 * LinnDSListener callback, and forwards every callback to the registered listeners. A listener
 * that joins later gets the cached values replayed through syncListener, and deactivate resets the
 * cache so nothing stale is replayed. Playback position is polled: TransportListener follows
 * transport-state changes and runs a TimeTask that calls the subclass's fetchTime every
 * pollInterval milliseconds. That task runs only while the state is playing, transitioning or
 * paused and some listener has bit 1 of its event mask set. The remaining methods are predicates
 * that recognise a device from the strings in its description.
 */
package com.evvera.upnp.common;

import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.RepeatingTask;
import com.evvera.common.utils.TaskRunner;
import com.evvera.upnp.linn.LinnDSListener;
import com.evvera.upnp.linn.LinnPlayback;
import com.evvera.upnp.linn.LinnPlayback.TransportState;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.playlist.Playlist;
import com.evvera.upnp.utils.action.SyncActionCallback;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.support.model.TransportAction;

/**
 * This class serves as base class for UPnP renderers 
 */
public abstract class AbstractRenderer implements LinnDSListener {
	protected static final Logger logger = Logger.getLogger(AbstractRenderer.class.getName());
	
	/**
	 * Subclasses are bound to one device and supply rewriteUrlMetadata, which turns a URL and its
	 * metadata string into an XmlPayload.
	 */
	public abstract static class Factory {
		protected final Device device;

		public Factory(Device device) {
			this.device = device;
		}

		public abstract XmlPayload rewriteUrlMetadata(String url, String metadata);
	}
		
	protected final Device device;
	/**
	 * Started and stopped together by activate and deactivate; this class only iterates the list
	 * and never adds to it.
	 */
	protected List<BaseService> services = new ArrayList<BaseService>();
	/**
	 * Receives every forwarded callback in registration order; addListener keeps an instance from
	 * being added twice.
	 */
	protected ArrayList<LinnDSListener> listeners = new ArrayList<LinnDSListener>();
	/**
	 * Guards activate and deactivate so that each one does its work only when starting from the
	 * opposite state.
	 */
	protected boolean active = false;
	
	/**
	 * Tested by supportsVideo, supportsPcm and supportsL24 with case-sensitive string comparisons,
	 * so "audio/L16" would not count as PCM.
	 */
	protected List<String> supportedMimeTypes = new ArrayList<String>();
	protected List<String> protocols = new ArrayList<String>();

	protected String uri = "";
	
	public String getUdn() {
		return device.getIdentity().getUdn().getIdentifierString();
	}

	public String getFriendlyName() {
		return device.getDetails().getFriendlyName();
	}

	public int getMaxVolume() {
		return maxVolume;
	}
	
	public List<String> getMimeTypes() {
		return supportedMimeTypes;
	}
	
	public String getUri() {
		return uri;
	}
	
	public abstract Playlist getPlaybackInfo();
	protected abstract Time fetchTime() throws ActionException;
	
	/**
	 * Cached renderer state: null or -1 means no value has been reported yet, and syncListener
	 * skips those values when replaying.
	 */
	protected TransportAction allowedActions[];
	protected Boolean mute;
	protected DIDLItem currentItem;
	protected InfoService.Details details;
	
	protected Boolean shuffle, repeat;
	protected Boolean loudness;

	protected long position = -1, duration = -1;	
	protected long volume = -1;

	/**
	 * Emptied by deactivate together with the other cached state.
	 */
	protected List<Object> playbackCache = new ArrayList<Object>();
	protected List<Object> queueCache = new ArrayList<Object>();
	protected List<Object> metadataCache = new ArrayList<Object>();
	
	/**
	 * -1 means unknown; bitDepth and channelCount are replayed by syncListener when they are not
	 * -1.
	 */
	protected int bitDepth = -1;
	protected int channelCount = -1;
	protected int bitrate = -1;
	
	/**
	 * syncListener replays a source change only when both source and sourceInfo are set.
	 */
	protected Source source;
	protected LinnPlayback sourceInfo;
	/**
	 * Stays null unless the constructor finds a non-empty host in a remote device's descriptor
	 * URL.
	 */
	protected String host;

    public String getHost() {
        return host;
    }
    
    protected int minVolume = 0;
	protected int maxVolume = 100;
	
	
	/**
	 * Reads the non-final static, so assigning MAX_SAMPLE_RATE changes the result for every
	 * renderer, while DEFAULT_MAX_SAMPLERATE keeps the value it copied at class initialisation.
	 */
	public int getMaxSampleRate() {
		return MAX_SAMPLE_RATE;
	}
	
	public boolean supportsSeek() {
		return true;
	}
	
	public boolean supportsGapless() {
		return false;
	}
	
	/**
	 * Computed once and cached in videoSupported, so MIME types added after the first call are not
	 * seen. The two excluded device kinds are cached as false before returning, and any type with
	 * the prefix "video", such as "video/mp4", makes the result true.
	 */
	public boolean supportsVideo() {
		if(videoSupported == null) {
			videoSupported = false;
			if(isMpd() || isChord())
				return false;				
			
			for(String mime: supportedMimeTypes) {
				if(mime.startsWith("video")) {
					videoSupported = true;
					return videoSupported;
				}
			}
		}
	
		return videoSupported;
	}
	
	public boolean supportsPause() {
		return true;
	}
	
	public boolean supportsPcm() {
		// List.contains uses equals, so these are exact, case-sensitive matches.
		return supportedMimeTypes.contains("audio/l16") || supportedMimeTypes.contains("audio/wav");

	}
	public boolean supportsL24() {
		return supportedMimeTypes.contains("audio/l24");
	}
	
	public
	AbstractRenderer(Device device) {
		this.device = device;
		
		// Host is taken from the device description URL only for remote devices with a
		// non-empty host; otherwise it stays null.
		if(device instanceof RemoteDevice) {
			RemoteDeviceIdentity identity = ((RemoteDevice) device).getIdentity();
			URL deviceURL = identity.getDescriptorURL();
			if(deviceURL != null && !StringUtils.isEmpty(deviceURL.getHost()))
				host = deviceURL.getHost();
		}
	}
	
	private Boolean videoSupported;
	
	@Override
	public String toString() {
		return getFriendlyName();
	}
	
	/**
	 * Returns false without restarting the monitors when already active; the services start
	 * monitoring before the flag is set.
	 */
	public boolean activate(boolean startPlayer) {

		if(active) {
			logWarning("already active");
			return false;
		}
	
		for(BaseService service: services)
			service.startMonitoring();
		
		active = true;
	
		return true;	     
	}
	
	/**
	 * Stops monitoring, clears every cached value back to null or -1, and stops position polling,
	 * so a listener added later gets no stale state replayed. Returns false and changes nothing
	 * when the renderer is not active.
	 */
	public boolean deactivate() {
		if(!active) {
			logWarning("not active");
			return false;
		}
		
		for(BaseService service: services)
			service.stopMonitoring();

		active = false;
		allowedActions = null;
		mute = null;
		currentItem = null;
		details = null;
		shuffle = null;
		repeat = null;
		loudness = null;
		position = -1;
		duration = -1;
		volume = -1;
		
		playbackCache.clear();
		queueCache.clear();
		metadataCache.clear();
		transportListener.stopTimeTask();

		bitDepth = -1;
		channelCount = -1;
		bitrate = -1;
		
		return true;
	}

	@Override
	public int getFlags() {
		return 65535;
	}	
	
	/**
	 * A listener whose mask is 0 is rejected. A listener that is already registered is not added
	 * again but is still synced again. startTimeTask applies its own checks, so polling starts
	 * only if the state and the listeners allow it.
	 */
	public boolean addListener(LinnDSListener listener) {
		if(listener.getFlags() == 0)
			return false;		
		
		if(!listeners.contains(listener))
			listeners.add(listener);
		transportListener.startTimeTask();
		syncListener(listener);
		return true;
	}
	
	public 
	void removeListener(LinnDSListener listener) {
		listeners.remove(listener);
		for(LinnDSListener l: listeners) {
			// bit 1 of the event mask: time events
			if(BitUtils.hasAllFlags(l.getFlags(), 1))
				return;
		}
		transportListener.stopTimeTask();
		position = duration = -1;
	}
	
	/**
	 * Replays only the values that have been reported; a position is sent only when both position
	 * and duration are known. Bitrate is not replayed here.
	 */
	public void syncListener(LinnDSListener listener) {		
		if(source != null && sourceInfo != null) {		
			listener.onSourceChanged(source, sourceInfo);
		}
		
		if(allowedActions != null)
			listener.onActionsChanged(allowedActions);
		
		if(mute != null)
			listener.onMuteChanged(mute);
		
		if(details != null)
			listener.onDetailsChanged(details);
		
		if(currentItem != null)
			listener.onItemChanged(currentItem);

		if(shuffle != null)
			listener.onShuffleChanged(shuffle);

		if(repeat != null)
			listener.onRepeatChanged(repeat);
		
		if(loudness != null)
			listener.onLoudnessChanged(loudness);
		
		if(position != -1 && duration != -1)
			listener.onPositionChanged(position, duration);		
		
		if(volume != -1)
			listener.onVolumeChanged(volume);
		
		if(channelCount != -1)
			listener.onChannelCountChanged(channelCount);
		
		if(bitDepth != -1)
			listener.onBitDepthChanged(bitDepth);

	}
	
	/**
	 * Public and non-final, so code outside this class can reassign it.
	 */
	public static int UNKNOWN = -1;
	
	/**
	 * Result of fetchTime. seconds and duration feed onPositionChanged, and trackCount is not read
	 * in this class. fieldNames lists the three field names as strings, in declaration order.
	 */
	public static class Time {
		public long trackCount;
		public long duration;
		public long seconds;
		
		public static final String fieldNames[] = new String[] {
			"trackCount",
			"duration",
			"seconds",
		};
	}
	
	public static int MAX_SAMPLE_RATE = 192000;

	// the max sample rate of a renderer that tells none
	public static final int DEFAULT_MAX_SAMPLERATE = MAX_SAMPLE_RATE;
	
	/**
	 * Polls fetchTime on its own schedule. It is named after the renderer's friendly name, and its
	 * interval comes from pollInterval when it is created.
	 */
	private class TimeTask extends RepeatingTask {
		
		private final TaskRunner taskRunner = TaskRunner.create();

		@Override
		public boolean isVerbose() {
			return false;
		}

		public TimeTask(int pollInterval) {			
			super(String.format("TimeTask: %s", getFriendlyName()));
			setInterval(pollInterval);
			setMaxErrors(5);
		}

		@Override
	    protected boolean doWork() throws InterruptedException, ActionException {
			try {
				final Time t = fetchTime();
				
				if(t != null) {
					taskRunner.runAndWait(new Runnable() {

						@Override
						public void run() {
							// Checked when the runnable executes rather than when it is queued, so
							// an update queued just before the task stops is dropped.
							if(running)
								onPositionChanged(t.seconds, t.duration);
						}
						
					});
				}
			} catch(SyncActionCallback.InterruptedActionException e) {
				throw new InterruptedException();
			}
			
			return false;
		}
		
	}

	/**
	 * The first gate in startTimeTask: when it returns false, no polling ever starts.
	 */
	protected abstract boolean isTimeTaskEnabled();
	
	/**
	 * Tracks the last transport state received and owns the single TimeTask. The state starts as
	 * Undefined, so calls to startTimeTask do nothing until a playing, transitioning or paused
	 * state has arrived.
	 */
	private class TransportListener extends Playlist.Listener {
		private TimeTask timeTask;
		TransportState state = TransportState.Undefined;

        @Override
        public void onStateChanged(TransportState state) {
            this.state = state;
            if(state == TransportState.Playing ||
            		state == TransportState.Transitioning ||
            		state == TransportState.Paused)
                startTimeTask();
            else if(state == TransportState.Stopped)
                stopTimeTask();
        }
        
		/**
		 * Starts polling only if all four checks pass in order: enabled by the subclass, not
		 * already running, an active transport state, and at least one listener with bit 1. For
		 * example, in the Paused state with one listener whose flags are 65535 the task starts,
		 * but with flags of 2 it does not.
		 */
		public void startTimeTask() {
			if(!isTimeTaskEnabled())
				return;
			
			if(timeTask != null && timeTask.isRunning()) {
				logInfo("TimeTask already launched!");
				return;
			}
			
			if(!(state == TransportState.Playing ||
					state == TransportState.Transitioning	||				
					state == TransportState.Paused))
				return;
			
			boolean hasTimeListener = false;
			
			for(LinnDSListener listener: listeners) {
				// The flag keeps the result for the last listener tested, and the loop ends at the
				// first listener that has bit 1.
				if((hasTimeListener = BitUtils.hasAllFlags(listener.getFlags(), 1)))
					break;
			}
			
			if(!hasTimeListener)
				return;
			
			try {
				timeTask = new TimeTask(pollInterval);
				timeTask.start();
			} catch (Exception e) {
				logWarning("can't instantiate TimeTask: " + e);
			}
		}
		
		/**
		 * Dropping the reference after stopping means the next startTimeTask creates a fresh
		 * TimeTask instead of reusing a stopped one.
		 */
		public void stopTimeTask() {
			if(timeTask == null)
				return;
			
			timeTask.stop();
			timeTask = null;
		}
		
		/**
		 * Affects only a task that is already running; a new task reads the pollInterval field
		 * when it is created.
		 */
		public void setInterval(int interval) {
			if(timeTask == null)
				return;
			
			timeTask.setInterval(interval);
		}
		
	}

	protected final TransportListener transportListener = new TransportListener();
	
	
	@Override
	public void onRendererEvent(RendererEvent r) {
		for(LinnDSListener listener: listeners)
			listener.onRendererEvent(r);
	}
	
	/**
	 * The callbacks that have a cache field store the value first and then forward it to each
	 * listener, which is what lets syncListener replay it. Standby, enabled, volume limit,
	 * balance, renderer events and bad-XML events are forwarded only and are not replayed.
	 */
	@Override
	public void onActionsChanged(TransportAction[] allowedActions) {
		this.allowedActions = allowedActions;
		for(LinnDSListener listener: listeners)
			listener.onActionsChanged(allowedActions);
	}

	@Override
	public void onDetailsChanged(InfoService.Details details) {
		this.details = details;
		for(LinnDSListener listener: listeners)
			listener.onDetailsChanged(details);		
	}
	
	@Override
	public void onMuteChanged(boolean mute) {
		logInfo(String.format("AbstractRenderer.onMuteChange: %s", mute));
		this.mute = mute;
		for(LinnDSListener listener: listeners)
			listener.onMuteChanged(mute);
	}

	@Override
	public void onVolumeChanged(long volume) {
		logInfo(String.format(Locale.ROOT, "AbstractRenderer.onVolumeChange: %d", volume));
		this.volume = volume;
		for(LinnDSListener listener: listeners)
			listener.onVolumeChanged(volume);
	}	
	
	public long getVolume() {
		return volume;
	}

	@Override
	public void onShuffleChanged(boolean shuffle) {
		this.shuffle = shuffle;
		for(LinnDSListener listener: listeners)
			listener.onShuffleChanged(shuffle);
	}
	
	@Override
	public void onRepeatChanged(boolean repeat) {
		this.repeat = repeat;
		for(LinnDSListener listener: listeners)
			listener.onRepeatChanged(repeat);		
	}
	
	@Override
	public void onBitDepthChanged(int bitDepth) {
		this.bitDepth = bitDepth;
		for(LinnDSListener listener: listeners)
			listener.onBitDepthChanged(bitDepth);		

	}

	@Override
	public void onChannelCountChanged(int channelCount) {
		this.channelCount = channelCount;
		for(LinnDSListener listener: listeners)
			listener.onChannelCountChanged(channelCount);		
	}
	
	/**
	 * Applies a volume reported by the device; a subclass that maps the device range onto 0..100
	 * converts the value first.
	 */
	public void setVolume(long volume) {
		// Goes through onVolumeChanged, so the cache, the log and the listeners are updated
		// exactly as for a volume reported by the device.
		onVolumeChanged(volume);
	}

	public void applyMute(boolean mute) {
		onMuteChanged(mute);
	}

	public void reportError(BadXmlException e) {
		// Logged first, then forwarded to the listeners through onBadXml.
		logWarning(e.toString());
		onBadXml(e);
	}

	@Override
	public void onBadXml(BadXmlException e) {
		for(LinnDSListener listener: listeners)
			listener.onBadXml(e);
	}

	@Override
	public void onStandbyChanged(boolean standby) {
		for(LinnDSListener listener: listeners)
			listener.onStandbyChanged(standby);
	}

	@Override
	public void onEnabledChanged(boolean enabled) {
		for(LinnDSListener listener: listeners)
			listener.onEnabledChanged(enabled);
	}

	@Override
	public void onVolumeLimitChanged(int maxVolumePercent) {
		for(LinnDSListener listener: listeners)
			listener.onVolumeLimitChanged(maxVolumePercent);
	}

	@Override
	public void onBalanceChanged(int balance) {
		for(LinnDSListener listener: listeners)
			listener.onBalanceChanged(balance);
	}

	protected boolean supportsVolume() {
		return false;
	}

	/**
	 * True when the renderer is fed gaplessly with a queued next URI.
	 */
	public boolean supportsSetNextPlayItem() {
		return false;
	}

	public boolean isGaplessTransportStateChange() {
		return false;
	}

	/**
	 * Does nothing in this class.
	 */
	public void setTransportFlag(boolean transportFlag) {
	}

	public long getPosition() {
		return position;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public void onPositionChanged(long seconds, long duration) {
		this.position = seconds;
		this.duration = duration;
		for(LinnDSListener listener: listeners) {
			if((listener.getFlags() & 1) == 1)
				listener.onPositionChanged(seconds, duration);			
		}
	}

	/**
	 * The predicates that follow read strings from the device description. When equals is called
	 * on a constant, a null value simply gives false, while contains and startsWith calls are
	 * guarded by explicit null checks. Matches are case-sensitive unless the value is first
	 * lowercased or uppercased with a fixed locale.
	 */
	public boolean isWesternDigital() {
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
		String modelName = device.getDetails().getModelDetails().getModelName();
		
        return (mfName != null && mfName.contains("Western Digital")) ||
        		(modelName != null && modelName.contains("WD TV"));
	}
	
	public boolean isWindowsMediaPlayer() {
		String modelName = device.getDetails().getModelDetails().getModelName();      
        return (modelName != null && modelName.contains("Windows Media Player"));
	}

	public boolean isJRiver() {
		return "JRiver DLNA Renderer".equals(device.getDetails().getModelDetails().getModelDescription());        
	}

	public boolean isFoobar2000() {
		return "foobar2000 Media Renderer".equals(device.getDetails().getModelDetails().getModelName());
	}

	public boolean isXbmcOrKodi() {
		return isXbmc() || isKodi();
	}
	
	public boolean isXbmc() {
		String modelName = device.getDetails().getModelDetails().getModelName();
        return (modelName != null && modelName.contains("XBMC"));
	}

	public boolean isKodi() {
		String modelName = device.getDetails().getModelDetails().getModelName();
        return (modelName != null && modelName.contains("Kodi"));
	}	


	public boolean isLinnFamily() {
		return isLinn() || isOpenHomeTestPlayer();
	}
	
	public boolean isLinn() {
		// Lowercased with Locale.ROOT, so the match ignores case and the result does not depend on
		// the default locale.
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
        return mfName != null && mfName.toLowerCase(Locale.ROOT).contains("linn");
    }

	/**
	 * Both the manufacturer and the model name must match exactly.
	 */
	public boolean isOpenHomeTestPlayer() {
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
		String modelName = device.getDetails().getModelDetails().getModelName();        
        return ("OpenHome".equals(mfName) && 
        		("TestMediaPlayer".equals(modelName)));
    }	
	
	public boolean isLibratone() {
		return "Libratone".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	public boolean isBoseCorporation() {
		return "Bose Corporation".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}
	
	public boolean isBoseFamily() {
		// A prefix test, so every manufacturer that isBoseCorporation accepts is also accepted
		// here.
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
        return mfName != null && mfName.startsWith("Bose");
    }	

	public boolean isLogitech() {
		return "Logitech Media Server UPnP/DLNA Plugin".equals(device.getDetails().getModelDetails().getModelDescription());
	}

	public boolean isNad() {
		return "NAD Electronics".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	public boolean isXbox360() {
		return ("Xbox 360".equals(device.getDetails().getModelDetails().getModelName()));
	}

	public boolean isXboxOne() {
		String modelName = device.getDetails().getModelDetails().getModelName();        
        return (modelName != null && modelName.contains("Xbox One"));
	}	
	
	public boolean isPure() {
		return "Pure".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	public boolean isDenon() {
		return "Denon".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	public boolean isRoku() {
		String modelName = device.getDetails().getModelDetails().getModelName();        
        return (modelName != null && modelName.contains("Roku"));
	}
	
	public boolean isPhilipsStreamium() {
		// Both conditions are needed: a model-name prefix and a model-description prefix.
		String modelName = device.getDetails().getModelDetails().getModelName();
        String modelDescription = device.getDetails().getModelDetails().getModelDescription();
        
        return modelName != null && modelName.startsWith("NP") && 
        		modelDescription != null && modelDescription.startsWith("Philips Streamium HiFi Player");
	}
	
	public boolean isBeoPlay() {
		String modelName = device.getDetails().getModelDetails().getModelName();        
        return (modelName != null && modelName.startsWith("BeoPlay"));
	}	
	
	public boolean isBowersWilkins() {
		return "B&W Group Ltd".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	public boolean isBubbleUpnp() {
		return "BubbleUPnP Media Renderer".equals(device.getDetails().getModelDetails().getModelName());
	}

	public boolean isWiimu() {
		return "wiimu".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	public boolean isPyle() {
		return "Pyle".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	public boolean isOnkyo() {
		return "ONKYO".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	public boolean isHiby() {
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
        // Lowercasing before the equality test makes this comparison ignore case.
        return (mfName != null && "hiby music".equals(mfName.toLowerCase(Locale.ROOT)));
	}
	
	public boolean isGmediarender() {
		return "gmediarender".equals(device.getDetails().getModelDetails().getModelName());
	}
	
	
	/**
	 * Used by supportsVideo to exclude this device kind from video support.
	 */
	private boolean isChord() {
		return "Chord Electronics".equals(device.getDetails().getManufacturerDetails().getManufacturer());	
	}

	/**
	 * All three fields must match exactly.
	 */
	public boolean isTeacWap5000() {
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
		String modelName = device.getDetails().getModelDetails().getModelName();
		String modelNumber = device.getDetails().getModelDetails().getModelNumber();
		
		return "TEAC(R) Media Systems".equals(mfName) &&
				"WAP-5000".equals(modelName) && 
				"WAP-5000".equals(modelNumber);
	}
	
	public boolean isCambridge() {
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
		return mfName != null && mfName.contains("Cambridge");
	}

	public boolean isTeac() {
		return "TEAC Corporation".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	/**
	 * Decided from the descriptor URL's file name; local devices always give false.
	 */
	public boolean isTmrDevice() {
		if(device instanceof RemoteDevice) {		
			RemoteDeviceIdentity identity = ((RemoteDevice) device).getIdentity();
			URL deviceURL = identity.getDescriptorURL();
			return deviceURL != null && deviceURL.toString().endsWith("TMRDeviceDescription.xml");
		}
		
		return false;
	}
	
	public boolean isSonyBluray() {
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
		String modelName = device.getDetails().getModelDetails().getModelName();
		
		return "Sony Corporation".equals(mfName) &&
				("Blu-ray Disc Player".equals(modelName) || "BDV".equals(modelName));
	}
	
	public boolean isMediaMagic() {
		return "Media-Magic-Renderer".equals(device.getDetails().getModelDetails().getModelName());
	}
	
	public boolean isUsbAudioPlayer() {
		return "USB Audio Player PRO renderer".equals(device.getDetails().getModelDetails().getModelName());
	}


	public boolean isMpd() {
		// Any one of the three fields matching is enough.
		ModelDetails md = device.getDetails().getModelDetails();
		String modelName = md.getModelName();
		
		return ((modelName != null && modelName.startsWith("UpMPD")) 
				|| "UPnP front-end to MPD".equals(md.getModelDescription())
				|| "42".equals(md.getModelNumber()));
	}

	public boolean isYamaha() {
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
        // Uppercased with Locale.US, so the match ignores case in a locale-independent way.
        return mfName != null && mfName.toUpperCase(Locale.US).contains("YAMAHA");
	}

	public boolean isMission() {
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
		String modelName = device.getDetails().getModelDetails().getModelName();
		
		return "MISSION".equals(mfName) && "Aero".equals(modelName);
	}
	
	public boolean isPioneer() {
		String mfName = device.getDetails().getManufacturerDetails().getManufacturer();
		// A substring test, unlike the exact manufacturer match in isPioneerCorp.
		return mfName != null && mfName.contains("Pioneer");
	}

	public boolean isPioneerCorp() {
		return "PIONEER CORPORATION".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}

	public boolean isPg483() {
		return "PG483".equals(device.getDetails().getManufacturerDetails().getManufacturer());
	}	

	public boolean isMelco() {
		return "MELCO Music Player".equals(device.getDetails().getModelDetails().getModelName());
	}
	
	/**
	 * Matches by model name, model description prefix, friendly name pattern, or a fixed serial
	 * number.
	 */
	public boolean isSamsung() {
		String modelName = device.getDetails().getModelDetails().getModelName();
        String modelDescription = device.getDetails().getModelDetails().getModelDescription();
        
        if("Samsung DTV DMR".equals(modelName))
        	return true;
		
        if(modelDescription != null && modelDescription.startsWith("Samsung"))
        	return true;
        
        if(tvPattern != null) {
			String deviceFriendlyName = device.getDetails().getFriendlyName();
	        if(deviceFriendlyName != null && tvPattern.matcher(deviceFriendlyName).matches())
	        	return true;
        }
        
        if("20110517DMR".equals(device.getDetails().getSerialNumber()))
        	return true;
        
        return false;
	}	
	
	/**
	 * Public and non-final; it stays null if compiling the pattern fails, and isSamsung allows for
	 * that.
	 */
	public static Pattern tvPattern;
	static {
		try {
			tvPattern = Pattern.compile("(^TV-\\d{2}C\\d{3}.*)|(^\\[TV][A-Z]{2}\\d{2}D\\d{3}.*)"); // TV-12C445-DE40C670, [TV]ME12D445-ME60E690
		} catch (PatternSyntaxException e) {
			logger.warning("failed to compile pattern: " + e);
		}
	}    
	
	
	/**
	 * Clamped to at least 500 ms, so 200 becomes 500 while 900 is kept. The stored value is used
	 * by future tasks, and a running task gets the new interval at once.
	 */
	public void setPollInterval(int pollInterval) {
		if(pollInterval < 500)
			pollInterval = 500;
		
		this.pollInterval = pollInterval;
		transportListener.setInterval(pollInterval);
		logInfo(String.format(Locale.ROOT, "time task polling interval: %dms", pollInterval));
	}
	
	/**
	 * Static fields are initialised before any instance, so this reads 900 even though
	 * DEFAULT_POLL_INTERVAL_MS is declared below; a later change to that static affects only
	 * renderers created afterwards.
	 */
	private int pollInterval = DEFAULT_POLL_INTERVAL_MS;		
	
    public static int DEFAULT_POLL_INTERVAL_MS = 900;
	
    public boolean supportsPlaylist() {
    	return false;
    }
    
    public boolean supportsQueue() {
    	return false;
    }
    
    // Utility 

	protected String withPrefix(String message) {
		// For example, a renderer named "Living Room" logs "Living Room: already active".
		return String.format("%s: %s", getFriendlyName(), message);
	}

	public void logInfo(String message) {
		logger.info(withPrefix(message));
	}

	public void logWarning(String message) {
		logger.warning(withPrefix(message));
	}        

	public void logError(String message) {
		logger.severe(withPrefix(message));
	}
    
}
