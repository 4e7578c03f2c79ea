/*
 * A DIDL-Lite Browse result as a media server returns it, parsed and serialized back for a renderer
 * (RendererOptions) or for a control point; protocolInfo parsing.
 */
package com.evvera.upnp.utils.didl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DIDLLiteTest {

    /**
     * URL of the track's FLAC resource, used as the resource a renderer is told to play.
     */
    static final String FLAC = "http://10.0.0.2:8200/MediaItems/1.flac";
    /**
     * One container and two items. The track has a FLAC and an LPCM resource, a thumbnail and a
     * large album-art URI told apart by profileID, and an escaped & in its title. The video item
     * has one resource and a subtitle inside a desc in DIDLObject's app namespace.
     */
    static final String BROWSE_RESULT = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:sec=\"http://www.sec.co.kr/\">\n"
            + "<container id=\"64$1\" parentID=\"64\" restricted=\"1\" childCount=\"2\"><dc:title>Folder</dc:title>"
            + "<upnp:class>object.container.storageFolder</upnp:class></container>\n"
            + "<item id=\"64$0\" parentID=\"64\" restricted=\"1\"><dc:title>Tone &amp; Test</dc:title>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:artist>Artist</upnp:artist>"
            + "<upnp:album>Album</upnp:album><upnp:originalTrackNumber>3</upnp:originalTrackNumber>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://10.0.0.2:8200/AlbumArt/1-tn.jpg</upnp:albumArtURI>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_LRG\">http://10.0.0.2:8200/AlbumArt/1.jpg</upnp:albumArtURI>"
            + "<res size=\"21919\" duration=\"0:00:01.000\" bitsPerSample=\"16\" sampleFrequency=\"48000\" nrAudioChannels=\"2\""
            + " protocolInfo=\"http-get:*:audio/x-flac:DLNA.ORG_OP=01;DLNA.ORG_CI=0\">" + FLAC + "</res>"
            + "<res protocolInfo=\"http-get:*:audio/L16;rate=48000;channels=2:DLNA.ORG_PN=LPCM\">http://10.0.0.2:8200/MediaItems/1.lpcm</res>"
            + "</item>\n"
            + "<item id=\"64$2\" parentID=\"64\" restricted=\"1\"><dc:title>Clip</dc:title><upnp:class>object.item.videoItem</upnp:class>"
            + "<desc id=\"subtitles-support\" nameSpace=\"" + DIDLObject.APP_DESC_NAMESPACE_URI + "\">"
            + "<subtitle subtitleFileType=\"srt\">http://10.0.0.2:8200/Captions/2.srt</subtitle></desc>"
            + "<res protocolInfo=\"http-get:*:video/mp4:*\" resolution=\"320x240\">http://10.0.0.2:8200/MediaItems/2.mp4</res>"
            + "</item>\n</DIDL-Lite>";

    /**
     * Containers are not among getItems, so the first item is the "Tone & Test" track.
     */
    static DIDLItem track(DIDLLite didl) {
        return didl.getItems().get(0);
    }

    @Test
    void parsesItemsResourcesAlbumArtAndSubtitles() throws Exception {
        DIDLLite didl = DIDLLite.create(BROWSE_RESULT);

        // getCount counts the container and both items; getContainers holds only the one
        // container.
        assertEquals(3, didl.getCount());
        assertEquals(1, didl.getContainers().size());
        DIDLItem track = track(didl);
        assertEquals("Tone & Test", track.getTitle());
        assertEquals(2, track.getResources().size());
        assertEquals(48000L, track.getResources().get(0).getSampleFrequency());
        // Duration 0:00:01.000 parses to 1 second.
        assertEquals(1L, track.getDuration());
        assertEquals("http://10.0.0.2:8200/AlbumArt/1.jpg", track.getAlbumArtURI());
        assertEquals("http://10.0.0.2:8200/AlbumArt/1-tn.jpg", track.getAlbumArtURIThumbnail());
        assertEquals(3, track.getOriginalTrackNumber());
        assertEquals("http://10.0.0.2:8200/Captions/2.srt", didl.getItems().get(1).getSubtitleURI());
        // The subtitle is read from the desc and is not counted as a resource.
        assertEquals(1, didl.getItems().get(1).getResources().size());
    }

    @Test
    void serializedWithoutOptionsParsesBackTheSame() throws Exception {
        // With null options the result is serialized without renderer changes, and parsing it back
        // must restore the fields checked below.
        DIDLLite didl = DIDLLite.create(DIDLLite.create(BROWSE_RESULT).serialize(null));

        assertEquals(3, didl.getCount());
        DIDLItem track = track(didl);
        assertEquals("Tone & Test", track.getTitle());
        assertEquals("Album", track.getAlbum());
        assertEquals("http://10.0.0.2:8200/AlbumArt/1-tn.jpg", track.getAlbumArtURIThumbnail());
        // The LPCM protocolInfo survives the round trip unchanged, MIME parameters included.
        assertEquals("http-get:*:audio/L16;rate=48000;channels=2:DLNA.ORG_PN=LPCM", track.getResources().get(1).getProtocolInfo());
        assertEquals("http://10.0.0.2:8200/Captions/2.srt", didl.getItems().get(1).getSubtitleURI());
    }

    @Test
    void rendererUriMetadataKeepsOnlyThePlayedResource() throws Exception {
        // Given the played URI, the metadata keeps only the resource with that URI and still
        // carries the large album art.
        String didl = track(DIDLLite.create(BROWSE_RESULT)).toDIDLAVTransportURI(FLAC, new DIDLLite.RendererOptions());

        DIDLItem sent = DIDLItem.fromDIDL(didl);
        assertEquals(1, sent.getResources().size());
        assertEquals(FLAC, sent.getFirstURI());
        assertEquals("http://10.0.0.2:8200/AlbumArt/1.jpg", sent.getAlbumArtURI());
    }

    /**
     * Returns the protocolInfo of the single resource that the renderer metadata keeps.
     */
    static String flacProtocolInfo(DIDLLite.RendererOptions options) throws Exception {
        String didl = track(DIDLLite.create(BROWSE_RESULT)).toDIDLAVTransportURI(FLAC, options);
        return DIDLItem.fromDIDL(didl).getResources().get(0).getProtocolInfo();
    }

    @Test
    void exactRendererProtocolInfoReplacesTheServersOne() throws Exception {
        DIDLLite.RendererOptions options = new DIDLLite.RendererOptions();
        // With exact matching, the renderer's own protocolInfo for audio/x-flac replaces the
        // server's DLNA.ORG_OP=01;DLNA.ORG_CI=0 field.
        options.exactProtocolInfoMatching = true;
        options.rendererProtocolInfos = Map.of("audio/x-flac", "http-get:*:audio/x-flac:DLNA.ORG_PN=FLAC");

        assertEquals("http-get:*:audio/x-flac:DLNA.ORG_PN=FLAC", flacProtocolInfo(options));
    }

    @Test
    void retryWithoutFourthFieldSendsWildcard() throws Exception {
        DIDLLite.RendererOptions options = new DIDLLite.RendererOptions();
        // withoutFourthField swaps the server's fourth field for a "*" wildcard.
        options.withoutFourthField = true;

        assertEquals("http-get:*:audio/x-flac:*", flacProtocolInfo(options));
    }

    @Test
    void subtitleIsAddedAsResourceWithSamsungCaptionTypeForSamsung() throws Exception {
        DIDLLite didl = DIDLLite.create(BROWSE_RESULT);
        // Removing the track leaves the container and the clip, so every subtitle in the output
        // belongs to the clip.
        didl.removeObject(track(didl));
        DIDLLite.RendererOptions options = new DIDLLite.RendererOptions();

        // By default the subtitle is also sent as a text/srt resource.
        assertTrue(didl.serialize(options).contains("protocolInfo=\"http-get:*:text/srt:*\""));
        // With samsung set, the subtitle goes out as smi/caption and the output gains
        // CaptionInfoEx.
        options.samsung = true;
        String samsung = didl.serialize(options);
        assertTrue(samsung.contains("protocolInfo=\"http-get:*:smi/caption:*\""));
        assertTrue(samsung.contains("CaptionInfoEx"));
        options.sendSubtitles = false;
        // With sendSubtitles off not even the .srt URL appears, so the subtitle is left out of the
        // output entirely.
        assertFalse(didl.serialize(options).contains("srt"));
    }

    @Test
    void sortsByTrackNumberOnlyWhenAllAreNumberedAndDistinct() throws Exception {
        DIDLLite didl = new DIDLLite();
        // Added out of order, 2 before 1.
        for (int n : new int[] {2, 1}) {
            DIDLItem item = DIDLItem.createEmptyItem();
            item.setOriginalTrackNumber(n);
            didl.addObject(item);
        }
        // True here means the items were reordered, so the item numbered 1 is now first.
        assertTrue(didl.sortByTrackNumber());
        assertEquals(1, track(didl).getOriginalTrackNumber());

        // An item with no track number makes the sort refuse and return false.
        didl.addObject(DIDLItem.createEmptyItem());
        assertFalse(didl.sortByTrackNumber());
    }

    @Test
    void reloadedContainerSumsTheDurationOfItsNewChildren() throws Exception {
        // Only the track has a duration, so one load of BROWSE_RESULT sums to 1 second.
        DIDLContainer container = new VirtualContainer("album");
        container.addChildren(DIDLLite.create(BROWSE_RESULT));
        container.setLoaded(true);
        assertEquals(1, container.getDuration());

        // After setLoaded(false) the next children replace the loaded ones: two more loads give 1
        // + 1 = 2, not 3 with the first load counted.
        container.setLoaded(false);
        container.addChildren(DIDLLite.create(BROWSE_RESULT));
        container.addChildren(DIDLLite.create(BROWSE_RESULT));
        container.setLoaded(true);
        assertEquals(2, container.getDuration());
    }

    @Test
    void playlistFileIsReadBackByLinnPlaylist(@TempDir Path dir) throws Exception {
        File file = dir.resolve("renderer.dpl").toFile();
        DidlFileWriter writer = new DidlFileWriter(file, null);
        writer.addChildren(DIDLLite.create(BROWSE_RESULT), false);
        writer.save();

        try (InputStream in = new FileInputStream(file)) {
            List<DIDLItem> items = new LinnPlaylist(in).getItems();
            // Only the two items come back, not the container, and each keeps its first resource
            // URI.
            assertEquals(2, items.size());
            assertEquals("Tone & Test", items.get(0).getTitle());
            assertEquals(FLAC, items.get(0).getFirstURI());
            assertEquals("Clip", items.get(1).getTitle());
        }
    }

    @Test
    void protocolInfoFields() throws Exception {
        // A protocolInfo has four colon-separated fields; here the third carries MIME parameters
        // and the fourth carries DLNA parameters.
        MimeTypeInfo info = new MimeTypeInfo("http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01");

        // getMimeType drops the parameters, getContentType keeps them, and getKey is the
        // lower-cased type without parameters.
        assertEquals("audio/L16", info.getMimeType());
        assertEquals("audio/L16;rate=44100;channels=2", info.getContentType());
        assertEquals("audio/l16", info.getKey());
        Map<String, String> params = info.getParams();
        assertEquals("LPCM", params.get("DLNA.ORG_PN"));
        // The new parameter goes to the end, and toString keeps PN and OP in their original order
        // before FLAGS.
        params.put("DLNA.ORG_FLAGS", "01700000000000000000000000000000");
        info.setParams(params);
        assertEquals("http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000",
                info.toString());
        // A "*" fourth field holds no parameters.
        info.setAdditionalInfo("*");
        assertTrue(info.getParams().isEmpty());
    }

    @Test
    void malformedProtocolInfoIsRejected() {
        // Three fields are too few, and a third field without a slash is not a MIME type; both
        // throw.
        assertThrows(ProtocolInfoException.class, () -> new MimeTypeInfo("http-get:*:audio/mpeg"));
        assertThrows(ProtocolInfoException.class, () -> new MimeTypeInfo("http-get:*:mpeg:*"));
    }
}
