/*
 * Checks that DefaultTextCodec turns a URL and MIME type into a URL-safe, compressed path name
 * with an extension, and that parseProxyPath restores the URL, restores the MIME prefix when the
 * flag is set, and returns null for a malformed path.
 */
package com.evvera.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class DefaultTextCodecTest {
    private final DefaultTextCodec codec = new DefaultTextCodec();

    @Test
    void proxyPathRoundTripIsUrlSafeAndCompressed() throws Exception {
        // 300 repeated characters make the URL long and repetitive, so compression shows in the
        // length check.
        String url = "http://192.168.1.10:8200/MediaItems/22.mp3?a=1&b=2&c=" + "x".repeat(300);
        String path = codec.encodePath(url, "audio/mpeg", false);

        assertTrue(path.endsWith(".mp3"));
        String name = path.substring(0, path.length() - 4);
        assertFalse(name.contains("/") || name.contains("+"), name);
        // The name must be under half the length of plain Base64 of the URL, which holds only if
        // the data is compressed before encoding.
        assertTrue(name.length() < Base64.getEncoder().encodeToString(url.getBytes()).length() / 2, name);
        assertEquals(url, codec.parseProxyPath(path, false).getUrl());
    }

    @Test
    void soapcastPrefixAndBadPath() throws Exception {
        // With the flag set on both calls, the MIME type comes back as the prefix.
        ProxyUrlResolver.ProxyPath p = codec.parseProxyPath(codec.encodePath("http://h/x", "audio/mpeg", true), true);
        assertEquals("audio/mpeg", p.getPrefix());
        assertEquals("http://h/x", p.getUrl());
        // '*' is not in the encoding alphabet, so parsing yields null instead of throwing.
        assertNull(codec.parseProxyPath("not*base64.mp3", false));
    }
}
