/*
 * Maps audio MIME types, format names and file extensions to one another, and reports whether a
 * format is lossless. A static initializer fills hand-written tables keyed by format name. It then
 * derives the reverse extension table and the per-format alias lists from them, so every lookup
 * reads only these shared static maps. MIME lookups first drop any ';' parameters and then match
 * the rest exactly, so each spelling and case to be recognized must be listed as its own key. An
 * unknown MIME type resolves to the format "Unknown", which no table holds, so lookups chained on
 * it give null or false.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AudioMimeTypes {
	private static final List<String> legacyMpegMimeTypes = Arrays.asList("audio/mp1", "audio/mp2");
			
	static Map<String, String> mimeToFormat = new HashMap<String, String>();
	/**
	 * Formats absent here, such as WMA, count as lossy through the false default in
	 * isLosslessFormat.
	 */
	static Map<String, Boolean> losslessFormats = new HashMap<String, Boolean>();
	/**
	 * Extension values must stay distinct, because the static block inverts this map into
	 * extensionToFormat and a repeated extension would keep only one of its formats.
	 */
	static Map<String, String> formatToExtension = new HashMap<String, String>();
	static Map<String, String> extensionToFormat = new HashMap<String, String>();
	/**
	 * One canonical MIME type per format, used when a format is turned back into a MIME type; each
	 * value is also a key in mimeToFormat, so a canonical type maps back to its own format.
	 */
	static Map<String, String> formatToMime = new HashMap<String, String>();
	/**
	 * Derived from mimeToFormat: each format's list of all its alias spellings, in HashMap
	 * iteration order, which is not fixed.
	 */
	static Map<String, List<String>> formatToMimes = new HashMap<>();

	static {
		// format to losslessness
		losslessFormats.put("MKA", false);
		losslessFormats.put("AC3", false);
		losslessFormats.put("AIFF", true);
		losslessFormats.put("FLAC", true);
		losslessFormats.put("M4A", false);
		losslessFormats.put("Monkey's Audio", true);
		losslessFormats.put("AAC", false);
		losslessFormats.put("MP1", false);
		losslessFormats.put("MP2", false);

		losslessFormats.put("MP3", false);
		losslessFormats.put("Musepack", false);
		losslessFormats.put("OGG", false);
		losslessFormats.put("WAV", true);
		losslessFormats.put("L16", true);
		losslessFormats.put("L24", true);
		losslessFormats.put("WavPack", true);
		losslessFormats.put("TAK", true);
		losslessFormats.put("AMR", false);
		losslessFormats.put("RA", false);
		losslessFormats.put("OPUS", false);
		losslessFormats.put("DFF", true);
		losslessFormats.put("DSF", true);
		losslessFormats.put("DSD", true);

		losslessFormats.put("MPEG-DASH", false);

		formatToExtension.put("MKA", "mka");
		formatToExtension.put("AC3", "ac3");
		formatToExtension.put("AIFF", "aiff");
		formatToExtension.put("FLAC", "flac");
		formatToExtension.put("M4A", "m4a");
		formatToExtension.put("Monkey's Audio", "ape");
		formatToExtension.put("AAC", "aac");
		formatToExtension.put("MP1", "mp1");
		formatToExtension.put("MP2", "mp2");
		formatToExtension.put("MP3", "mp3");
		formatToExtension.put("Musepack", "mpc");
		formatToExtension.put("OGG", "ogg");
		formatToExtension.put("WAV", "wav");
		// L16 and L24 use upper-case extensions, and extension lookups are case-sensitive, so
		// "l16" finds no format.
		formatToExtension.put("L16", "L16");
		formatToExtension.put("L24", "L24");
		formatToExtension.put("WavPack", "wv");
		formatToExtension.put("TAK", "tak");
		formatToExtension.put("AMR", "amr");
		formatToExtension.put("WMA", "wma");
		formatToExtension.put("RA", "ra");
		formatToExtension.put("OPUS", "opus");
		formatToExtension.put("DFF", "dff");
		formatToExtension.put("DSF", "dsf");
		formatToExtension.put("DSD", "dsd");
		formatToExtension.put("MPEG-DASH", "mpd");

		formatToMime.put("MKA", "audio/x-matroska");

		formatToMime.put("AC3", "audio/ac3");
		formatToMime.put("AIFF", "audio/x-aiff");
		formatToMime.put("FLAC", "audio/x-flac");
		formatToMime.put("M4A", "audio/m4a");
		formatToMime.put("Monkey's Audio", "audio/x-ape");
		formatToMime.put("AAC", "audio/aac");

		formatToMime.put("MP1", "audio/mp1");
		formatToMime.put("MP2", "audio/mp2");

		formatToMime.put("MP3", "audio/mpeg");
		formatToMime.put("Musepack", "audio/x-musepack");
		formatToMime.put("OGG", "audio/x-ogg");
		formatToMime.put("WAV", "audio/x-wav");
		formatToMime.put("L16", "audio/L16");
		formatToMime.put("L24", "audio/L24");
		formatToMime.put("WavPack", "audio/x-wavpack");
		formatToMime.put("TAK", "audio/x-tak");
		formatToMime.put("AMR", "audio/amr");
		formatToMime.put("WMA", "audio/x-ms-wma");
		formatToMime.put("RA", "audio/vnd.rn-realaudio");
		formatToMime.put("OPUS", "audio/opus");
		formatToMime.put("DFF", "audio/x-dff");
		formatToMime.put("DSF", "audio/x-dsf");
		formatToMime.put("DSD", "audio/x-dsd");
		formatToMime.put("MPEG-DASH", "application/dash+xml");

		mimeToFormat.put("audio/x-matroska", "MKA");

		mimeToFormat.put("audio/ac3", "AC3");
		mimeToFormat.put("audio/aiff", "AIFF");
		mimeToFormat.put("audio/aifc", "AIFF");
		mimeToFormat.put("audio/x-aifc", "AIFF");
		mimeToFormat.put("application/aiff", "AIFF");
		mimeToFormat.put("audio/x-aiff", "AIFF");
		mimeToFormat.put("application/x-aiff", "AIFF");
		mimeToFormat.put("audio/aif", "AIFF");
		mimeToFormat.put("application/aif", "AIFF");
		mimeToFormat.put("audio/x-aif", "AIFF");
		mimeToFormat.put("application/x-aif", "AIFF");

		mimeToFormat.put("audio/flac", "FLAC");
		mimeToFormat.put("application/flac", "FLAC");
		mimeToFormat.put("audio/x-flac", "FLAC");
		mimeToFormat.put("application/x-flac", "FLAC");

		mimeToFormat.put("audio/ape", "Monkey's Audio");
		mimeToFormat.put("application/ape", "Monkey's Audio");
		mimeToFormat.put("audio/x-ape", "Monkey's Audio");
		mimeToFormat.put("application/x-ape", "Monkey's Audio");
		mimeToFormat.put("audio/monkeysaudio", "Monkey's Audio");
		mimeToFormat.put("application/monkeysaudio", "Monkey's Audio");
		mimeToFormat.put("audio/x-monkeysaudio", "Monkey's Audio");
		mimeToFormat.put("application/x-monkeysaudio", "Monkey's Audio");
		mimeToFormat.put("audio/monkeys-audio", "Monkey's Audio");
		mimeToFormat.put("application/monkeys-audio", "Monkey's Audio");
		mimeToFormat.put("audio/x-monkeys-audio", "Monkey's Audio");
		mimeToFormat.put("application/x-monkeys-audio", "Monkey's Audio");

		mimeToFormat.put("audio/3gpp", "AAC");
		mimeToFormat.put("audio/3gpp2", "AAC");
		mimeToFormat.put("audio/aac", "AAC");
		mimeToFormat.put("audio/aacp", "AAC");
		mimeToFormat.put("audio/x-aac", "AAC");

		mimeToFormat.put("audio/mp4", "M4A");
		mimeToFormat.put("audio/m4a", "M4A");
		mimeToFormat.put("audio/x-mp4", "M4A");
		mimeToFormat.put("application/x-mp4", "M4A");
		mimeToFormat.put("audio/x-m4a", "M4A");
		mimeToFormat.put("application/x-m4a", "M4A");
		mimeToFormat.put("audio/x-m4b", "M4A");
		mimeToFormat.put("application/x-m4b", "M4A");
		mimeToFormat.put("audio/x-m4p", "M4A");
		mimeToFormat.put("application/x-m4p", "M4A");
		mimeToFormat.put("audio/mpeg4", "M4A");
		mimeToFormat.put("application/mpeg4", "M4A");

		mimeToFormat.put("audio/mp1", "MP1");
		mimeToFormat.put("application/mp1", "MP1");
		mimeToFormat.put("audio/mp2", "MP2");
		mimeToFormat.put("application/mp2", "MP2");

		mimeToFormat.put("audio/x-mpegaudio", "MP3");

		mimeToFormat.put("audio/mp3", "MP3");
		mimeToFormat.put("application/mp3", "MP3");
		mimeToFormat.put("audio/x-mp3", "MP3");
		mimeToFormat.put("application/x-mp3", "MP3");
		mimeToFormat.put("audio/x-mpeg", "MP3");
		mimeToFormat.put("audio/mpeg", "MP3");
		mimeToFormat.put("application/mpeg", "MP3");
		mimeToFormat.put("audio/mpeg3", "MP3");
		mimeToFormat.put("audio/x-mpeg3", "MP3");
		mimeToFormat.put("application/mpeg3", "MP3");
		mimeToFormat.put("audio/mpg", "MP3");
		mimeToFormat.put("audio/x-mpg", "MP3");

		mimeToFormat.put("audio/musepack", "Musepack");
		mimeToFormat.put("application/musepack", "Musepack");
		mimeToFormat.put("audio/x-musepack", "Musepack");
		mimeToFormat.put("application/x-musepack", "Musepack");
		mimeToFormat.put("audio/mpc", "Musepack");
		mimeToFormat.put("application/mpc", "Musepack");
		mimeToFormat.put("audio/x-mpc", "Musepack");
		mimeToFormat.put("application/x-mpc", "Musepack");

		mimeToFormat.put("audio/vorbis", "OGG");
		mimeToFormat.put("audio/ogg", "OGG");
		mimeToFormat.put("application/ogg", "OGG");
		mimeToFormat.put("audio/x-ogg", "OGG");
		mimeToFormat.put("application/x-ogg", "OGG");

		mimeToFormat.put("audio/wav", "WAV");
		mimeToFormat.put("application/wav", "WAV");
		mimeToFormat.put("audio/x-wav", "WAV");
		mimeToFormat.put("application/x-wav", "WAV");
		mimeToFormat.put("audio/wave", "WAV");
		mimeToFormat.put("application/wave", "WAV");
		mimeToFormat.put("audio/x-wave", "WAV");
		mimeToFormat.put("application/x-wave", "WAV");

		mimeToFormat.put("audio/wavpack", "WavPack");
		mimeToFormat.put("application/wavpack", "WavPack");
		mimeToFormat.put("audio/x-wavpack", "WavPack");
		mimeToFormat.put("application/x-wavpack", "WavPack");
		mimeToFormat.put("audio/wv", "WavPack");
		mimeToFormat.put("application/wv", "WavPack");
		mimeToFormat.put("audio/x-wv", "WavPack");
		mimeToFormat.put("application/x-wv", "WavPack");
		
		mimeToFormat.put("audio/x-ms-wma", "WMA");		
		mimeToFormat.put("application/x-ms-wma", "WMA");
		mimeToFormat.put("audio/wma", "WMA");
		mimeToFormat.put("application/wma", "WMA");
		
		mimeToFormat.put("audio/lpcm", "L16");
		// Both cases are listed because the lookup does not fold case.
		mimeToFormat.put("audio/L16", "L16");
		mimeToFormat.put("audio/l16", "L16");
		mimeToFormat.put("audio/L24", "L24");
		mimeToFormat.put("audio/l24", "L24");

		mimeToFormat.put("audio/tak", "TAK");
		mimeToFormat.put("audio/x-tak", "TAK");
		mimeToFormat.put("audio/amr", "AMR");
		mimeToFormat.put("audio/vnd.rn-realaudio", "RA");
		mimeToFormat.put("audio/x-pn-realaudio", "RA");
		mimeToFormat.put("audio/opus", "OPUS");
		mimeToFormat.put("audio/x-dff", "DFF");
		mimeToFormat.put("audio/dff", "DFF");
		mimeToFormat.put("audio/x-dsf", "DSF");
		mimeToFormat.put("audio/dsf", "DSF");
		mimeToFormat.put("audio/x-dsd", "DSD");
		mimeToFormat.put("audio/dsd", "DSD");

		mimeToFormat.put("application/dash+xml", "MPEG-DASH");

		// Must run after formatToExtension is complete; it yields entries such as "ape" ->
		// "Monkey's Audio".
		for (Map.Entry<String, String> entry : formatToExtension.entrySet()) {
			extensionToFormat.put(entry.getValue(), entry.getKey());
		}	

        // Groups aliases by format, e.g. FLAC collects audio/flac, application/flac, audio/x-flac
        // and application/x-flac in unspecified order.
        for (Map.Entry<String, String> entry : mimeToFormat.entrySet()) {
        	String mime = entry.getKey();
        	String format = entry.getValue();
        	formatToMimes.computeIfAbsent(format, key -> new ArrayList<>()).add(mime);
        }
	}

	/**
	 * Gives only each format's canonical type, not the aliases, as a view backed by the static map
	 * rather than a copy, so removing from it changes later lookups.
	 */
	public static Collection<String> getAllMimeTypes() {
		return formatToMime.values();
	}
	
	public static String getFormatForMimeType(String mimeType) {
		// strip out optional data appended to MIME type
		String[] arr = StringUtils.split(mimeType, ';');
		// StringUtils.split drops empty tokens, so "" gives an empty array and "Unknown", while
		// ";x" keeps "x" as the type.
		if (arr.length == 0)
			return "Unknown";
		// Only the first token is kept, and it is neither trimmed nor lower-cased:
		// "audio/flac;rate=44100" becomes "audio/flac" -> FLAC, but "Audio/FLAC" or "audio/flac "
		// gives "Unknown".
		mimeType = arr[0];

		String fmt = mimeToFormat.get(mimeType);
		if (fmt == null) {
			return "Unknown";
		}
		return fmt;
	}

	/**
	 * Resolves the type to its format and returns that format's stored alias list itself, e.g.
	 * "audio/mp3" -> MP3 -> every MP3 spelling; an unknown type gives null because "Unknown" has
	 * no list.
	 */
	public static List<String> getMimeTypesForMimeType(String mimeType) {
		return formatToMimes.get(getFormatForMimeType(mimeType));
	}

    /**
     * Exact, case-sensitive format name; an unknown name, including "Unknown", gives null.
     */
    public static String getMimeTypeForFormat(String format) {
        return formatToMime.get(format);
    }

	/**
	 * A missing entry counts as false, so WMA and "Unknown" are reported as lossy.
	 */
	public static boolean isLosslessFormat(String format) {
		Boolean lossless = losslessFormats.get(format);
		if (lossless == null)
			lossless = false;
		return lossless;
	}

	/**
	 * E.g. "audio/x-wav" -> WAV -> true, "audio/mpeg" -> MP3 -> false.
	 */
	public static boolean isLosslessMimeType(String mimeType) {
		return isLosslessFormat(getFormatForMimeType(mimeType));
	}

	private static String getExtensionForFormat(String format) {
		return formatToExtension.get(format);
	}

	/**
	 * "aif" and "oga" are answered first because no format lists them as its extension; other
	 * extensions use the exact, case-sensitive reverse table and give null when absent.
	 */
	public static String getFormatForExtension(String ext) {
		if ("aif".equals(ext))
			return "AIFF";
		if ("oga".equals(ext))
			return "OGG";

		return extensionToFormat.get(ext);
	}
	

	/**
	 * An unrecognized type becomes "Unknown", which has no extension, so the result is null.
	 */
	public static String getExtensionForMimeType(String mimeType) {
		return getExtensionForFormat(getFormatForMimeType(mimeType));
	}
	
    /**
     * True for any alias of DSD, DSF or DFF, e.g. "audio/dsf".
     */
    public static boolean isDsdMimeType(String mimeType) {
        String format = getFormatForMimeType(mimeType);
        return isDsdFormat(format);
    }	
    
    public static boolean isDsdFormat(String format) {
        return "DSD".equals(format) || "DSF".equals(format) || "DFF".equals(format);
    }
    
    public static boolean isAudioMimeType(String mimeType) {
    	
    	if (mimeType == null) {
    		return false;
    	}

    	String[] arr = StringUtils.split(mimeType, ';');
		if (arr.length == 0)
			return false;

		mimeType = arr[0];
		return mimeToFormat.containsKey(mimeType);
	}

	/**
	 * Chains extension -> format -> canonical MIME type, e.g. "oga" -> OGG -> "audio/x-ogg"; an
	 * unknown extension gives null.
	 */
	public static String getMimeTypeForExtension(String ext) {
		String format = getFormatForExtension(ext);

		if (format == null)
			return null;

		return getMimeTypeForFormat(format);		
	}
}
