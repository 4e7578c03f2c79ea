/*
 * Compile-only stand-in for the Android library's bitmap helper, called on the Android-only image transcode path
 * (never reached on a JVM).
 */
package com.evvera.android.utils;

import android.graphics.Bitmap;

import java.io.File;

public class BitmapUtils {

    public static boolean saveBitmap(Bitmap bitmap, File file, int quality) {
        throw new UnsupportedOperationException("Android only");
    }
}
