/*
 * Maps video MIME types, container format names and file extensions to one another. A static
 * initializer fills the MIME-to-format and format-to-extension tables by hand and derives the
 * other three from them, so lookups only read shared static maps. MIME lookups drop any ';'
 * parameters and lower-case the rest before matching, while extension and format lookups are
 * exact. An unrecognized MIME type resolves to the format "Unknown", which has no entries, so
 * lookups chained on it give null.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VideoMimeTypes {
    /**
     * Keys must be lower-case, since lookups lower-case the input first; insertion order is kept
     * and decides which alias becomes canonical.
     */
    static Map<String, String> mimeToFormat = new LinkedHashMap<String, String>();
    static Map<String, String> formatToExtension = new HashMap<String, String>();
    static Map<String, String> extensionToFormat = new HashMap<String, String>();
    static Map<String, String> formatToMime = new HashMap<String, String>();
    static Map<String, List<String>> formatToMimes = new HashMap<>();
    
    static {
        mimeToFormat.put("video/vnd.dlna.mpeg-tts", "MPEG2");
        mimeToFormat.put("video/mpeg2", "MPEG2");
        mimeToFormat.put("video/mpeg", "MPEG");
        mimeToFormat.put("application/vnd.apple.mpegurl", "HLS");
        mimeToFormat.put("application/x-mpegurl", "HLS");
        mimeToFormat.put("video/x-m4v", "M4V");
        mimeToFormat.put("video/mp4v-es", "MP4");
        mimeToFormat.put("video/mp4", "MP4");
        mimeToFormat.put("video/mp2ts", "TS");
        mimeToFormat.put("video/mp2t", "TS");
        mimeToFormat.put("video/quicktime", "MOV");
        mimeToFormat.put("video/x-ms-wmv", "WMV");
        mimeToFormat.put("video/x-ms-asf", "ASF");
        mimeToFormat.put("video/x-ms-video", "AVI");
        mimeToFormat.put("video/divx", "DIVX");
        mimeToFormat.put("video/vnd.divx", "DIVX");
        mimeToFormat.put("video/x-divx", "DIVX");
        mimeToFormat.put("video/x-ms-avi", "AVI");
        mimeToFormat.put("video/avi", "AVI");
        mimeToFormat.put("video/x-msvideo", "AVI");
        mimeToFormat.put("video/x-mkv", "MKV");
        mimeToFormat.put("video/mkv", "MKV");
        mimeToFormat.put("video/x-matroska", "MKV");
        mimeToFormat.put("video/ogg", "OGG");
        mimeToFormat.put("video/3gpp", "3GP");
        mimeToFormat.put("video/webm", "WEBM");
        mimeToFormat.put("application/flv", "FLV");
        mimeToFormat.put("video/x-flv", "FLV");
        mimeToFormat.put("video/flv", "FLV");
        mimeToFormat.put("video/wtv", "WTV");
        mimeToFormat.put("application/vnd.rn-realmedia-vbr", "RMVB");
        mimeToFormat.put("video/vnd.rn-realvideo", "RV");
        mimeToFormat.put("application/vnd.rn-realmedia", "RM");

        formatToExtension.put("MPEG", "mpg");
        formatToExtension.put("MPEG2", "m2v");
        formatToExtension.put("HLS", "m3u8");
        formatToExtension.put("MP4", "mp4");
        formatToExtension.put("M4V", "m4v");
        formatToExtension.put("TS", "ts");
        formatToExtension.put("MOV", "mov");
        formatToExtension.put("WMV", "wmv");
        formatToExtension.put("ASF", "asf");
        formatToExtension.put("AVI", "avi");
        formatToExtension.put("MKV", "mkv");
        formatToExtension.put("OGG", "ogv");
        formatToExtension.put("WEBM", "webm");
        formatToExtension.put("FLV", "flv");
        formatToExtension.put("WTV", "wtv");
        formatToExtension.put("M2TS", "m2ts");
        formatToExtension.put("3GP", "3gp");
        formatToExtension.put("DIVX", "divx");
        formatToExtension.put("RMVB", "rmvb");
        formatToExtension.put("RV", "rv");
        formatToExtension.put("RM", "rm");

        // Later puts overwrite earlier ones, so the last alias listed for a format becomes its
        // canonical type, e.g. AVI -> "video/x-msvideo", MPEG2 -> "video/mpeg2", TS ->
        // "video/mp2t".
        for (Map.Entry<String, String> entry : mimeToFormat.entrySet()) {
            formatToMime.put(entry.getValue(), entry.getKey());
        }

        for (Map.Entry<String, String> entry : formatToExtension.entrySet()) {
            extensionToFormat.put(entry.getValue(), entry.getKey());
        }
        // Replaces the inverted "m2ts" -> M2TS entry, so that extension resolves to TS, and adds
        // "mts", which no format lists.
        extensionToFormat.put("m2ts", "TS");
        extensionToFormat.put("mts", "TS");


        // Aliases are grouped in insertion order, e.g. AVI collects video/x-ms-video,
        // video/x-ms-avi, video/avi and video/x-msvideo.
        for (Map.Entry<String, String> entry : mimeToFormat.entrySet()) {
            String mime = entry.getKey();
            String format = entry.getValue();
            formatToMimes.computeIfAbsent(format, key -> new ArrayList<>()).add(mime);
        }
        // Runs after grouping, when the MP4 list exists; video/3gpp joins MP4's aliases yet still
        // maps to 3GP, so getMimeTypes("video/mp4") includes it while getMimeTypes("video/3gpp")
        // returns only [video/3gpp].
        formatToMimes.get("MP4").add("video/3gpp");
    }

    /**
     * Returns the stored alias list itself, not a copy; an unknown type gives null.
     */
    public static List<String> getMimeTypes(String mimeType) {
        return formatToMimes.get(getFormatForMimeType(mimeType));
    }

    public static String getFormatForMimeType(String mimeType) {
        // strip out optional data appended to MIME type
        String[] arr = StringUtils.split(mimeType, ';');
        // StringUtils.split returns null for null input, so a null type also becomes "Unknown".
        if (arr == null || arr.length == 0) {
            return "Unknown";
        }
        mimeType = arr[0];

        // Root-locale lower-casing lets "Video/MP4; codecs=x" match video/mp4; the token before
        // ';' is not trimmed.
        String fmt = mimeToFormat.get(mimeType.toLowerCase(Locale.ROOT));
        if (fmt == null) {
            return "Unknown";
        }
        return fmt;
    }

    public static String getMimeTypeForFormat(String format) {
        return formatToMime.get(format);
    }

    public static boolean isSupportedContainer(String format) {
        return false;
    }

    private static String getExtensionForFormat(String format) {
        return formatToExtension.get(format);
    }

    /**
     * "m4v" is answered first, so it gives MP4 rather than the inverted M4V entry and
     * getMimeTypeForExtension("m4v") yields "video/mp4".
     */
    public static String getFormatForExtension(String ext) {
        if ("m4v".equals(ext))
            return "MP4";
        return extensionToFormat.get(ext);
    }

    /**
     * E.g. "video/x-msvideo" -> AVI -> "avi"; an unknown type gives null.
     */
    public static String getExtensionForMimeType(String mimeType) {
        return getExtensionForFormat(getFormatForMimeType(mimeType));
    }

    public static boolean isVideoMimeType(String mimeType) {
        // Parameters after ';' are stripped, as in getFormatForMimeType.
        return mimeType != null && mimeToFormat.containsKey(StringUtils.substringBefore(mimeType, ";").toLowerCase(Locale.ROOT));
    }

    /**
     * E.g. "mts" -> TS -> "video/mp2t"; an unknown extension gives null.
     */
    public static String getMimeTypeForExtension(String ext) {
        String format = getFormatForExtension(ext);

        if (format == null)
            return null;

        return getMimeTypeForFormat(format);
    }
}
