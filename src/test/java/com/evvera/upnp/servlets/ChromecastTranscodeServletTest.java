/*
 * Runs ChromecastTranscodeServlet and FfmpegPCMDecodeServlet on one test bench and checks how
 * transcode requests for two generated WAV files are answered. The 44.1 kHz stereo file gets a 302
 * straight back to its own URL, also when the capabilities header holds the text "null". The 48
 * kHz six-channel file, passed as streamUrl, is redirected to a decode stream whose WAV header and
 * length are then read back. The media and the server are made once in @BeforeAll and shared by
 * every test, and @AfterAll stops the bench.
 */
package com.evvera.upnp.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /chromecast/transcode for audio: a Cast-playable file is played as it is, others go through /ffmpegpcmdecode.
 */
class ChromecastTranscodeServletTest {
    static ServletTestBench bench;
    static String server;
    static String stereoWav;
    static String surroundWav;

    @BeforeAll
    static void start() throws Exception {
        bench = new ServletTestBench();
        bench.addServlet(ChromecastTranscodeServlet.CONTEXT_PATH, ChromecastTranscodeServlet.SERVLET_PATH, new ChromecastTranscodeServlet(ServletTestBench.BASE64_URLS));
        bench.addServlet(FfmpegPCMDecodeServlet.CONTEXT_PATH, "/*", new FfmpegPCMDecodeServlet());
        server = bench.start();

        stereoWav = bench.makeMedia("stereo.wav", "-f", "lavfi", "-i", "sine=duration=2:sample_rate=44100", "-ac", "2", "-c:a", "pcm_s16le");
        surroundWav = bench.makeMedia("surround.wav", "-f", "lavfi", "-i", "sine=duration=2:sample_rate=48000", "-ac", "6", "-c:a", "pcm_s16le");
    }

    @AfterAll
    static void stop() throws Exception {
        bench.stop();
    }

    /**
     * urlParam chooses which query parameter carries the source, "url" or "streamUrl"; the source
     * is percent-encoded so its own ':', '/' and '?' stay inside the value.
     */
    static String transcodeUrl(String urlParam, String url) {
        return server + ChromecastTranscodeServlet.CONTEXT_PATH + ChromecastTranscodeServlet.SERVLET_PATH + "?ext=wav&" + urlParam + "=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    @Test
    void playableAudioIsRedirectedToTheSource() throws Exception {
        ServletTestBench.Reply reply = ServletTestBench.request("GET", transcodeUrl("url", stereoWav));

        assertEquals(302, reply.status);
        assertEquals(stereoWav, reply.header("Location"));
    }

    @Test
    void emptyCastDeviceCapabilitiesCountAsMissing() throws Exception {
        // Header names and values alternate; the capabilities header holding the text "null"
        // together with a Cast user agent still gets the redirect to the source.
        ServletTestBench.Reply reply = ServletTestBench.request("GET", transcodeUrl("url", stereoWav),
            "CAST-DEVICE-CAPABILITIES", "null", "User-Agent", "Mozilla/5.0 (X11; Linux armv7l) CrKey/1.56.500000");

        assertEquals(302, reply.status);
    }

    @Test
    void trialStreamOfMultichannelAudioIsDecodedToStereoAndCut() throws Exception {
        ServletTestBench.Reply redirect = ServletTestBench.request("GET", transcodeUrl("streamUrl", surroundWav));
        assertEquals(302, redirect.status);
        String decodeUrl = redirect.header("Location");
        assertTrue(decodeUrl.contains("/ffmpegpcmdecode/stream/"), decodeUrl);

        ServletTestBench.Reply wav = ServletTestBench.request("GET", decodeUrl);
        // RIFF headers are little-endian: offset 22 holds the channel count (six in the source,
        // two here) and offset 24 the sample rate, kept at 48000.
        ByteBuffer header = ByteBuffer.wrap(wav.body).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, header.getShort(22));
        // With the next check: 44 header bytes plus 48000 samples × 2 channels × 2 bytes for 1 s
        // gives 192044.
        assertEquals(48000, header.getInt(24));
        // the trial of a 2 s track is its first half
        assertEquals(44 + 48000 * 2 * 2, wav.body.length);
    }
}
