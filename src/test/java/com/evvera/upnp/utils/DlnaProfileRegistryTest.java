/*
 * Checks the protocolInfo that DlnaProfileRegistry builds from a MIME type. A type with a known
 * DLNA profile gets the profile name plus the operation, conversion and flags fields, while a type
 * without one gets a bare wildcard.
 */
package com.evvera.upnp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.jupnp.support.model.dlna.DLNAAttribute;

class DlnaProfileRegistryTest {

    @Test
    void mimeTypeWithProfileGetsDlnaProtocolInfo() {
        // The MIME parameters stay in the third field; the fourth lists PN, OP, CI and FLAGS in
        // that order.
        assertEquals("http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000",
                DlnaProfileRegistry.getProtocolInfo("audio/L16;rate=44100;channels=2").toString());
        assertEquals("MP3", DlnaProfileRegistry.getProtocolInfo("audio/mpeg").getAttribute(DLNAAttribute.Type.DLNA_ORG_PN).getString());
        assertTrue(DlnaProfileRegistry.MimeTypeChecks.isLpcm(org.jupnp.util.MimeType.valueOf("audio/L16;rate=44100")));
    }

    @Test
    void mimeTypeWithoutProfileGetsWildcard() {
        assertEquals("*", DlnaProfileRegistry.getProtocolInfo("video/x-matroska").getAdditionalInfo());
        // video/mp4 is likewise left without a profile name.
        assertNull(DlnaProfileRegistry.getProtocolInfo("video/mp4").getAttribute(DLNAAttribute.Type.DLNA_ORG_PN));
    }
}
