/*
 * Turns an audio source into raw PCM (WAV or big-endian L16/L24) by running an ffmpeg process and
 * streaming its output over HTTP. A POST carries JSON decode parameters, makeDecodeInfo probes the
 * source and chooses rate, depth, channels and content type, and the result is stored under a
 * random UUID in _decodeInfos and returned as JSON with a decodeUrl. A later GET on
 * stream/<id>.<ext> looks that entry up, or builds one on the fly for a path made by
 * makeTranscodeUrlPath. It then sizes the output, maps a Range offset to an ffmpeg seek, writes
 * any WAV header and runs ffmpeg. While a stream for an item runs, its info is also registered in
 * _currentDecodeInfosByItemId so the curdecodeinfo path can report it.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.WavUtils;
import com.evvera.upnp.media.ProbeResult;
import com.evvera.upnp.media.TrackInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.lang3.StringUtils;
import org.seamless.util.Throwables;
import org.eclipse.jetty.server.Response;

public class FfmpegPCMDecodeServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(FfmpegPCMDecodeServlet.class.getName());
    
	public final static String CONTEXT_PATH = "/ffmpegpcmdecode";  // context path for Jetty
	
    public final static String STREAM_PATH_SEGMENT = "stream";    
    public final static String CUR_DECODE_INFO_PATH_SEGMENT = "curdecodeinfo";

    /**
     * File extensions that pick the output format for paths built by makeTranscodeUrlPath;
     * doStream compares them case-sensitively with equals.
     */
    public static String EXT_WAV = "wav";
    public static String EXT_L16 = "L16";
    
    public static String makeTranscodeUrlPath(String url, String extension) {
    	url = URI.create(url).getPath().substring(1); // remove leading '/'
			
		// encode '/' in the path. It's decoded in doStream.	
		url = StringUtils.replace(url, "/", "*");
		
		return String.format("%s/%s/%s.%s", CONTEXT_PATH, STREAM_PATH_SEGMENT, url, extension);
    }
    
    /**
     * Transient fields are skipped, so JSON sent to clients carries only the public result fields
     * of FFmpegPCMDecodeInfo, while the transient ones stay server-side for doStream.
     */
    final Gson _gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
    
    /**
     * Keyed by makeItemKey(rendererUdn, itemId) and by makeItemKey(rendererUdn, url). Entries
     * exist only while doStream is running ffmpeg for an info that has an itemId. Wrapped as
     * synchronized because requests run on concurrent threads.
     */
    Map<String, FFmpegPCMDecodeInfo> _currentDecodeInfosByItemId = Collections.synchronizedMap(new HashMap<String, FFmpegPCMDecodeInfo>());
    /**
     * Keyed by the UUID handed out in doPost; doStream finds an entry by the file name of
     * stream/<uuid>.<ext> without its extension.
     */
    Map<String, FFmpegPCMDecodeInfo> _decodeInfos = Collections.synchronizedMap(new HashMap<String, FFmpegPCMDecodeInfo>());
    
    static final List<String> unaccurateProbeDurationCodecs = Arrays.asList("mp3", "vorbis", "aac", "aac_fixed", "mpc7", 
    		"mpc8", "wmav1", "wmav2", "wmapro", "wmavoice");
    
    /**
     * Decode request, read from the POST body as JSON or filled in by doStream. A forcedSamplerate
     * of 0 or less and a maxSamplerate of 0 or less (default -1) both mean no constraint. A
     * replaygain of null, empty or "drop" applies no gain filter.
     */
    public static class FFmpegPCMDecodeParams {
    	public String itemId;
    	public String url;
    	public String ext;
    	public boolean supportsL16 = false, supportsL24 = false, supportsWAV = false;
    	public int soxResamplePrecision;
    	public int forcedSamplerate;
    	public int maxSamplerate = -1;
    	public int defaultSamplerate = 44100;
    	public boolean convert24BitTo16Bit = false, downmixMultichannelToStereo = false, convertMonoToStereo = false;
    	public boolean padEndOfTrack;
    	public String replaygain;
    	public Double forcedTrackGain, trackPeak;
    	public String rendererIpAddress; // used to find routable server IP for decode URL
    	public String rendererUdn; 
    	public String networkInterfaceIpForDecodeUrl;
    	public String audioFilter;
    	public Map<String, String> httpHeaders;
    	public int trialDurationSec;
    }

    /**
     * Decode result. Non-transient fields are the JSON answer to clients; transient fields hold
     * what doStream needs to build the ffmpeg command.
     */
    public static class FFmpegPCMDecodeInfo {
    	public String contentType;
    	public int samplerate, channels, bitsPerSample;
    	public Double duration; // nullable
    	public int bytesPerSecond;
    	public String decodeUrl;
    	public boolean hasReplaygainApplied;
    	public Double forcedTrackGain;
    	public boolean isAudioChanged;
    	public boolean isShoutcast;
    	transient String url;
    	transient public String itemId;
    	transient TrackInfo audioStream;
    	transient int soxResamplePrecision;
    	transient Boolean isInputSeekable;
    	transient boolean padEndOfTrack; 
    	transient String replaygain;
    	transient Double trackPeak; 
    	transient String audioFilter;
    	transient public String rendererUdn;
    	transient public Map<String, String> httpHeaders;
    	transient int trialDurationSec;
    }

	/**
	 * Either returns a filled info or sends an error response and returns null, so each caller
	 * must stop when it gets null. A negative probed duration means unknown and is copied into
	 * duration as is.
	 */
	private FFmpegPCMDecodeInfo makeDecodeInfo(HttpServletResponse response, FFmpegPCMDecodeParams params) {
		
		if(params == null || params.url == null) {
			JettyUtils.sendBadRequest(response, "missing url parameter or null params");
			return null;
		}

		if(!(params.supportsL16 || params.supportsWAV)) {
			JettyUtils.sendBadRequest(response, "neither WAV nor L16 supported");
			return null;
		}

		ProbeResult probeResult = FFMpegUtils.getCachedFFProbeInfo(params.url, params.ext, params.httpHeaders, false);
		TrackInfo audioStream = probeResult.getFirstAudioStream();

		if(audioStream == null) {
			JettyUtils.sendInternalError(response, "no audio stream found");
			return null;
		}

		double duration = audioStream.getDuration();
		
		log.info(String.format(Locale.ROOT, "input url: %s, format: %s, ext: %s, codec: %s, samplerate:%s, bits: %s, channels: %d, "
				+ "duration: %fs, ReplayGain (tags): %s, ReplayGain (forced track gain): %f, track peak: %f",
				params.url, probeResult.getFormatInfo().name, params.ext, audioStream.codec, audioStream.sampleRate, 
				audioStream.getBitsPerSample(), audioStream.channels, duration, 
				audioStream.hasReplayGain(), params.forcedTrackGain, params.trackPeak));
		
		// WAV needs a size in its header, so a source of unknown (negative) duration only falls
		// back to WAV when L16 cannot be used.
		boolean useWav = duration >= 0; 
		boolean supportsWAV = params.supportsWAV;

		// unknown duration: prefer L16 when supported
		if(!useWav) {
			// The earlier check guarantees one format is supported, so when L16 is not,
			// supportsWAV is true here anyway.
			supportsWAV = !params.supportsL16;
		}
		
		int samplerate = audioStream.sampleRate;
		
		// A forced rate wins over the max-rate rule. Example: source 96000 Hz, max 48000, default
		// 44100, nothing forced: 96000 > 48000, so the output is 44100 Hz.
		if(params.forcedSamplerate > 0) {
			samplerate = params.forcedSamplerate;
			log.info(String.format(Locale.ROOT, "forced samplerate to specificied parameter: %d Hz", params.forcedSamplerate));
		} else if(params.maxSamplerate > 0 && samplerate > params.maxSamplerate) {
			log.info(String.format(Locale.ROOT, "forced resampling to default samplerate (%d) due to source samplerate > max samplerate (%d > %d)", 
					params.defaultSamplerate, samplerate, params.maxSamplerate));
			samplerate = params.defaultSamplerate;
		}

		if(samplerate != audioStream.sampleRate) { 
			log.info(String.format(Locale.ROOT, "resampling %d Hz to %d Hz", audioStream.sampleRate, samplerate));
		}
		
		// Output is 24-bit only for a 24-bit source without conversion; a source of any other
		// depth is emitted as 16-bit. do16bit marks only the 24-to-16 case for isAudioChanged.
		int bitsPerSample = 16;
		boolean do16bit = false;

		if(audioStream.getBitsPerSample() == 24) {
			if(params.convert24BitTo16Bit) {
				log.info("converting 24-bit to 16-bit");
				do16bit = true;
			} else {
				bitsPerSample = 24;
			}
		}
		
		int channels = audioStream.channels;
		
		if(channels > 2 && params.downmixMultichannelToStereo) {
			log.info("downmixing to stereo");
			channels = 2;
		} else if(channels == 1 && params.convertMonoToStereo) {
			log.info("converting mono to stereo");
			channels = 2;
		}
		
		// Gain counts as applied only when a gain source exists (tags or a forced gain) and the
		// mode is "track" or "album".
		boolean hasReplaygainApplied = (audioStream.hasReplayGain() || params.forcedTrackGain != null) && 
				("track".equals(params.replaygain) || "album".equals(params.replaygain));		
		
		// Tells the client whether the decoded audio differs from the source stream, by format,
		// level or filtering.
		boolean replaceAudioStream = !probeResult.allVideoStreamsPlayable() || 
				 channels != audioStream.channels || // implies downmixing or channel expanding 
				 do16bit ||   					// implies 24 to 16-bit conversion
				 samplerate != audioStream.sampleRate || // implies resampling
				 hasReplaygainApplied ||
				 !StringUtils.isEmpty(params.audioFilter) ||
				 ("m4a".equals(params.ext) && probeResult.getFormatInfo().requiresRemux());
		
		// Example: 44100 Hz, 2 channels, 16-bit is 44100 * 2 * 2 = 176400 bytes per second.
		int bytesPerSecond = WavUtils.getBytesPerSecond(samplerate, channels, bitsPerSample/8);
		
		// WAV size must fit in 32 bits, minus the 0x2C header size

		if(supportsWAV && (long)Math.floor(bytesPerSecond * duration) > 0x00000000FFFFFFFFl - 0x2C) {
			log.info("not using wav due to max size reached");
			supportsWAV = false;
		}

		FFmpegPCMDecodeInfo decodeInfo = new FFmpegPCMDecodeInfo();
		decodeInfo.audioStream = audioStream;
		decodeInfo.bitsPerSample = bitsPerSample;
		decodeInfo.bytesPerSecond = bytesPerSecond;
		decodeInfo.channels = channels;
		// "audio/wav" or the PCM MIME type that WavUtils builds from depth, rate and channels;
		// doStream picks WAV framing by comparing against "audio/wav".
		decodeInfo.contentType = supportsWAV ? "audio/wav" : WavUtils.getPcmMimeType(bitsPerSample, samplerate, channels);
		decodeInfo.duration = duration;
		decodeInfo.hasReplaygainApplied = hasReplaygainApplied;
		decodeInfo.isAudioChanged = replaceAudioStream;
		// May be null, in which case doStream passes no -seekable option to ffmpeg.
		decodeInfo.isInputSeekable = probeResult.isKnownSeekable();
		decodeInfo.isShoutcast = probeResult.isIcyStream();
		decodeInfo.itemId = params.itemId;	
		decodeInfo.padEndOfTrack = params.padEndOfTrack;
		decodeInfo.replaygain = params.replaygain;
		decodeInfo.forcedTrackGain = params.forcedTrackGain;
		decodeInfo.trackPeak = params.trackPeak;
		decodeInfo.audioFilter = params.audioFilter;
		decodeInfo.rendererUdn = params.rendererUdn;
		decodeInfo.soxResamplePrecision = params.soxResamplePrecision;
		decodeInfo.samplerate = samplerate;
		decodeInfo.url = params.url;
		decodeInfo.httpHeaders = params.httpHeaders;
		decodeInfo.trialDurationSec = params.trialDurationSec;
		return decodeInfo;
	}

	/**
	 * An empty body parses to null params, which makeDecodeInfo rejects with a bad request. On
	 * success the info is stored under a fresh UUID and its JSON, including decodeUrl, is the
	 * response.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	String json = null;
    	   	
        try {
	        json = IOUtils.toString(request.getReader());
	        FFmpegPCMDecodeParams params = _gson.fromJson(json, FFmpegPCMDecodeParams.class);

	        String decodedUrl = params == null ? null : params.url;
	        // For URLs containing either listed word, the logged JSON shows a placeholder;
	        // params.url is restored right after, so decoding still uses the real URL.
	        if(decodedUrl != null && (decodedUrl.contains("qobuz") || decodedUrl.contains("tidal"))) {
	        	// don't leak Qobuz or TIDAL URLs in the log
	        	params.url = "suppressed URL";
	        	json = _gson.toJson(params);
	        	params.url = decodedUrl;
	        }

	        log.info("decode params: " + json);

	        // Cleared so the catch block does not log the parameters a second time.
	        json = null; // already logged

	        FFmpegPCMDecodeInfo decodeInfo = makeDecodeInfo(response, params);

	        if(decodeInfo == null) return;
	        
	        String decodeId = UUID.randomUUID().toString();
	        
	        
	        // Address choice order: the interface IP given by the caller, then the server address
	        // routable to the renderer, then the local address this request came in on.
	        String ip = params.networkInterfaceIpForDecodeUrl;
	        
	        if(ip == null) {
	        	if(params.rendererIpAddress != null) {
	        		ip = Config.INSTANCE.getRoutableServerIpAddressFor(params.rendererIpAddress);
	        	}
	        }
	        
			if(ip == null) // fallback: use server address
				ip = request.getLocalAddr();

			decodeInfo.decodeUrl = String.format(Locale.ROOT, "http://%s:%d%s%s/%s.%s", ip,
					request.getLocalPort(), request.getContextPath() + request.getServletPath() + "/", STREAM_PATH_SEGMENT, decodeId,
					AudioMimeTypes.getExtensionForMimeType(decodeInfo.contentType));
	
	
	        _decodeInfos.put(decodeId, decodeInfo);
	    	writeDecodeInfo(response, decodeInfo);
        } catch(Throwable t) {
        	log.warning("doPost() exception: " + t);
        	if(json != null) {
        		log.info("decode params: " + json);
        	}
        	log.warning(Throwables.getStackTraceAsString(t));
        	throw t;
        }
    }

	/**
	 * Shared by POST, curdecodeinfo and the getDecodeInfo query so each returns the same JSON
	 * shape.
	 */
	private void writeDecodeInfo(HttpServletResponse response, FFmpegPCMDecodeInfo decodeInfo) throws IOException {
		String json = _gson.toJson(decodeInfo);
		log.info("decode info: " + json);
		
		response.setContentType("application/json; charset=utf-8");
		response.getWriter().print(json);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			doGetInternal(request, response);
		} catch(Throwable t) {
			log.warning("doGet() exception: " + t);
			log.warning(Throwables.getStackTraceAsString(t));
			throw t;
		}
	}	    
    
	/**
	 * StringUtils.split drops empty tokens, so "/stream//x" still gives ["stream", "x"]; a null
	 * path info gives null and a bad request.
	 */
	private void doGetInternal(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String path = request.getPathInfo();
        String[] segments = StringUtils.split(path, '/');
    	if(segments == null || segments.length == 0) {
    		JettyUtils.sendBadRequest(response, String.format("bad request path: %s", path));
    		return;
    	}

    	String segment = segments[0];
    	
    	if(STREAM_PATH_SEGMENT.equals(segment)) { 
    		if(segments.length != 2) {
    			JettyUtils.sendBadRequest(response, String.format("bad request path: %s", path));
        		return;	    			
    		}

	    	doStream(request, response, segments[1]);
    		return;
    	}

    	if(CUR_DECODE_INFO_PATH_SEGMENT.equals(segment)) {
	    	doCurDecodeInfo(request, response);
	    	return;
	    }
        
    	
		JettyUtils.sendBadRequest(response, "bad request path");
	}

	/**
	 * Used for both item ids and source URLs; a null part formats as "null".
	 */
	private static String makeItemKey(String rendererUdn, String itemId) {
		return String.format("%s_%s", rendererUdn, itemId);
	}

	/**
	 * Finds an entry only while doStream is running ffmpeg for that key, and both query parameters
	 * are required. Because doStream also stores each entry under rendererUdn_url, an itemId
	 * parameter holding the source URL matches too.
	 */
	public void doCurDecodeInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String itemId = request.getParameter("itemId");	
    	if(itemId == null) {
    		JettyUtils.sendBadRequest(response, "bad request, missing itemId parameter");
    		return;
    	}
    	
		String rendererUdn = request.getParameter("rendererUdn");	
    	if(rendererUdn == null) {
    		JettyUtils.sendBadRequest(response, "bad request, missing rendererUdn parameter");
    		return;
    	}
    	
    	String key = makeItemKey(rendererUdn, itemId);

    	FFmpegPCMDecodeInfo decodeInfo = _currentDecodeInfosByItemId.get(key);
    	if(decodeInfo == null) {
    		JettyUtils.sendNotFoundError(response, String.format("no current decode info found for item key: %s", key));
    		return;    		
    	}
    	
    	writeDecodeInfo(response, decodeInfo);
	}

	/**
	 * Serves either a stored decode (UUID name) or a one-off transcode ('*'-encoded path), then
	 * writes headers, any WAV header and the ffmpeg output.
	 */
	public void doStream(HttpServletRequest request, HttpServletResponse response, final String fileSpec) throws IOException {

		boolean isItemId = false;
		FFmpegPCMDecodeInfo decodeInfo;
		
		// UUID strings hold only hex digits and '-', so a '*' reliably marks a path from
		// makeTranscodeUrlPath.
		if(fileSpec.contains("*")) {
			// path encoded by makeTranscodeUrlPath
			String ext = NetFileUtils.getFileExtension(fileSpec);
			
			// An extension that is neither "wav" nor "L16" leaves both flags false, and
			// makeDecodeInfo answers with a bad request.
			boolean supportsL16 = EXT_L16.equals(ext);
			boolean supportsWAV = EXT_WAV.equals(ext);

			// The source is fetched back from this same server over loopback at the port the
			// request arrived on.
			String url = String.format(Locale.ROOT, "http://127.0.0.1:%d/%s", request.getLocalPort(), 
					StringUtils.replace(NetFileUtils.removeFileExtension(fileSpec),"*", "/")); 

			// Fixed settings for this mode: 44100 Hz, stereo, at most 16-bit, no gain and no
			// custom filter.
			FFmpegPCMDecodeParams params = new FFmpegPCMDecodeParams();
			params.convert24BitTo16Bit = true;
			params.convertMonoToStereo = true;
			params.downmixMultichannelToStereo = true;
			params.ext = NetFileUtils.getFileExtension(url);
			params.forcedSamplerate = 44100;
			params.maxSamplerate = 44100;
			params.defaultSamplerate = 44100;
			params.itemId = null;
			params.padEndOfTrack = true;
			params.replaygain = null;
			params.audioFilter = null;
			params.soxResamplePrecision = 0;
			params.supportsL16 = supportsL16;
			params.supportsWAV = supportsWAV;
			params.url = url;
			
			decodeInfo = makeDecodeInfo(response, params);
	        if(decodeInfo == null) return;		
		} else {
	    	final String key = NetFileUtils.removeFileExtension(fileSpec);
			decodeInfo = _decodeInfos.get(key);
	
	    	if(decodeInfo == null) {
				JettyUtils.sendBadRequest(response, "bad request: cannot find decode info");
				return;
			}		

	    	// Only POST-created infos can carry an itemId; the '*' mode always has none, so it is
	    	// never registered for curdecodeinfo.
	    	isItemId = (decodeInfo.itemId != null);
		}

		// With getDecodeInfo=true the caller gets the JSON description instead of audio, and
		// ffmpeg is not started.
		if(JettyUtils.getBooleanRequestParameter(request, "getDecodeInfo", false)) {
	    	writeDecodeInfo(response, decodeInfo);
	    	return;
		}
	    	
    	// Uses the probed source duration, before any trial limit.
    	boolean duration_is_known = decodeInfo.audioStream.getDuration() >= 0;  // unknown duration (ie shoutcast): no range support
    	boolean isWav = decodeInfo.contentType.equals("audio/wav");
    	
    	
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "close");
        response.setHeader("Accept-Ranges", duration_is_known ? "bytes" : "none");
        response.setContentType(decodeInfo.contentType);
        JettyUtils.handleGetContentFeaturesHeader(request, response, decodeInfo.contentType);

	    // HEAD gets the headers only, with no length.
	    if("HEAD".equals(request.getMethod())) {
	    	response.setContentLength(-1);
	    	return;
	    }

		List<String> args = new ArrayList<String>();
		
		
		// Raw big-endian PCM input has no header, so its format, rate and channels must come
		// before -i; a 24-bit source gives "s24be".
		if("L16".equals(decodeInfo.audioStream.codec) || "L24".equals(decodeInfo.audioStream.codec)) {
			args.addAll(Arrays.asList("-f", String.format(Locale.ROOT, "s%dbe", decodeInfo.audioStream.getBitsPerSample()), "-ar", 
				String.valueOf(decodeInfo.audioStream.sampleRate), "-ac", String.valueOf(decodeInfo.audioStream.channels)));	        			
		}		
		
		
		// WAV data is little-endian, L16/L24 big-endian: 24-bit WAV gives "s24le", 16-bit L16
		// gives "s16be".
		String fmtOption = String.format(Locale.ROOT, "s%d%se", decodeInfo.bitsPerSample, isWav ? "l": "b");
		
		
		args.addAll(Arrays.asList("-i", decodeInfo.url,
	            "-vn",
				"-f", fmtOption,
				"-ar", String.valueOf(decodeInfo.samplerate),
				"-ac",  String.valueOf(decodeInfo.channels)
				));
	        
		// Placed after -i, so -t limits the output length.
		if(decodeInfo.trialDurationSec > 0) {
			args.addAll(Arrays.asList("-t", String.valueOf(decodeInfo.trialDurationSec)));
		}				

						
		// The soxr resampler needs both the global setting and a precision above 0.
		boolean canUseSoxResampler = Config.INSTANCE.getUseSoxResampler() && decodeInfo.soxResamplePrecision > 0;
        
		// Maps only the probed audio stream of input 0; any later inputs are not mapped here.
		args.addAll(Arrays.asList("-map", String.format(Locale.ROOT, "0:%d", decodeInfo.audioStream.index)));


		final int bytesPerSecond = WavUtils.getBytesPerSecond(decodeInfo.samplerate, decodeInfo.channels, decodeInfo.bitsPerSample/8);
        
		int wavHeaderLength = isWav ? 0x2C : 0;
		
        long contentLength = -1;
        
        double duration = decodeInfo.audioStream.getDuration();
        
        // Example: a 30 s trial on a 200 s track sizes the output for 30 s. An unknown (negative)
        // duration stays negative.
        if(decodeInfo.trialDurationSec > 0) {
        	duration = Math.min(decodeInfo.trialDurationSec, duration);
        }

        // Bytes per sample frame: stereo 24-bit is 2 * 24 / 8 = 6.
        final int frameSize = decodeInfo.channels * decodeInfo.bitsPerSample/8;
        
        if(duration >= 0) {
        	// Example: 264600 B/s (stereo 24-bit, 44100 Hz) for 1.0001 s floors to 264626, which
        	// is rounded up to 264630, a multiple of 6.
        	contentLength = (long)Math.floor(bytesPerSecond * duration);
        	
        	// round up to a frame boundary
        	while(contentLength % frameSize != 0) {
        		contentLength++;
        	}
        
        } else if(isWav) {
        	// largest possible WAV content length
        	contentLength = 0x00000000FFFFFFFFl - wavHeaderLength;
        }
        
        // -1 marks "no Range header".
        final long minOffset = -1;
        long bytesToSkip = minOffset;
        
        String rangeHeader = request.getHeader("Range");
        
        if(rangeHeader != null) {
        	log.info("Range request: " + rangeHeader);

			// Only the start of a "bytes=N-" range is read; an end such as "bytes=100-200" is
			// ignored, and a suffix form like "bytes=-500" does not match and gets 416.
			Pattern rangePattern = Pattern.compile("^bytes=(\\d+)-");
        	Matcher matcher = rangePattern.matcher(rangeHeader);
        	if(!matcher.find() || matcher.groupCount() != 1) {
    			log.warning("cannot handle range request: " + rangeHeader);
    			response.setStatus(416); // requested range not satisfiable
    			return;        		
        	}
        	
        	try {
        		// A number too large for a long throws and gets 416.
        		bytesToSkip = Long.parseLong(matcher.group(1));
        	} catch (NumberFormatException e) {
    			response.setStatus(416); // requested range not satisfiable
    			return;        		        		
        	}
        }

        
        if(bytesToSkip > 0) {
	        // A nonzero offset needs a known size, and a WAV offset inside the 44-byte header
	        // cannot be mapped to audio.
	        if(!duration_is_known || (isWav && bytesToSkip < wavHeaderLength)) {
	        	log.warning("cannot handle range request: " + rangeHeader);
	        	response.setStatus(416); // requested range not satisfiable
	        	return;        		
	        }
	        
        	long originalContentLength = contentLength;
	        
	        // Example: WAV with 1764000 data bytes and Range "bytes=176444-": total 1764044,
	        // Content-Range "bytes 176444-1764043/1764044", and 1587600 bytes remain, all audio
	        // since the header is not resent.
	        contentLength = wavHeaderLength + originalContentLength - bytesToSkip;

        	long totalLength = wavHeaderLength + originalContentLength;
	        response.setStatus(206);
	        response.setHeader("Content-Range", String.format(Locale.US, "bytes %d-%d/%d", bytesToSkip, totalLength - 1, totalLength));
	        
	        // convert skip bytes to PCM seek seconds
	        double seekSeconds = WavUtils.getDuration(bytesToSkip - wavHeaderLength, bytesPerSecond);
	        
	        // Put before -i, so ffmpeg seeks in the input. The seek time is the byte offset past
	        // the header converted to seconds by WavUtils.getDuration.
	        args.addAll(0, Arrays.asList("-ss", String.format(Locale.ROOT, "%f", seekSeconds)));
	        
	        // the WAV header is not sent again when seeking
	        wavHeaderLength = 0;

        } else if(bytesToSkip == 0) {
        	if(duration_is_known) {

	        	long totalLength = wavHeaderLength + contentLength;
	        	  
	        	  response.setStatus(206);
	        	  response.setHeader("Content-Range", String.format(Locale.US, "bytes 0-%d/%d", totalLength - 1, totalLength));
        	  }
        } else {
        	// no range: set offset to start of content
        	bytesToSkip = 0;
        }
       

        // The header is written only when streaming from offset 0 and carries the audio data size,
        // or the maximum for an unknown duration.
        if(bytesToSkip == 0 && isWav) {
        	IOUtils.write(WavUtils.createWavHeader(decodeInfo.samplerate, decodeInfo.channels, decodeInfo.bitsPerSample, contentLength), response.getOutputStream());
        
        	log.info("written WAV header");
        }

        // The length covers the header plus the data. Jetty's Response is used so it can be set as
        // a long value.
        if(contentLength != -1) {
            log.info("Content-Length: " + (wavHeaderLength + contentLength));
            
            ((Response) response).setLongContentLength(wavHeaderLength + contentLength);
        }

        // Filter order in the -af chain: soxr resampling, then gain, then the caller's filters.
        List<String> audioFilters = new ArrayList<String>();
        
        if(canUseSoxResampler) {
        	audioFilters.add(String.format(Locale.ROOT, "aresample=resampler=soxr:precision=%d", decodeInfo.soxResamplePrecision));
        }
        
        // With no forced gain, ffmpeg applies gain from the tags in the given mode. A positive
        // forced gain is capped at 1/peak: +6 dB gives 10^0.3 ≈ 1.995, and a peak of 0.8 caps it
        // to 1.25. Zero or negative gain goes straight through in dB.
        if(!StringUtils.isEmpty(decodeInfo.replaygain) && !"drop".equals(decodeInfo.replaygain)) {
        	if(decodeInfo.forcedTrackGain == null) {
        		audioFilters.add(String.format("volume=replaygain=%s", decodeInfo.replaygain));
        	} else if(decodeInfo.forcedTrackGain > 0) {
        		if(decodeInfo.trackPeak == null) {
        			log.warning("missing track peak, not applying gain");
        		} else {
                	// gain is specified in dB, ffmpeg volume filter accepts value as a ratio to be multiplied (not dB) 
    				double ratio = Math.pow(10, decodeInfo.forcedTrackGain / 20);
    				ratio = Math.min(ratio, 1.0/decodeInfo.trackPeak);
                	
                	// use Locale.ROOT to force double to be stringified to something ffmpeg understands
                	audioFilters.add(String.format(Locale.ROOT, "volume=%f", ratio));
        		}
        	} else {
            	// for negative dB gain:  just use the dB value instead (e.g. volume=-6dB)
            	audioFilters.add(String.format(Locale.ROOT, "volume=%fdB", decodeInfo.forcedTrackGain)); 
        	}
        	
        }

        // Syntax: "<filters> convOut=<dir/glob> <filter>". Text before the marker is a normal
        // filter chain. After it must come exactly two whitespace-separated tokens, so the path
        // has to follow the marker directly, since leading whitespace adds an empty token.
        if(!StringUtils.isEmpty(decodeInfo.audioFilter)) {
        	final String convOutMarker = "convOut=";
        	
	        int convOutIndex = decodeInfo.audioFilter.indexOf(convOutMarker);
	        if(convOutIndex == -1) {
	        	audioFilters.add(decodeInfo.audioFilter);
	        } else {
	        	String filters2 = decodeInfo.audioFilter.substring(0, convOutIndex).trim();
	        	
	        	if(!StringUtils.isEmpty(filters2)) {
					audioFilters.add(filters2);	        		
	        	}
	        	
	        	String convOutSpec = decodeInfo.audioFilter.substring(convOutIndex + convOutMarker.length());
	        	
	        	List<String> l = Arrays.asList(convOutSpec.split("\\s+"));
	        	if(l.size() != 2) {
	        		log.warning("bad convOut= spec, ignoring: " + convOutSpec);
	        	} else {
	        		String convolutionFile = getConvolutionFile(l.get(0), decodeInfo.samplerate);
	        		if(convolutionFile == null) {
	        			log.warning("could not find suitable convolution file matching input samplerate");
	        		} else {
	        			String convFilter = l.get(1);
		        			
	        			// Inserted right after the first input's URL, making the convolution file
	        			// input 1. Options placed before that first -i do not move it, because
	        			// indexOf finds the earliest "-i".
	        			int index = args.indexOf("-i");
	        			args.addAll(index + 2, Arrays.asList("-i", convolutionFile));
	        			audioFilters.add(convFilter);
	        		}
	        	}
	        }

        }
        
        // This runs after -ss is added, so a seek request always gets "-seekable 1" placed in
        // front of the input options.
        if(decodeInfo.isInputSeekable != null) {
        	boolean isSeekable = decodeInfo.isInputSeekable;
        	
      		if(args.contains("-ss")) {
        		isSeekable = true;
        		log.info("forcing -seekable 1 due to seek request");
        	}
        	
        	args.addAll(0, Arrays.asList("-seekable", isSeekable ? "1" : "0"));
        }

        if(!audioFilters.isEmpty()) {
        	args.addAll(Arrays.asList("-af", StringUtils.join(audioFilters, ",")));
        }
        
        // Final layout: ffmpeg [headers] [-seekable] [-ss] [raw input format] -i url [-i conv] -vn
        // -f -ar -ac [-t] -map [-af] -, where "-" sends the output to stdout.
        args.addAll(0, FFMpegUtils.getHeadersParam(decodeInfo.httpHeaders));

        args.add(0, "ffmpeg");
        args.add("-");
        
        String itemKey = null, currentUrlKey = null;

        // Registration lasts only while runFFMPEG runs; the finally block removes both keys. Two
        // concurrent streams with the same key share one entry, and the first to end removes it.
        try {
        	if(isItemId) {
        		itemKey = makeItemKey(decodeInfo.rendererUdn, decodeInfo.itemId);
        		currentUrlKey = makeItemKey(decodeInfo.rendererUdn, decodeInfo.url);

        		_currentDecodeInfosByItemId.put(itemKey, decodeInfo);
        		_currentDecodeInfosByItemId.put(currentUrlKey, decodeInfo);
        	}
        	
        	long allowedWrittenExceedance = 0;
        	
        	    // stagefright user agents: allow one extra frame on 24-bit range requests
            if(bytesToSkip > 0 && decodeInfo.bitsPerSample == 24) {
                String userAgent = request.getHeader("User-Agent");
	            if( userAgent != null && userAgent.startsWith("stagefright")) {
	                  allowedWrittenExceedance = decodeInfo.channels;
	            }
	        }
        	
			// Output goes straight to the response stream; only a non-negative written count is
			// checked against the advertised length.
			long written = FFMpegUtils.runFFMPEG(args, response.getOutputStream(), 0, allowedWrittenExceedance, 0);
			            
            if(written >= 0 && duration_is_known) {
	            // Compares against the advertised audio size, or for a range request the remaining
	            // bytes. Zero bytes are silence in signed PCM, so padding keeps the byte count
	            // equal to Content-Length unless the request sets padEndOfTrack=false.
	            long lessCount = contentLength - written;
	            
	            if(lessCount > 0) {
	            	log.info(String.format(Locale.ROOT, "written %d less audio bytes than computed size: computed: %d bytes, written: %d bytes",
	            			lessCount, contentLength, written));
	            	
	            	if(JettyUtils.getBooleanRequestParameter(request, "padEndOfTrack", true)) {
	            		IOUtils.copyLarge(new NullInputStream(lessCount), response.getOutputStream());
	            		log.info("padded end of track with silence");
	            	}
	            	            	
	            } else if(lessCount < 0) {
	            	log.warning(String.format(Locale.ROOT, "written %d more audio data bytes than computed size: computed: %d bytes, written: %d bytes",
	            			-lessCount, contentLength, written));
	            }
            } 
        } finally {
    	  	if(isItemId) {
    	  		_currentDecodeInfosByItemId.remove(itemKey);    
        	  	_currentDecodeInfosByItemId.remove(currentUrlKey);
    	  	}
        }
	}

	/**
	 * Scan cache for getConvolutionFile, guarded by that method being synchronized.
	 */
	String currentConvFileSpec;
	Map<Integer, String>convFilesBySamplerate;
	
	/**
	 * The spec is a directory plus a file-name glob. The directory tree is walked recursively and
	 * rescanned only when the spec changes. Each matching file is probed and stored by sample
	 * rate, and a later file with the same rate replaces an earlier one. Selection takes the
	 * lowest rate at or above the input, else the highest. Example: files at 44100 and 96000 Hz:
	 * input 48000 or 192000 gives 96000, input 44100 gives 44100.
	 */
	private synchronized String getConvolutionFile(String convFileSpec, int samplerate) {
		String pattern = NetFileUtils.substringAfterLast(convFileSpec, File.separatorChar);
		
		if(!convFileSpec.equals(currentConvFileSpec)) {
			currentConvFileSpec = convFileSpec;
			convFilesBySamplerate = new HashMap<Integer, String>();			
			
	        final PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
	
	        try {
				Files.walkFileTree(Paths.get(NetFileUtils.substringBeforeLast(convFileSpec, File.separatorChar)), new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {					
						if(pathMatcher.matches(path.getFileName())) {							
							try {
								ProbeResult probeResult = new ProbeResult(null, FFMpegUtils.getFFmpegTextOuput("ffprobe", 
								Arrays.asList("-show_format", "-show_streams", "-i", path.toString())), false, Boolean.FALSE, false);
								TrackInfo audioStream = probeResult.getFirstAudioStream();
								
								if(audioStream == null) {
									log.warning(String.format("getConvolutionFile: %s: cannot get samplerate", path));
									return FileVisitResult.CONTINUE;
								}
								
								log.info(String.format(Locale.ROOT, "getConvolutionFile: added '%s', samplerate=%d", path, audioStream.sampleRate));
								convFilesBySamplerate.put(audioStream.sampleRate, path.toString());
							} catch(IOException e) {
								log.warning(String.format("getConvolutionFile: %s: failed to probe", e));
							}
						}
						
						return FileVisitResult.CONTINUE;
					}
					
					@Override
					public FileVisitResult visitFileFailed(Path file, IOException exc) {
						// Unreadable files are skipped, so one bad entry does not stop the scan.
						return FileVisitResult.CONTINUE;
					}
	        	});
	        } catch (IOException e) {
	            // currentConvFileSpec is already set at this point, so a later call with the same
	            // spec does not rescan and uses whatever entries were gathered before the failure.
	            log.warning("getConvolutionFile: " + e);
	        	return null;
	        }			
		}
		
		// No matching, probeable file was found, so the caller logs this and skips convolution.
		if(convFilesBySamplerate.isEmpty()) {
			return null;
		}

		List<Integer> samplerates = new ArrayList<Integer>(convFilesBySamplerate.keySet());
		Collections.sort(samplerates);

		int chosenSamplerate = samplerates.get(samplerates.size() - 1); // default to max samplerate
		
		for(Integer samplerateKey: samplerates) {
			if(samplerateKey >= samplerate) {
				chosenSamplerate = samplerateKey;
				break;
			}
		}

		log.info(String.format(Locale.ROOT, "getConvolutionFile: input samplerate: %d, found samplerate: %d", samplerate, chosenSamplerate));
		return convFilesBySamplerate.get(chosenSamplerate);
	}
}
