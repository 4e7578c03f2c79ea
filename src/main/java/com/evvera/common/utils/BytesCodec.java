/*
 * Wraps java.util.Base64 with option flags that are tested bit by bit, so they can be or-ed
 * together. Encoding and decoding must agree on URL_SAFE, while gzip on decode is detected from
 * the data itself.
 */
package com.evvera.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 with option bits: GZIP compresses before encoding, URL_SAFE uses the '-' and '_'
 * alphabet. Decoding gunzips data that starts with the gzip magic unless DONT_GUNZIP is set.
 */
public class BytesCodec {
    public static final int NO_OPTIONS = 0;
    public static final int GZIP = 2;
    public static final int DONT_GUNZIP = 4;
    public static final int URL_SAFE = 16;

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String encodeBytes(byte[] bytes, int options) throws IOException {
        if ((options & GZIP) != 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The try block closes the gzip stream before toByteArray, and closing writes the
            // trailer; reading bos inside the block would give truncated data.
            try (GZIPOutputStream gzos = new GZIPOutputStream(bos)) {
                gzos.write(bytes);
            }
            bytes = bos.toByteArray();
        }
        return ((options & URL_SAFE) != 0 ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(bytes);
    }

    public static byte[] decode(String s, int options) throws IOException {
        byte[] bytes;
        try {
            bytes = ((options & URL_SAFE) != 0 ? Base64.getUrlDecoder() : Base64.getDecoder())
                    .decode(s.getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            throw new IOException("bad base64: " + e.getMessage());
        }
        // The two magic bytes are compared low byte first, the order in which gzip writes them.
        // Plain data that merely starts with those bytes still goes to GZIPInputStream and fails
        // there unless DONT_GUNZIP is set.
        if ((options & DONT_GUNZIP) == 0 && bytes.length >= 2
                && (bytes[0] & 0xff) == (GZIPInputStream.GZIP_MAGIC & 0xff)
                && (bytes[1] & 0xff) == (GZIPInputStream.GZIP_MAGIC >> 8)) {
            try (GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                return gzis.readAllBytes();
            }
        }
        return bytes;
    }

    /**
     * Standard alphabet with gunzip detection on, since NO_OPTIONS leaves DONT_GUNZIP unset.
     */
    public static byte[] decodeBase64(String s) throws IOException {
        return decode(s, NO_OPTIONS);
    }
}
