/*
 * Holds the server's settings in one object: args4j fills @Option fields from command-line flags,
 * and Simple XML reads and writes @Element fields in an XML file. Fields with neither annotation
 * are runtime state, rebuilt on each start. load() fixes the file path, reads the file and returns
 * the instance; commit() then normalizes out-of-range values and rewrites the file if it changed
 * anything. Most setters of stored settings write the whole object back with save(), while setters
 * of runtime facts such as LAN, gateway, netmask and ffmpeg capabilities only change memory. The
 * public WAN address is fetched over HTTP on demand.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;
import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.IpAddressValidator;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.av.AvRenderer;
import com.evvera.upnp.servlets.FFMPEGCapabilities;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicResponseHandler;
import org.eclipse.jetty.util.security.Password;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persist;
import org.simpleframework.xml.core.Persister;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.stream.Format;

@Root(name = "settings")
public class Options implements Serializable {
	private static final long serialVersionUID = 7267506921315624212L;

	private static final Logger log = Logger.getLogger(Options.class.getName());

    public static final String DEFAULT_FILENAME = "configuration.xml";
    /**
     * Absolute path of the configuration file. It is static and set only by load(), and every
     * save() writes to it, so a save() before load() fails with only a logged warning.
     */
    private static String _fullFilename;
    private PropertyChangeSupport _propertyChangeSupport;

    

    public PropertyChangeSupport getPropertyChangeSupport() {
		return _propertyChangeSupport;
	}

	/**
	 * Simple XML and load() create instances through this constructor, so field initializers act
	 * as defaults for any element missing from the file.
	 */
	public Options() {
        _propertyChangeSupport = new PropertyChangeSupport(this);
    }

    @Option(required = false, name = "-nologstdout", usage = "Disable log output to stdout")
    private boolean nologstdout = false;

    /**
     * Both a flag and a stored element; setEnableLogToFile and getEnableLogToFile expose it
     * inverted.
     */
    @Option(required = false, name = "-nologfile", usage = "Disable log output to rotated files")
	@Element(required = false)
    private boolean nologfile = false;

    /**
     * Flag-only; the default 5 * 1024 * 1024 is 5242880 bytes.
     */
    @Option(required = false, name = "-logFileMaxSize", usage = "Max log file size in byte")
    private int logFileMaxSize = 5 * 1024 * 1024;

    /**
     * User-chosen LAN address. When it is null, getLANIPAddress falls back to the address found by
     * discovery, and commit() clears it for version 0 files.
     */
    @Option(required = false, name = "-lanIp", metaVar = "<IP>", usage = "Network interface IP address that the server will be bound to")
    @Element(required = false)
    private String lanIp;

    /**
     * Flag-only, so the data directory has to come from the command line on every start.
     */
    @Option(required = false, name = "-dataDir", usage = "Directory were configuration, log and data files are written")
    private String dataDir;

    /** @return the -dataDir given on the command line, null when none */
    public String getDataDir() {
        return dataDir;
    }

    @Option(required = false, name = "-enableAccessLog", usage = "Enable logging of stream requests to file in NCSA format (access_log.txt)")
	@Element(required = false)
    private boolean enableAccessLog = false;

    /**
     * Kept without scheme or port: commit() strips both from a loaded value, and getWANHostname
     * discards a value that has no dot.
     */
    @Option(required = false, name = "-wanHostname", usage = "Public hostname or IP address used to build stream URLs")
    @Element(required = false)
	private String wanHostname;

    /**
     * commit() replaces any value outside 1..65535 with 58050, and handles the https port the same
     * way with 58051.
     */
    @Option(required = false, name = "-httpPort", usage = "http port used for incoming connections")
    @Element(required = false)
	private int httpPort = 58050;

    @Element(required = false)    
    @Option(required = false, name = "-httpsPort", usage = "https port used for incoming connections")
    private int httpsPort = 58051;

    /**
     * Held without a trailing slash except for the bare root; commit() enforces this and
     * makeContextPath relies on it.
     */
    @Element(required = false)
    @Option(required = false, name = "-webContextPath", usage = "Root path of the web server and all generated URLs")
    private String webContextPath = "/";
    
    /**
     * Joins the context path with a path that starts with a slash. With context "/", "/foo" stays
     * "/foo"; with context "/app", "/" gives "/app" and "/foo" gives "/app/foo". A trailing slash
     * left on the context would double the separator, which is why commit() strips it.
     */
    public String makeContextPath(String path) {
    	if (path.equals("/"))
    		return webContextPath;
    	
    	if (webContextPath.equals("/"))
    		return path;
    	
    	return webContextPath + path;
    }

    /**
     * Stored and parsed as text; commit() converts it into the Level field below.
     */
    @Element(required = false, name = "logLevel")
    @Option(required = false, name = "-logLevel", usage = "Log level, one of: OFF, ALL, FINEST, FINER, FINE, CONFIG, INFO, WARNING, SEVERE")
    private String _logLevel = "INFO";
    
    /**
     * Runtime only, derived from _logLevel, and null until commit() has run.
     */
    private Level logLevel;

    /**
     * commit() raises nonzero intervals below this to it, but keeps 0, which turns the check off.
     */
    private final static int MIN_DISCOVERY_MAINTENANCE_INTERVAL = 300; /* in sec */

    @Option(required = false, name = "-discoveryMaintenanceInterval", usage = "Interval in seconds to check for unresponding UPnP devices. Default: 300. Minimum value: " + MIN_DISCOVERY_MAINTENANCE_INTERVAL + ". Set to 0 to disable")
    @Element(required = false)
    private int discoveryMaintenanceInterval = MIN_DISCOVERY_MAINTENANCE_INTERVAL;

    private final static int MIN_BLAST_ALIVE_INTERVAL = 30; /* in sec */
    /**
     * Default 0 is off. commit() resets a stored 30 to 0 for files written as version 1, and
     * raises any other nonzero value below 30 to 30.
     */
    @Option(required = false, name = "-blastAliveInterval", usage = "Interval in seconds to periodically blast alive messages for UPnP devices managed by the server. Needed with some clients failing to discover these devices. Default: 0 (disabled). Minimum value: " + MIN_BLAST_ALIVE_INTERVAL + ". Set to 0 to disable")
    @Element(required = false)
    private int blastAliveInterval = 0;

    @Option(required = false, name = "-enableStreamProxyRequestLog", usage = "Enable logging of stream requests headers for debug purpose only")
    @Element(required = false)
    private boolean enableStreamProxyRequestLog = false;

    /**
     * Ordered from fastest to slowest encoding; compareX264Presets ranks names by their position
     * here.
     */
    private final static List<String> x264Presets = Arrays.asList(
        "ultrafast",
        "superfast",
        "veryfast",
        "faster",
        "fast",
        "medium",
        "slow",
        "slower",
        "veryslow",
        "placebo"
        );

    /**
     * setX264Preset stores the value as given and saves; compareX264Presets ranks it against other
     * presets.
     */
    @Option(required = false, name = "-x264preset", usage = "Preset to use for H264 video encoding. One of: ultrafast, superfast, veryfast, faster, fast, medium, slow, slower, veryslow, placebo. Default: medium")
    @Element(required = false)
    private String x264preset = "medium";

    @Option(required = false, name = "-disableAudioVideoTranscoding", usage = "Disable all audio/video transcoding")
    @Element(required = false)
    private boolean disableAudioVideoTranscoding = false;
    
    @Option(required = false, name = "-disableImageTranscoding", usage = "Disable resizing of all images. May be necessary on memory constrained environments")
    @Element(required = false)
    private boolean disableImageTranscoding = false;
    
    @Option(required = false, name = "-allowWANConfigurationUI", usage = "Allow to configure the server from the Internet (web interface)")
    @Element(required = false)
    private boolean allowWANConfigurationUI = false;
    
    /**
     * commit() restores this width only for negative values, so a stored 0 is kept.
     */
    private final static int DEFAULT_THUMBNAIL_WIDTH = 160;
    @Option(required = false, name = "-thumbnailWidth", usage = "Thumbnail width in pixel. Default: " + DEFAULT_THUMBNAIL_WIDTH)
    @Element(required = false)
    private int thumbnailWidth = DEFAULT_THUMBNAIL_WIDTH;


    @Option(required = false, name = "-useNumericIpInStreamURL", usage = "Use resolved numeric IP address instead of hostname in all stream URLs. Tweak required by some devices (Samsung TV) to accept to stream via tethering")
    @Element(required = false)
    private boolean useNumericIpInStreamURL = false;
    
    /**
     * getTranscodedAudioSeekable exposes it, and transcodeAudioSeekableMaxTrackDurationSec limits
     * which tracks it applies to.
     */
    @Element(required = false)    
    @Option(required = false, name = "-transcodeAudioSeekable", usage = "Transcode audio files fully before serving the stream making them seekable at the expense of more delay between tracks. Requires a powerful CPU (PC)")
    private boolean transcodeAudioSeekable = false;


    /**
     * commit() replaces a timeout below the minimum with the default, not with the minimum: a
     * stored 5 becomes 30.
     */
    private static int MIN_FFPROBE_TIMEOUT_SEC = 10;
    private static int DEFAULT_FFPROBE_TIMEOUT_SEC = 30;
    @Element(required = false)    
    @Option(required = false, name = "-ffprobeTimeoutSec", usage = "ffprobe timeout in seconds")
    private int ffprobeTimeoutSec = DEFAULT_FFPROBE_TIMEOUT_SEC;

    @Element(required = false)    
    @Option(required = false, name = "-disableUPnPPortForwarding", usage = "disale automatic opening of http and https port on the router using UPnP if available")
    private boolean disableUPnPPortForwarding = false;

    @Element(required = false)    
    @Option(required = false, name = "-disablePreventWindowsSleep", usage = "On Windows, disable preventing Windows going into sleep mode while streaming")
    private boolean disablePreventWindowsSleep = false;

    @Element(required = false)    
    @Option(required = false, name = "-disableAutoUpdate", usage = "Disable automatic server version update check every day at 4am")
    private boolean disableAutoUpdate = false;

    @Element(required = false)    
    @Option(required = false, name = "-disableChromecastSupport", usage = "Disable Google Cast transcoding support. Use if running multiple BubbleUPnP Server instances to make Android BubbleUPnP pick up the correct server for transcoding")
    private boolean disableChromecastSupport = false;
    
    /**
     * Flag-only path. commit() turns it into _ffmpegDirFile when the path exists; otherwise the
     * file stays null until setFFMpegDirFile sets it.
     */
    @Option(required = false, name = "-ffmpegDir", usage = "directory to use for ffmpeg/ffprobe binaries")
    private String ffmpegDir = null;
    private File _ffmpegDirFile = null;

    /**
     * commit() resolves it like ffmpegDir but falls back to the working directory, so _binDirFile
     * is never null after commit().
     */
    @Option(required = false, name = "-binDir", usage = "for internal use")
    private String binDir = null;
    private File _binDirFile = null;
    
    /**
     * Flag-only; 3 * 60 * 60 is 10800 seconds.
     */
    @Option(required = false, name = "-streamRequestMaxIdleTimeSec", usage = "max idle time for stream requests. Determine how long a stream can be paused then resumed")
    private int streamRequestMaxIdleTimeSec = 3 * 60 * 60; /* 3h */

    
    @Element(required = false)    
    @Option(required = false, name = "-disableGoogleCastDiscovery", usage = "Disable Google Cast device discovery")
    private boolean disableGoogleCastDiscovery = false;

    @Element(required = false)    
    @Option(required = false, name = "-logGoogleCastMessages", usage = "Extra logging for Google Cast debugging")
	private boolean logGoogleCastMessages = false;

    public final static int MIN_MONITOR_NETWORK_CHANGE_INTERVAL = 30;
    /**
     * commit() raises nonzero values below 30 to 30 and keeps 0.
     */
    @Option(required = false, name = "-monitorNetworkChangesInterval", usage = "Interval in seconds to check for network interface changes. Default: 60. Minimum value: 60. Set to 0 to disable")
    @Element(required = false)
    private int monitorNetworkChangesInterval = MIN_MONITOR_NETWORK_CHANGE_INTERVAL;

    /**
     * ExplicitBooleanOptionHandler makes the flag take an explicit true or false, which is how a
     * default of true can be switched off from the command line. getUseSoxResampler also requires
     * the matching ffmpeg capability bit.
     */
    @Element(required = false)    
    @Option(required = false, name = "-useSoxResampler", handler = ExplicitBooleanOptionHandler.class, usage = "Use ffmpeg's SoX resampler (if available)")
	private boolean useSoxResampler = true;

    /**
     * Kept as one comma-separated string; the getter returns it unsplit.
     */
    @Element(required = false)
    @Option(required = false, name = "-TLSCertificateChainFiles", usage = "Comma-separated list of certificate PEM file paths")
	private String TLSCertificateChainFiles;

    @Element(required = false)
    @Option(required = false, name = "-TLSCertificateKeyFile", usage = "PEM file path holding the private server TLS key")
	private String TLSCertificateKeyFile;

    public String getTLSCertificateKeyFile() {
		return TLSCertificateKeyFile;
	}

	public String getTLSCertficateChainFiles() {
		return TLSCertificateChainFiles;
	}

	/**
	 * Uses the explicit boolean handler for the same reason as useSoxResampler, since it also
	 * defaults to true.
	 */
	@Element(required = false)    
    @Option(required = false, name = "-allowGPUTranscoding", handler = ExplicitBooleanOptionHandler.class, usage = "Allow to use GPU accelerated transcoding if possible (Chromecast transcoding only)")
    private boolean allowGPUTranscoding = true;

    @Element(required = false)    
    @Option(required = false, name = "-disableChromecastTranscodingDiscovery", usage = "Disable Google Cast transcoding support advertisement on the LAN. Use for forcing local transcoding in Android BubbleUPnP")
    private boolean disableChromecastTranscodingDiscovery = false;

    @Element(required = false)    
    @Option(required = false, name = "-disableWindowsTrayIcon", usage = "On Windows, disable tray icon when BubbleUPnP Server is started in an interactive session")
    private boolean disableWindowsTrayIcon = false;

    /**
     * Flag-only; defaults to the working directory, written as ".".
     */
    @Option(required = false, name = "-youtubeDlDir", usage = "Directory where the youtube-dl or yt-dlp executable can be found for performing media link extraction locally rather than in the cloud. Defaults to the install directory")
    private String youtubeDlDir = ".";

    @Element(required = false)    
    @Option(required = false, name = "-disableCloudFfprobe", usage = "If a local ffprobe binary executable is not available, disable fallback to running it in the cloud (disable this if playback takes an abnormally slow time to start)")
	private boolean disableCloudFfprobe = false;
    
    /**
     * Default 600 seconds, that is 10 minutes.
     */
    @Option(required = false, name = "-transcodeAudioSeekableMaxTrackDurationSec", usage = "max track duration (in seconds) for which to generate seekable transcode when this feature is enabled")
    @Element(required = false)
    private int transcodeAudioSeekableMaxTrackDurationSec = 600;
    
    /**
     * Valid modes are 0 to 2. LAST is the exclusive upper bound that commit() checks against, and
     * setFFMPEGCapabilities forces 0 when ffmpeg has no FLAC encoder.
     */
    public static int HIGH_RES_AUDIO_TRANSCODE_DISABLED = 0;
    public static int HIGH_RES_AUDIO_TRANSCODE_48 = 1; 
    public static int HIGH_RES_AUDIO_TRANSCODE_96 = 2; 
    public static int HIGH_RES_AUDIO_TRANSCODE_LAST = 3; 
    @Element(required = false)
    @Option(required = false, name = "-highResAudioTranscodeMode", usage = "How to transcode high resolution audio in music tracks."
    		+ " 0: not transcode, "
    		+ "1: transcode to 44.1 or 48 kHz. "
    		+ "2: transcode to 88.2 or 96 kHz")
    private int highResAudioTranscodeMode = HIGH_RES_AUDIO_TRANSCODE_DISABLED;

    @Element(required = false)
    @Option(required = false, name = "-highResAudioTranscodeConvertTo16Bit", usage = "if transcoding high res audio is enabled (see -highResAudioTranscodeMode), convert 24-bit to 16-bit")
	private boolean highResAudioTranscodeConvertTo16Bit = false;

    /**
     * Null means no method is chosen; setGPUTranscodingMethod logs a new value and saves it.
     */
    @Option(required = false, name = "-GPUTranscodingMethod", usage = "GPU transcoding method to use on Windows or Linux. One of: nvidia (Windows, Linux), intel_qsv (Windows, Linux), vaapi (Linux only). If unspecified, will use the first one in this list order that eventually works. On macOS, VideoToolbox acceleration is always used if possible")
    @Element(required = false)
    private String GPUTranscodingMethod = null;

    /**
     * Flag-only, like the two Boolean fields below; those are boxed but start as false, not null.
     */
    @Option(required = false, name = "-dsdMimeTypeOverride", usage = "mime-type to use for all DSD files")
	private String dsdMimeTypeOverride;

    @Option(required = false, name = "-enableGoogleCastAlbumArt", usage = "Enable sending album art to Google Cast devices. Can cause some devices without video out to refuse to play media at all")
    private Boolean enableGoogleCastAlbumArt = false;

    @Option(required = false, name = "-disableQobuzTidalFullBuffering", usage = "Disable full buffering of Qobuz/TIDAL streams as fast as possible. Instead performs buffering at the renderer's pace")
    private Boolean disableQobuzTidalFullBuffering = false;

    /**
     * Stored only, never a flag; setCredentials changes it together with the password.
     */
    @Element(required = false)    
    private String login = "Admin";
    
    private final static String DEFAULT_OBF_PASSWORD = "OBF:1u2a1toa1w8v1tok1u30";
    
    /**
     * Always held in Jetty's reversible OBF form; getPassword returns the plain text.
     */
    @Element(required = false)    
    private String password = DEFAULT_OBF_PASSWORD;
    
    @Element(required = false)        
    private boolean allowWANConnections = true;

    /**
     * persist() sets this to 2 before every write, so a stored 0 or 1 can only come from a file
     * not written by save(). commit() then migrates it and saves it as 2, so each migration runs
     * once.
     */
    @Element(required = false)            
    public int version = 2;

    @Element(required = false)                
    public boolean firstRun = true;

    /**
     * One entry per media server UDN, appended on first sight by getMediaServerDeviceOptions and
     * searched linearly.
     */
    @ElementList(required = false)    
    private List<MediaServerDeviceOptions> devices = new ArrayList<MediaServerDeviceOptions>();

    /**
     * Keyed by renderer UDN, which the XML writes as an attribute named udn.
     */
    @ElementMap(key = "udn", attribute = true, required = false)
    private Map<String, RendererDeviceOptions> renderers = new HashMap<String, RendererDeviceOptions>();
    
    /**
     * LinkedHashMap keeps profiles in insertion order, which getVideoTranscodeProfiles returns;
     * replacing an existing id keeps its original position.
     */
    @ElementMap(key = "id", attribute = true, required = false)
    private Map<String, VideoTranscodeProfile> videoTranscodeProfiles = new LinkedHashMap<String, VideoTranscodeProfile>();
    
    @Element(required = false)
    private int superServerMaxAudioBitrate = 320;

    @Element(required = false)    
    private boolean superServerMaxAudioBitrateLosslessOnly = true;
    
    /**
     * Null means getSuperMediaServerFriendlyName builds a name from the local host name.
     */
    @Element(required = false)
    private String superServerFriendlyName;
    
    /**
     * Runtime-only network state, filled by discovery setters or by fetchWANIPAddress and never
     * written to the file.
     */
    private String _reverseDnsWanHostname;
    private String _gatewayLanIp;
    private String _discoveredLanIp;
    private String _netmask;
    private String wanIp;

    /**
     * Derived by setFFMPEGCapabilities from the capability bitmask; all of these are false until
     * it runs.
     */
    private boolean _isAudioTranscodingAvailable = false;
    private boolean _isOggTranscodingAvailable = false;
    private boolean _isMatroskaTranscodingAvailable = false;
    private boolean _isVideoTranscodingAvailable = false;
    private int _ffmpegCapabilities = 0;

    /**
     * Encoder names that callers set after probing ffmpeg; kept in memory only.
     */
    private String _aacEncoder, _mp3Encoder, _opusEncoder, _ac3Encoder, _eac3Encoder;

    /**
     * Simple XML calls this before each write, so every saved file carries version 2.
     */
    @Persist
    public void persist() {
        version = 2;
    }

    /**
     * Simple XML calls this once the file has been read. It checks each loaded value in turn,
     * replaces bad ones with defaults, and sets needsSave so the file is rewritten only if
     * something changed. A new check must set needsSave whenever it alters a value, or the fix
     * will not reach the file.
     */
    @Commit
    public void commit() {
        logLevel = convertLogLevel(_logLevel);

        boolean needsSave = false;

        // Version 0 files lose their LAN IP and WAN hostname, so both are discovered again.
        if (version == 0) {
            // reset LAN and WAN IPs
            lanIp = null;
            wanHostname = null;
            needsSave = true;
        }


        // Example: a stored 0 or 70000 becomes 58050 and the file is rewritten.
        if (httpPort <= 0 || httpPort >= 65536) {
            log.warning(String.format(Locale.ROOT, "invalid http port (%s)...using default", httpPort));
            httpPort = 58050;
            needsSave = true;
        }

        if (httpsPort <= 0 || httpsPort >= 65536) {
            log.warning(String.format(Locale.ROOT, "invalid https port (%s)...using default", httpsPort));
            httpsPort = 58051;
            needsSave = true;
        }
        if (wanHostname != null) {
            if (wanHostname.matches("(?i)https?:[/\\\\].*")) {
                wanHostname = wanHostname.replaceFirst("(?i)^https?:[/\\\\]+", "");
                needsSave = true;
            }
            // Cutting at the first colon drops a port and anything after it; a path without a
            // port, as in "my.host.example/x", stays.
            int colonIndex = wanHostname.indexOf(":");

            if (colonIndex != -1) {
                wanHostname = wanHostname.substring(0, colonIndex);
                needsSave = true;
            }
        }
        
        if (discoveryMaintenanceInterval != 0 && discoveryMaintenanceInterval < MIN_DISCOVERY_MAINTENANCE_INTERVAL) {
            discoveryMaintenanceInterval = MIN_DISCOVERY_MAINTENANCE_INTERVAL;
            log.warning(String.format(Locale.ROOT, "discovery maintenance interval must not be lower than %ds. Setting value to %ds", MIN_DISCOVERY_MAINTENANCE_INTERVAL, MIN_DISCOVERY_MAINTENANCE_INTERVAL));
            needsSave = true;
        }

        if (monitorNetworkChangesInterval != 0 && monitorNetworkChangesInterval < MIN_MONITOR_NETWORK_CHANGE_INTERVAL) {
            monitorNetworkChangesInterval = MIN_MONITOR_NETWORK_CHANGE_INTERVAL;
            log.warning(String.format(Locale.ROOT, "monitor network changes interval must not be lower than %ds. Setting value to %ds", MIN_MONITOR_NETWORK_CHANGE_INTERVAL, MIN_MONITOR_NETWORK_CHANGE_INTERVAL));
            needsSave = true;
        }
        
        // Runs before the minimum check. For version 1 files only a stored 30 is reset to 0, while
        // a stored 10 is raised to 30 below and kept.
        if (blastAliveInterval == MIN_BLAST_ALIVE_INTERVAL && version == 1) {
            // reset default value
            blastAliveInterval = 0;
            needsSave = true;
        }
        
        if (blastAliveInterval != 0 && blastAliveInterval < MIN_BLAST_ALIVE_INTERVAL) {
            blastAliveInterval = MIN_BLAST_ALIVE_INTERVAL;
            log.warning(String.format(Locale.ROOT, "blast alive interval must not be lower than %ds. Setting value to %ds", MIN_BLAST_ALIVE_INTERVAL, MIN_BLAST_ALIVE_INTERVAL));
            needsSave = true;
        }
        

        if (thumbnailWidth < 0) {
            thumbnailWidth =  DEFAULT_THUMBNAIL_WIDTH;
            needsSave = true;
        }
        // strip trailing slash from webContextPath
        if (webContextPath.endsWith("/") && !webContextPath.equals("/")) {
        	// Example: "/app/" becomes "/app". Only one slash is removed, and "/" itself is left
        	// alone.
        	webContextPath = webContextPath.substring(0, webContextPath.length() - 1);
        	needsSave = true;        	
        }        

        // check ffprobeTimeoutSec
    	if (ffprobeTimeoutSec < MIN_FFPROBE_TIMEOUT_SEC) {
    		ffprobeTimeoutSec = DEFAULT_FFPROBE_TIMEOUT_SEC;
    		needsSave = true;
    	}
        

        // A missing ffmpeg directory is logged and leaves _ffmpegDirFile null.
        if (ffmpegDir != null) {
        	_ffmpegDirFile = new File(ffmpegDir);
        	
        	if (!_ffmpegDirFile.exists()) {
        		log.warning(String.format("ffmpeg directory doesn't exist: %s: using default", ffmpegDir));
        		_ffmpegDirFile = null;
        	}        
        } 
        
        if (binDir != null) {
        	_binDirFile = new File(binDir);
        	
        	if (!_binDirFile.exists()) {
        		log.warning(String.format("directory doesn't exist: %s: using default", binDir));
        		_binDirFile = null;
        	}        
        } 

        // Guarantees a non-null bin directory by using the user.dir system property, the directory
        // the JVM started in.
        if (_binDirFile == null)
        	_binDirFile = new File(System.getProperty("user.dir"));

        // Example: a stored 3 or -1 becomes 0, meaning disabled.
        if (highResAudioTranscodeMode < HIGH_RES_AUDIO_TRANSCODE_DISABLED || highResAudioTranscodeMode >= HIGH_RES_AUDIO_TRANSCODE_LAST) {
        	highResAudioTranscodeMode = HIGH_RES_AUDIO_TRANSCODE_DISABLED;
        	log.warning("invalid highResAudioTranscodeMode. Setting value to 0");
            needsSave = true;        
        } 
        
        try {
            Password.deobfuscate(password);
        } catch (Exception e) {
            log.warning("invalid password. Resetting to default password");
            password = DEFAULT_OBF_PASSWORD;
            needsSave = true;
        }
        
        // save() writes to the path that load() set before reading, so this writes back the same
        // file that was just read.
        if (needsSave)
            save();
    }

    /**
     * Matches level names exactly and case-sensitively. Lowercase "info" or any misspelling falls
     * through to Level.OFF, which turns logging off instead of raising an error.
     */
    private java.util.logging.Level convertLogLevel(String logLevel) {
        if (logLevel.equals("OFF"))
            return java.util.logging.Level.OFF;
        if (logLevel.equals("SEVERE"))
            return java.util.logging.Level.SEVERE;
        if (logLevel.equals("WARNING"))
            return java.util.logging.Level.WARNING;
        if (logLevel.equals("INFO"))
            return java.util.logging.Level.INFO;
        if (logLevel.equals("CONFIG"))
            return java.util.logging.Level.CONFIG;
        if (logLevel.equals("FINE"))
            return java.util.logging.Level.FINE;
        if (logLevel.equals("FINER"))
            return java.util.logging.Level.FINER;
        if (logLevel.equals("FINEST"))
            return java.util.logging.Level.FINEST;
        if (logLevel.equals("ALL"))
            return java.util.logging.Level.ALL;

        return java.util.logging.Level.OFF;
    }

    @CalculatedField
    public boolean getHighResAudioTranscodeConvertTo16Bit() {
		return highResAudioTranscodeConvertTo16Bit;
	}    

	public int getLogFileMaxSize() {
        return logFileMaxSize;
    }

    public int getSuperServerMaxAudioBitrate() {
		return superServerMaxAudioBitrate;
	}
    
    /**
     * Like the other setters of stored values here, it writes the whole file at once through
     * save().
     */
    public void setSuperServerMaxAudioBitrate(int superServerMaxAudioBitrate) {
		this.superServerMaxAudioBitrate = superServerMaxAudioBitrate;
		save();
	}
    
    public boolean getSuperServerMaxAudioBitrateLosslessOnly() {
		return superServerMaxAudioBitrateLosslessOnly;
	}
    
    public void setSuperServerMaxAudioBitrateLosslessOnly(boolean superServerMaxAudioBitrateLosslessOnly) {
		this.superServerMaxAudioBitrateLosslessOnly = superServerMaxAudioBitrateLosslessOnly;
		save();
	}
    
    public void setHighResAudioTranscodeConvertTo16Bit(boolean highResAudioTranscodeConvertTo16Bit) {
		this.highResAudioTranscodeConvertTo16Bit = highResAudioTranscodeConvertTo16Bit;
		save();
	}

	public boolean getDisableAutoUpdate() {
		return disableAutoUpdate;
	}
	
	public void setDisableAutoUpdate(boolean disableAutoUpdate) {
		this.disableAutoUpdate = disableAutoUpdate;
		save();
	}
    
    /**
     * Null until commit() has run.
     */
    public java.util.logging.Level getLogLevel() {
        return logLevel;
    }

    /**
     * 0 means disabled; after commit() any other value is at least 300.
     */
    public int getDiscoveryMaintenanceInterval() {
        return discoveryMaintenanceInterval;
    }

    public int getBlastAliveInterval() {
        return blastAliveInterval;
    }

    public boolean getAllowWANConfigurationUI() {
        return allowWANConfigurationUI;
    }

    public boolean getAllowWANConnections() {
        return allowWANConnections;
    }

    public void setAllowWANConnections(boolean allowWANConnections) {
		this.allowWANConnections = allowWANConnections;
		save();
	}
    
    
    public void setAllowWANConfigurationUI(boolean allowWANConfigurationUI) {
		this.allowWANConfigurationUI = allowWANConfigurationUI;
		save();
	}
    
	/**
	 * Resolution order: a user hostname containing a dot, then the cached reverse-DNS name, then a
	 * blocking fetch of the public IP. A user hostname without a dot is dropped for good and the
	 * file saved. Returns null when the fetch finds no address and nothing was cached.
	 */
	@CalculatedField  
	public String getWANHostname() {
		if (wanHostname != null) {
            if (!wanHostname.contains(".")) {
                log.warning("discarding user-specified public hostname (does not contain a dot)");
                wanHostname = null;
                save();
            }

            if (wanHostname != null)
            	return wanHostname;
        }

        if (_reverseDnsWanHostname != null)
            return _reverseDnsWanHostname;

        // this may re-populate _reverseDnsWanHostname
        fetchWANIPAddress();
        return _reverseDnsWanHostname;
	}

	/**
	 * Accepts only a name that contains a dot and resolves through DNS; anything else stores null.
	 * The change is saved first. When no hostname remains, the cached public IP and reverse name
	 * are cleared and fetched again, and those network requests run in the caller's thread.
	 */
	public void setWANHostname(String wanHostname) {
		if (wanHostname == null || !wanHostname.contains(".")) {
			this.wanHostname = null;
		} else {
			try {
				// resolve to check hostname
				InetAddress.getByName(wanHostname);
				this.wanHostname = wanHostname;
			} catch (UnknownHostException e) {
				log.warning("couldn't resolve hostname: " + e);
				this.wanHostname = null;
			}
			
		}
		save();

		if (this.wanHostname == null) {
			wanIp = null;
			_reverseDnsWanHostname = null;
			fetchWANIPAddress();
		}
			
	}

	/**
	 * Returns the trimmed response body only when it is a valid IP address. Any failure gives null
	 * after a logged warning, including a status of 300 or above, which BasicResponseHandler turns
	 * into an exception.
	 */
	private static String fetchWANIPAddress(String url)
	{
        HttpRequestBase request = null;
		try {
			request = HttpUtils.createGetRequest(url);

			HttpUtils.applyTimeouts(request, 5000);

			request.setHeader("Accept", "*/*");
			// Uses the shared HTTP client of the Main singleton, so Main must be initialized
			// before this runs.
			String ip_address = StringUtils.trim(Main.getInstance().getHttpClient().execute(request, new BasicResponseHandler()));

            log.info("successfully got WAN IP Address");
			if (new IpAddressValidator().isValid(ip_address)) {
				return ip_address;
			} else {
                log.warning("invalid ip address: " + ip_address);
			}

		} catch (Throwable e) {
            HttpUtils.releaseRequest(request, null);
			log.warning("error connecting: " + e);
		}
		
		return null;
	}

    /**
     * Queries a primary service, then a backup, for the public address and stores the result in
     * wanIp, even when it is null. On success it also sets _reverseDnsWanHostname to the
     * reverse-DNS name, or to the IP itself when that name has no dot or the lookup throws. On
     * failure the previous reverse name is left unchanged.
     */
    public void fetchWANIPAddress() {
        // with first resolver
        String ip_address = fetchWANIPAddress("http://icanhazip.com");

        // required IP address was not found
        if (ip_address == null) {
            // with backup resolver
            ip_address = fetchWANIPAddress("https://ipcheck.example:58052/whatsmyip");
        }

        wanIp = ip_address;

        if (ip_address == null)
            log.warning("No WAN IP Address found. Do you have Internet connectivity ?");
        else {
            try {
                // getCanonicalHostName performs a reverse lookup. A result such as "gateway",
                // which has no dot, is replaced by the numeric IP.
                _reverseDnsWanHostname = InetAddress.getByName(ip_address).getCanonicalHostName();
                if (!_reverseDnsWanHostname.contains(".")) {
                    log.warning(String.format("not a FDQN: %s, using ip: %s", _reverseDnsWanHostname, ip_address));
                    _reverseDnsWanHostname = ip_address;
                }
            } catch (Exception e) {
                log.warning("couldn't reverse DNS " + ip_address + ": " + e);
                _reverseDnsWanHostname = ip_address;
            }

            // This getWANHostname call cannot trigger another fetch, because
            // _reverseDnsWanHostname was just set to a non-null value.
            log.info(String.format("gateway: %s (%s)", getWANIPAddress(), getWANHostname()));
        }
    }

    @CalculatedField
	public String getWANIPAddress() {
		return wanIp;
	}

	public boolean isNoLogStdout() {
        return nologstdout;
    }

    /**
     * Inverted mapping: enabling file logging stores nologfile as false.
     */
    public void setEnableLogToFile(boolean enabled) {
        nologfile = !enabled;
        save();
    }
    
    @CalculatedField    
    public boolean getEnableLogToFile() {
        return !nologfile;
    }

    /**
     * User override first, then the discovered address; null when neither is set.
     */
    @CalculatedField    
    public String getLANIPAddress() {
        if (lanIp != null)
            return lanIp;

        return _discoveredLanIp;
    }

    /**
     * Drops the user override and saves, so the discovered address takes over.
     */
    public void clearLanIp() {
        lanIp = null;
        save();
    }

    /**
     * Runtime only, never saved, and replaced on each call.
     */
    public void setDiscoveredLANIPAddress(String value) {
        _discoveredLanIp = value;
    }

    
    public void setLANGatewayIPAddress(String value) {
        _gatewayLanIp = value;
    }

    @CalculatedField    
    public String getLANGatewayIPAddress() {
        return  _gatewayLanIp;
    }

    @CalculatedField    
    public int getHttpPort() {
		return httpPort;
	}

    @CalculatedField    
    public int getHttpsPort() {
        return httpsPort;
    }
    
	public boolean getFirstRun() {
		return firstRun;
	}

	public void setFirstRun(boolean firstRun) {
		this.firstRun = firstRun;
		save();
	}

    /**
     * Looks the device up by UDN. A new device gets fresh options appended to the list, and a
     * known one has its live Device refreshed. Nothing is saved here, so a new entry reaches the
     * file only at the next save().
     */
    public synchronized MediaServerDeviceOptions getMediaServerDeviceOptions(Device device) {
    	MediaServerDeviceOptions options = getMediaServerDeviceOptions(device.getIdentity().getUdn().getIdentifierString());
        if (options == null) {
            options = new MediaServerDeviceOptions(device);
            devices.add(options);
        } else {
        	options.setDevice(device);        	
        }
        return options;
    } 

    /**
     * Linear search by UDN; returns null for a device that has no entry yet.
     */
    public synchronized MediaServerDeviceOptions getMediaServerDeviceOptions(String udn) {
        for (MediaServerDeviceOptions options : devices) {
            if (options.getUdn().equals(udn))
                return options;
        }

        return null;
    }

	/**
	 * For a renderer seen for the first time, seeds its audio options from what the renderer
	 * reports: decoding off when it cannot decode, its max sample rate, 24-to-16-bit conversion
	 * when it lacks 24-bit, and downmixing when it lacks multichannel. If probing throws, settings
	 * applied before the failure are kept and the entry is still stored. Nothing is saved here.
	 */
	public synchronized RendererDeviceOptions getRendererDeviceOptions(Device device, ControlPoint controlPoint, String friendlyName) {
		String udn = device.getIdentity().getUdn().getIdentifierString();

        RendererDeviceOptions options = getRendererDeviceOptions(udn);
        if (options == null) {
            options = new RendererDeviceOptions(device, friendlyName);

            // copy default OpenHome settings from renderer if available

        	try {
        		AvRenderer renderer = new AvRenderer(controlPoint, device);

        		if (!renderer.isAudioDecodingEnabled()) {
        			options.setOpenHomeFFmpegAudioDecoding(0);
        		}

                options.setOpenHomeFFmpegMaxSamplerate(renderer.getMaxSampleRate());
                options.setOpenHomeFFmpegConvert24BitTo16Bit(!renderer.supports24Bit());
                options.setOpenHomeFFmpegDownmixMultichannelToStereo(!renderer.supportsMultichannel());
			} catch (Exception e) {
                log.warning("getRendererDeviceOptions: " + e);
			}            

            renderers.put(udn, options);
        } else {
        	options.setDevice(device);        	
        }
        return options;
    }	

    /**
     * Returns null for an unknown UDN and never creates an entry.
     */
    public synchronized RendererDeviceOptions getRendererDeviceOptions(String udn) {
        return renderers.get(udn);
    }

    /**
     * Diagnostic dump of selected settings and runtime state, one key=value pair per line; login
     * and password are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "version=%d\n", version));
        sb.append(String.format("webContextPath=%s\n", webContextPath));
        sb.append(String.format("dataDir=%s\n", dataDir));
        sb.append(String.format("firstRun=%s\n", firstRun));
        sb.append(String.format(Locale.ROOT, "ffmpegCapabilities=%d\n", _ffmpegCapabilities));
        sb.append(String.format("isAudioTranscodingAvailable=%s\n", _isAudioTranscodingAvailable));
        sb.append(String.format("isVideoTranscodingAvailable=%s\n", _isVideoTranscodingAvailable));
        sb.append(String.format("isMatroskaTranscodingAvailable=%s\n", _isMatroskaTranscodingAvailable));
        sb.append(String.format("isOggTranscodingAvailable=%s\n", _isOggTranscodingAvailable));
        sb.append(String.format("disableAudioVideoTranscoding=%s\n", disableAudioVideoTranscoding));
        sb.append(String.format("disableImageTranscoding=%s\n", disableImageTranscoding));
        sb.append(String.format("enableAccessLog=%s\n", enableAccessLog));
        sb.append(String.format("enableStreamProxyRequestLog=%s\n", enableStreamProxyRequestLog));
        sb.append(String.format("disableChromecastSupport=%s\n", disableChromecastSupport));
        sb.append(String.format("disableChromecastTranscodingDiscovery=%s\n", disableChromecastTranscodingDiscovery));
        sb.append(String.format(Locale.ROOT, "httpPort=%d\n", httpPort));
        sb.append(String.format(Locale.ROOT, "httpsPort=%d\n", httpsPort));
        sb.append(String.format("lanIp=%s\n", lanIp));
        sb.append(String.format("discovered lanIp=%s\n", _discoveredLanIp));
        sb.append(String.format("wanIp=%s\n", wanIp));
        sb.append(String.format("gatewayLanIp=%s\n", _gatewayLanIp));
        sb.append(String.format("netmask=%s\n", _netmask));
        sb.append(String.format("wanHostname=%s\n", wanHostname));
        sb.append(String.format("reverse DNS wan hostname=%s\n", _reverseDnsWanHostname));
        sb.append(String.format("aaEncoder=%s\n", _aacEncoder));
        sb.append(String.format("mp3Encoder=%s\n", _mp3Encoder));
        sb.append(String.format("allowWANConfigurationUI=%s\n", allowWANConfigurationUI));
        sb.append(String.format("allowWANConnections=%s\n", allowWANConnections));
        sb.append(String.format(Locale.ROOT, "blastAliveInterval=%d\n", blastAliveInterval));
        sb.append(String.format(Locale.ROOT, "discoveryMaintenanceInterval=%d\n", discoveryMaintenanceInterval));
        sb.append(String.format(Locale.ROOT, "superServerMaxAudioBitrate=%d\n", superServerMaxAudioBitrate));
        sb.append(String.format("superServerMaxAudioBitrateLosslessOnly=%s\n", superServerMaxAudioBitrateLosslessOnly));
        sb.append(String.format(Locale.ROOT, "thumbnailWidth=%d\n", thumbnailWidth));
        sb.append(String.format("transcodeAudioSeekable=%s\n", transcodeAudioSeekable));
        sb.append(String.format("highResAudioTranscodeConvertTo16Bit=%s\n", highResAudioTranscodeConvertTo16Bit));
        sb.append(String.format(Locale.ROOT, "highResAudioTranscodeMode=%d\n", highResAudioTranscodeMode));
        sb.append(String.format("useNumericIpInStreamURL=%s\n", useNumericIpInStreamURL));
        sb.append(String.format("x264preset=%s\n", x264preset));
        
        return sb.toString();
    }

	public void setCredentials(String login, String plainPassword) {
		this.login = login;
		this.password = Password.obfuscate(plainPassword);
		save();
	}

	@CalculatedField
	public String getLogin() {
		return login;
	}

	public String getObfuscatedPassword() {
		return password;
	}

	/**
	 * Returns plain text by reversing the stored OBF form on each call.
	 */
	@CalculatedField
	public String getPassword() {
		return Password.deobfuscate(password);
	}

	/**
	 * Reports the application version constant, not the version field, which is the file format
	 * number.
	 */
	@CalculatedField
	public String getVersion() {
		return Constants.APP_VERSION;
	}

	public boolean getEnableAccessLog() {
		return enableAccessLog;
	}
	
	public void setEnableAccessLog(boolean enableAccessLog) {
		this.enableAccessLog = enableAccessLog;
		save();
	}

	@CalculatedField    
	public boolean isAudioTranscodingAvailable() {
		return _isAudioTranscodingAvailable;
	}

	@CalculatedField    
	public boolean isOggTranscodingAvailable() {
		return _isOggTranscodingAvailable;
	}

	@CalculatedField    
	public boolean isMatroskaTranscodingAvailable() {
		return _isMatroskaTranscodingAvailable;
	}

	@CalculatedField    
	public boolean isVideoTranscodingAvailable() {
		return _isVideoTranscodingAvailable;
	}
	
	/**
	 * Decodes the ffmpeg capability bitmask into availability flags. Video needs MP3 audio plus
	 * libx264 and the scale filter, so with only the MP3 and libx264 bits set, audio is available
	 * but video is not. A high-res mode without a FLAC encoder is switched off in memory only; a
	 * later save() stores the 0.
	 */
	public void setFFMPEGCapabilities(int ffmpegCapabilities) {
		_ffmpegCapabilities = ffmpegCapabilities;

		_isAudioTranscodingAvailable = BitUtils.hasAllFlags(_ffmpegCapabilities, FFMPEGCapabilities.MP3_ENCODER);  
		_isOggTranscodingAvailable = BitUtils.hasAllFlags(_ffmpegCapabilities, FFMPEGCapabilities.VORBIS_ENCODER);
		_isMatroskaTranscodingAvailable = BitUtils.hasAllFlags(_ffmpegCapabilities, FFMPEGCapabilities.MATROSKA_ENCODER);		
		_isVideoTranscodingAvailable = _isAudioTranscodingAvailable &&
			BitUtils.hasAllFlags(_ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER_LIBX264) &&
			BitUtils.hasAllFlags(_ffmpegCapabilities, FFMPEGCapabilities.SCALE_FILTER);
		
		if (highResAudioTranscodeMode != HIGH_RES_AUDIO_TRANSCODE_DISABLED && !BitUtils.hasAllFlags(_ffmpegCapabilities, FFMPEGCapabilities.FLAC_ENCODER)) {
        	highResAudioTranscodeMode = HIGH_RES_AUDIO_TRANSCODE_DISABLED;
			log.warning("highResAudioTranscodeMode disabled: no FLAC encoder");
		}
	}
	
	public int getFFMPEGCapabilities() {
	    return _ffmpegCapabilities;
	}

	@CalculatedField    
	public String getNetmask() {
		return _netmask;
	}

	public void setNetmask(String netmask) {
		this._netmask = netmask;
	}
	

	/**
	 * A null IP and the LAN gateway address both count as remote, because traffic forwarded
	 * through the router arrives from the gateway. Otherwise an address is remote only if it is
	 * neither local nor in the LAN subnet. If parsing fails, the result is true, meaning remote.
	 */
	public boolean isRemoteIPAddress(String ip) {
	    try {
			if (ip == null || ip.equals(_gatewayLanIp))
				return true;

			// getLANIPAddress prefers the user override, so the subnet test uses the configured
			// address whenever one is set.
			return (!NetFileUtils.isLocalAddress(ip) && !NetFileUtils.sameSubnet(getLANIPAddress(), ip, _netmask));
		} catch (Exception e) {
			ACRA.handleSilentException(e);
			log.warning("cannot parse ip address: " + e.toString());
		}

		return true;
	}
	
	/**
	 * Raised by each save() attempt and lowered again when that write fails;
	 * seenInternalModification also lowers it but stops at zero.
	 */
	private volatile int _internalModificationCount = 0;
	
	/**
	 * True while some save() has not yet been matched by a seenInternalModification call.
	 */
	public boolean hasInternalModification() {
		return _internalModificationCount > 0;
	}

	public void seenInternalModification() {
		if (_internalModificationCount == 0)
			return;
		_internalModificationCount--;		
	}
	
    /**
     * Serializes the whole object with 4-space indentation and overwrites the file. Being
     * synchronized, two saves on one instance cannot write the file at the same time. Failures are
     * only logged, so callers never see an error.
     */
    public synchronized void save() {
        FileOutputStream fOut = null;
        Persister p = new Persister(new Format(4));
        
        try {
        	// Counted before the file is opened and undone in the catch block, so only successful
        	// writes stay counted.
        	_internalModificationCount++;

            fOut = new FileOutputStream(_fullFilename);
            p.write(this, fOut, "UTF-8");
            log.fine("saved configuration file");
        } catch (Exception e) {
        	_internalModificationCount--;
            log.warning(String.format("cannot save configuration file: %s", e));
        } finally {
            IOUtils.closeQuietly(fOut);
        }
    }

    /**
     * Sets the static file path used by every later save(). A missing file is created from
     * defaults. Any other read error returns unsaved defaults (commit() does not run here; Main runs it),
     * and the bad file is left in place.
     */
    public static Options load(String dataDir) {
        InputStreamReader fIn = null;
        Persister p = new Persister();
        // Set before reading, so a save() during the read, or in the not-found branch, targets
        // this same file.
        _fullFilename = new File(dataDir, DEFAULT_FILENAME).getAbsolutePath();
        Options o  = new Options();

        try {
            fIn = new InputStreamReader(new FileInputStream(_fullFilename), "UTF-8");
            // Non-strict read: elements in the file with no matching field are ignored instead of
            // rejected. The instance read here replaces the default one.
            o = p.read(Options.class, fIn, false);
            log.info(String.format("loaded configuration file: %s", _fullFilename));
        } catch (FileNotFoundException e) {
            // On a first start the defaults are written, so the file exists afterwards.
            o.save();
        } catch (Exception e) {
            log.info("cannot load configuration file, returning defaults: " + e);
            e.printStackTrace();
        }finally {
            IOUtils.closeQuietly(fIn);
        }        

        return o;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public synchronized VideoTranscodeProfile getVideoTranscodeProfile(String uuid) {
		return videoTranscodeProfiles.get(uuid);
	}

	/**
	 * Returns a fixed-size snapshot in insertion order, so later map changes do not show through.
	 * The raw List holds VideoTranscodeProfile objects.
	 */
	public synchronized List getVideoTranscodeProfiles() {
		return Arrays.asList(videoTranscodeProfiles.values().toArray());
	}
	
	/**
	 * Profiles are keyed by id, so an existing id is replaced. Both add and remove save to
	 * disk.
	 */
	public synchronized void addVideoTranscodeProfile(VideoTranscodeProfile profile) {
		videoTranscodeProfiles.put(profile.getId(), profile);
        log.info("added new video transcode profile uuid=" + profile.getId());
        save();
	}

	/**
	 * Removes by the profile's id, so any object carrying the same id removes the stored one.
	 */
	public synchronized void removeVideoTranscodeProfile(VideoTranscodeProfile profile) {
		videoTranscodeProfiles.remove(profile.getId());
        log.info("removed video transcode profile uuid=" + profile.getId());
        save();
	}

	public boolean getEnableStreamProxyRequestLog() {
		return enableStreamProxyRequestLog;
	}

	/**
	 * Uses the stored name when set. Otherwise it returns a fixed default followed by the local
	 * host name in parentheses, or the default alone if the host name lookup throws.
	 */
	public String getSuperMediaServerFriendlyName() {
		if (superServerFriendlyName != null)
			return superServerFriendlyName;

		String hostName = null;

		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}

		String name = "BubbleUPnP Server";

		if (hostName != null) //noinspection SpellCheckingInspection
			name = String.format("%s (%s)", name, hostName);

		return name;
	}

	public void setHighResAudioTranscodeMode(int highResAudioTranscodeMode) {
		this.highResAudioTranscodeMode = highResAudioTranscodeMode;
		save();
	}

	@CalculatedField    
	public int getHighResAudioTranscodeMode() {
		return highResAudioTranscodeMode;
	}

	@CalculatedField    
	public String getX264Preset() {
		return x264preset;
	}

	@CalculatedField    
	public boolean getDisableAudioVideoTranscoding() {
		return disableAudioVideoTranscoding;
	}

	public void setDisableAudioVideoTranscoding(boolean disableAudioVideoTranscoding) {
		this.disableAudioVideoTranscoding = disableAudioVideoTranscoding;
		save();
	}

	@CalculatedField    
	public boolean getDisableImageTranscoding() {
		return disableImageTranscoding;
	}

    /**
     * Asks the Main singleton, so Main has to be running.
     */
    @CalculatedField    
    public boolean isWebFileCacheDirExisting() {
        return Main.getInstance().getWebFileCacheDir() != null;
    }
	
	/**
	 * True only for a user-set hostname; a name found by reverse DNS does not count.
	 */
	@CalculatedField    
	public boolean isUsingDynDNS() {
		return wanHostname != null;
	}	
	
	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	@CalculatedField    
	public String getWebContextPath() {
		return webContextPath;
	}

	@CalculatedField    
	public boolean getUseNumericIpInStreamURL() {
		return useNumericIpInStreamURL;
	}
	
	public void setAACEncoder(String encoder) {
		this._aacEncoder = encoder;
	}

	public String getAACEncoder() {
		return _aacEncoder;
	}
	
	public void setMP3Encoder(String encoder) {
		this._mp3Encoder = encoder;
	}

	public String getMP3Encoder() {
		return _mp3Encoder;
	}

	public void setOpusEncoder(String opusEncoder) {
		this._opusEncoder = opusEncoder;
	}

	public String getOpusEncoder() {
		return _opusEncoder;
	}

	public String getAC3Encoder() {
		return _ac3Encoder;
	}

	public void setAC3Encoder(String encoder) {
		this._ac3Encoder = encoder;
	}


	public void setEAC3Encoder(String encoder) {
		this._eac3Encoder = encoder;
	}

	public String getEAC3Encoder() {
		return _eac3Encoder;
	}

	
	public boolean getTranscodedAudioSeekable() {
		return transcodeAudioSeekable;
	}
    @CalculatedField
    public boolean getDisableChromecastSupport() {
		return disableChromecastSupport;
	}
    
    @CalculatedField
    public boolean getDisableChromecastTranscodingDiscovery() {
		return disableChromecastTranscodingDiscovery;
	}    
    
    public boolean getDisableGoogleCastDiscovery() {
        return disableGoogleCastDiscovery;
    }

	public boolean getLogGoogleCastMessages() {	return logGoogleCastMessages; }
	
	public void setX264Preset(String value) {
		x264preset = value;
		save();
	}

	public int getFFProbeTimeoutSec() {
		return ffprobeTimeoutSec;
	}
	
	public boolean getDisableUPnPPortForwarding() {
		return disableUPnPPortForwarding;
	}

	public boolean getDisablePreventWindowsSleep() {
		return disablePreventWindowsSleep;
	}

	/**
	 * Orders presets by their position in x264Presets: "fast" against "slow" compares index 4 with
	 * 6 and gives -1. An unknown name has index -1, so it ranks before "ultrafast", and two
	 * unknown names compare equal.
	 */
	public static int compareX264Presets(String preset1, String preset2) {
		int index1 = x264Presets.indexOf(preset1);
		int index2 = x264Presets.indexOf(preset2);
		
		if (index1 < index2)
			return -1;
		
		return index1 == index2 ? 0 : 1;
	}

	/**
	 * Unlike most setters of stored values, this one does not save, so the change reaches the file
	 * only if another save() follows.
	 */
	public void setDisableImageTranscoding(boolean disableImageTranscoding) {
		this.disableImageTranscoding = disableImageTranscoding;
	}

	public File getFFMpegDirFile() {
		return _ffmpegDirFile;
	}

	/**
	 * Runtime only; replaces the directory that commit() derived from the ffmpegDir flag.
	 */
	public void setFFMpegDirFile(File dir) {
		_ffmpegDirFile = dir;
	}

	public File getBinDirFile() {
		return _binDirFile;
	}

	public int getStreamRequestMaxIdleTimeSec() {
		return streamRequestMaxIdleTimeSec;
	}

	public int getMonitorNetworkChangesInterval() {
		return monitorNetworkChangesInterval;
	}

	/**
	 * True only when the option is on and the bitmask from setFFMPEGCapabilities has the SoX bit.
	 */
	public boolean getUseSoxResampler() {
		return useSoxResampler && BitUtils.hasAllFlags(getFFMPEGCapabilities(), FFMPEGCapabilities.SUPPORTS_SOX);
	}

    @CalculatedField
    public boolean getAllowGPUTranscoding() {
		return allowGPUTranscoding;
	}
	
	public void setAllowGPUTranscoding(boolean allowGPUTranscoding) {
        log.info("allow GPU transcoding: " + allowGPUTranscoding);
        this.allowGPUTranscoding = allowGPUTranscoding;
        save();
    }

	public void setDisableChromecastSupport(boolean disableChromecastSupport) {
        log.info("disable Chromecast transcoding support: " + disableChromecastSupport);
        this.disableChromecastSupport = disableChromecastSupport;
        save();
    }


	@CalculatedField
	public boolean getDisableWindowsTrayIcon() {
		return disableWindowsTrayIcon;
	}

	@CalculatedField
	public boolean getDisableCloudFfprobe() {
		return disableCloudFfprobe;
	}

	public String getYoutubeDlDir() {
		return youtubeDlDir;
	}

	@CalculatedField
	public int getTranscodeAudioSeekableMaxTrackDurationSec() {
		return transcodeAudioSeekableMaxTrackDurationSec;
	}

	@CalculatedField
	public String getGPUTranscodingMethod() {
		return GPUTranscodingMethod;
	}

	public void setGPUTranscodingMethod(String method) {
		log.info("GPU Method: " + method);
		GPUTranscodingMethod = method;
		save();
	}

	@CalculatedField
	public String getDsdMimeTypeOverride() {
		return dsdMimeTypeOverride;
	}

	@CalculatedField
	public Boolean getEnableGoogleCastAlbumArt() { return enableGoogleCastAlbumArt; }

	@CalculatedField
	public Boolean getDisableQobuzTidalFullBuffering() { return disableQobuzTidalFullBuffering; }

	/**
	 * Null unless given by flag or in the stored file; no default is filled in here.
	 */
	@Element(required = false)
	@Option(required = false, name = "-connectivityCheckUrl", usage = "URL of the outside server that checks that this server can be reached from the Internet (connectivity test). Default: the vendor's")
	private String connectivityCheckUrl;

	@Element(required = false)
	@Option(required = false, name = "-updateCheckUrl", usage = "URL of the XML-RPC server that describes the latest server version (update check). Default: none, no update check")
	private String updateCheckUrl;

	@CalculatedField
	public String getConnectivityCheckUrl() {
		return connectivityCheckUrl;
	}

	@CalculatedField
	public String getUpdateCheckUrl() {
		return updateCheckUrl;
	}
}
