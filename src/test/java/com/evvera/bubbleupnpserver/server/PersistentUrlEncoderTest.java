/*
 * Checks that PersistentUrlEncoder hands out 16-hex-digit tokens for proxied stream URLs and keeps
 * the token-to-URL mapping across a save and a reload from its file. It also checks that tokens it
 * never issued, or that belong to another file, are refused with null.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentUrlEncoderTest {

    @TempDir
    Path dir;

    @Test
    void tokensHandedOutStayValidInTheNextRunAndUnknownOnesAreRefused() throws Exception {
        File file = dir.resolve("urlcache.dat").toFile();
        PersistentUrlEncoder encoder = new PersistentUrlEncoder(file);
        String url = "http://10.77.0.2:8200/MediaItems/27.mp3";
        // buildUrl takes the host, port, path prefix, target URL, MIME type and a flag, and
        // returns prefix plus token plus an extension chosen from the MIME type (here ".mp3").
        String streamUrl = encoder.buildUrl("10.77.0.1", 58050, "/stream/audio", url, "audio/mpeg", false);
        assertTrue(streamUrl.matches("http://10\\.77\\.0\\.1:58050/stream/audio/[0-9a-f]{16}\\.mp3"), streamUrl);
        String token = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
        // The token before its extension equals encode(url), so encode gives the same token for
        // the same URL, while the next line shows that adding "?x" gives a different one.
        assertEquals(token.substring(0, 16), encoder.encode(url));
        assertNotEquals(encoder.encode(url), encoder.encode(url + "?x"));

        // The second encoder learns the mapping only by reading this file.
        encoder.save(); // at stop
        PersistentUrlEncoder next = new PersistentUrlEncoder(file);
        // parseProxyPath is given the whole token, extension included.
        assertEquals(url, next.parseProxyPath(token, false).getUrl());
        assertNull(next.parseProxyPath("0123456789abcdef", false));
        // An encoder backed by a different file does not know this token.
        assertNull(new PersistentUrlEncoder(dir.resolve("other.dat").toFile()).parseProxyPath(token, false));
    }
}
