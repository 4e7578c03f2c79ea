/*
 * Routes MIME type and extension questions to the audio, video and image tables in that fixed
 * order, and the first non-null answer wins. The "text/srt" subtitle type is handled locally at
 * the end. getMimeTypeAliases and expandAliases build on this to widen a list of types with their
 * equivalent names.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Utilities for mimetypes.
 * 
 */
public class MimeTypes
{
    /** 
     * Returns the file extension of a mimetype. 
     * 
     * @param mimeType a mimetype
     * @return the file extension of mimeType
     */

    public static String toExtension(String mimeType)
    {
        String audioExt = AudioMimeTypes.getExtensionForMimeType(mimeType);
        if (audioExt != null)
            return audioExt;

        String videoExt = VideoMimeTypes.getExtensionForMimeType(mimeType);
        if (videoExt != null)
            return videoExt;

        String imageExt = ImageMimeTypes.getExtension(mimeType);
        if (imageExt != null)
            return imageExt;

        // Reached only when none of the three tables answered. A null mimeType that gets this far
        // throws NullPointerException.
        if (mimeType.equals("text/srt"))
            return "srt";

        return null;
    }

    public static String getFormatName(String mimeType)
    {
        if (AudioMimeTypes.isAudioMimeType(mimeType))
            return AudioMimeTypes.getFormatForMimeType(mimeType);

        if (VideoMimeTypes.isVideoMimeType(mimeType))
            return VideoMimeTypes.getFormatForMimeType(mimeType);

        // Image formats are reported as the upper-case extension, for example "image/jpeg" gives
        // "JPG".
        if (ImageMimeTypes.isImageMime(mimeType))
            return ImageMimeTypes.getUpperExtension(mimeType);

        return "Unknown";
    }

    public static boolean isMediaMime(String mimeType)
    {
        // An audio type counts as media only when AudioMimeTypes.isLosslessMimeType accepts it,
        // and a video type only when VideoMimeTypes.isSupportedContainer does. Image types always
        // return false.
        if (AudioMimeTypes.isAudioMimeType(mimeType))
            return AudioMimeTypes.isLosslessMimeType(mimeType);

        if (VideoMimeTypes.isVideoMimeType(mimeType))
            return VideoMimeTypes.isSupportedContainer(mimeType);

        return false;
    }

    /**
     * Returns the mimetype of a file extension.
     * 
     * @param fileExt a file extension
     * @return the mimetype of fileExt, or null if unknown
     */
    public static String toMimeType(String fileExt)
    {
        if (fileExt == null)
            return null;

        // Lowercasing first lets "JPG" reach ImageMimeTypes.getMimeType as "jpg" and return
        // "image/jpeg", provided no audio or video mapping claims it.
        fileExt = fileExt.toLowerCase(Locale.ROOT);

        String mimeType = AudioMimeTypes.getMimeTypeForExtension(fileExt);
        if (mimeType != null)
            return mimeType;

        mimeType = VideoMimeTypes.getMimeTypeForExtension(fileExt);
        if (mimeType != null)
            return mimeType;

        mimeType = ImageMimeTypes.getMimeType(fileExt);
        if (mimeType != null)
            return mimeType;

        if ("srt".equals(fileExt))
            return "text/srt";

        return null;
    }

    /**
     * Returns the list of mimeType aliases.
     *
     * @param mimeType a mimetype
     * @return list of aliases (or list of 1 if no aliases found)
     */
    public static List<String> getMimeTypeAliases(String mimeType)
    {
        List<String> result;

        result = AudioMimeTypes.getMimeTypesForMimeType(mimeType);
        if (result != null)
            return result;

        result = VideoMimeTypes.getMimeTypes(mimeType);
        if (result != null)
            return result;

        result = ImageMimeTypes.getAlternateMimeTypes(mimeType);
        if (result != null)
            return result;

        // Unrecognised types come back as an immutable one-element list holding the input itself.
        return Collections.singletonList(mimeType);
    }

    public static String getMimeTypeFromUrl(String urlStr)
    {
    	return toMimeType(NetFileUtils.getFileExtension(urlStr));
    }

    /**
     * Keeps first-seen order and drops duplicates, so ["image/jpg", "image/jpeg"] expands to
     * [image/jpg, image/jpeg] rather than four entries. The contains check scans the list
     * linearly.
     */
    public static List<String> expandAliases(List<String> mimeTypes)
    {
        List<String> allMimes = new ArrayList<String>();
        for (String mimeType: mimeTypes) {
            for (String mime : MimeTypes.getMimeTypeAliases(mimeType)) {
                if (!allMimes.contains(mime))
                    allMimes.add(mime);
            }
        }
        return allMimes;
    }
}
