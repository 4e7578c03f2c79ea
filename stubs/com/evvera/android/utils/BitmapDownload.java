/*
 * Compile-only stand-in for the Android library's image downloader, called on the Android-only image transcode
 * path (never reached on a JVM).
 */
package com.evvera.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import org.apache.http.client.HttpClient;

import java.net.URI;

public class BitmapDownload {

    public BitmapDownload(Context context, HttpClient httpClient) {
        throw new UnsupportedOperationException("Android only");
    }

    public Bitmap download(URI uri, int reqWidth) {
        throw new UnsupportedOperationException("Android only");
    }
}
