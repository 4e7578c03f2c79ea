/*
 * Maps a fixed set of image MIME types to file extensions and back. Both "image/jpg" and
 * "image/jpeg" map to "jpg", so the reverse lookup returns "image/jpeg" and getAlternateMimeTypes
 * lists the two as aliases.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ImageMimeTypes
{
    /**
     * Forward lookup table. getMimeType keeps its own if-chain for the reverse direction, so both
     * must be updated together.
     */
    static Map<String, String> mimeToExtension = new HashMap<>();

    static {
        mimeToExtension.put("image/gif", "gif");
        mimeToExtension.put("image/png", "png");
        mimeToExtension.put("image/bmp", "bmp");
        mimeToExtension.put("image/jpg", "jpg");
        mimeToExtension.put("image/jpeg", "jpg");
        mimeToExtension.put("image/mpo", "mpo");
    }

    public static String getExtension(String mimeType)
    {
        return mimeToExtension.get(mimeType);
    }

    public static boolean isImageMime(String mimeType)
    {
        return (mimeType != null) && (mimeToExtension.containsKey(mimeType));
    }

    public static String getUpperExtension(String mimeType)
    {
        String ext = getExtension(mimeType);
        // MIME types not in the table yield the literal "Unknown". For example, "image/png" yields
        // "PNG".
        if (ext == null)
            return "Unknown";
        return ext.toUpperCase(Locale.ROOT);
    }
    
    public static String getMimeType(String ext) 
    {
        // Expects a non-null, lowercase extension, since equals is case-sensitive. "JPG" returns
        // null here.
        if (ext.equals("png"))
            return "image/png";

        if (ext.equals("jpg") || ext.equals("jpeg"))
            return "image/jpeg";

        if (ext.equals("bmp"))
            return "image/bmp";

        if (ext.equals("gif"))
            return "image/gif";

        if (ext.equals("mpo"))
            return "image/mpo";

        return null;
    }

    /**
     * Returns null for non-image types. Otherwise the given type comes first, for example
     * "image/jpeg" gives [image/jpeg, image/jpg].
     */
    public static List<String> getAlternateMimeTypes(String mimeType)
    {
        if (!isImageMime(mimeType))
            return null;

        List<String> mimes = new ArrayList<>();
        mimes.add(mimeType);

        if (mimeType.equals("image/jpg"))
            mimes.add("image/jpeg");

        if (mimeType.equals("image/jpeg"))
            mimes.add("image/jpg");
       
        return mimes;
    }
}
