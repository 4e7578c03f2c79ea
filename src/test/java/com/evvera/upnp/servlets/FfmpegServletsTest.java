/*
 * Tests six ffmpeg-based servlets on one bench against three generated files: a 48 kHz stereo WAV,
 * a 96 kHz 24-bit FLAC and an MKV with FLAC audio and one SRT subtitle stream. Probe, subtitle,
 * genwav and flacencode requests go straight over HTTP and are checked by status, headers and
 * body. The PCM decode tests first ask through TranscodeClient's FfmpegService for an
 * FFmpegPCMDecodeInfo, then GET its decodeUrl and read WAV header fields at fixed offsets. The
 * media and server are made once in @BeforeAll and shared by every test.
 */
package com.evvera.upnp.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.common.utils.HttpCalls;
import com.evvera.upnp.media.TranscodeClient;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /ffprobe, /extractsub, /extractallsubs, /ffmpegpcmdecode, /genwav and /flacencode against media made by ffmpeg.
 */
class FfmpegServletsTest {
    static ServletTestBench bench;
    static String server;
    static String wav48k;
    static String flac24bit;
    static String withSubtitles;

    @BeforeAll
    static void start() throws Exception {
        bench = new ServletTestBench();
        bench.addServlet("/", FFProbeServlet.SERVLET_PATH, new FFProbeServlet(ServletTestBench.BASE64_URLS));
        bench.addServlet("/", ExtractSubtitleServlet.SERVLET_PATH, new ExtractSubtitleServlet(ServletTestBench.BASE64_URLS));
        bench.addServlet("/", ExtractAllSubtitlesServlet.SERVLET_PATH, new ExtractAllSubtitlesServlet(ServletTestBench.BASE64_URLS));
        bench.addServlet(FfmpegPCMDecodeServlet.CONTEXT_PATH, "/*", new FfmpegPCMDecodeServlet());
        bench.addServlet("/", GenWAVServlet.CONTEXT_PATH, new GenWAVServlet());
        bench.addServlet(FFMpegFLACServlet.SERVLET_PATH, "/*", new FFMpegFLACServlet());
        server = bench.start();

        wav48k = bench.makeMedia("tone48k.wav", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000:duration=2", "-ac", "2", "-c:a", "pcm_s16le");
        // s32 samples with 24 raw bits give a 24-bit FLAC; without -ac the sine source stays mono,
        // as the channel check below expects.
        flac24bit = bench.makeMedia("tone96k.flac", "-f", "lavfi", "-i", "sine=frequency=1000:sample_rate=96000:duration=2", "-c:a", "flac", "-sample_fmt", "s32", "-bits_per_raw_sample", "24");
        Files.writeString(bench.mediaFile("subs.srt").toPath(), "1\n00:00:00,000 --> 00:00:01,500\nHello from the subtitle\n\n");
        // -map 0 then -map 1 puts the audio at stream 0 and the subtitle at stream 1, the index
        // /extractsub asks for.
        withSubtitles = bench.makeMedia("subs.mkv", "-f", "lavfi", "-i", "sine=duration=2", "-i", bench.mediaFile("subs.srt").getPath(),
                "-map", "0", "-map", "1", "-c:a", "flac", "-c:s", "srt");
    }

    @AfterAll
    static void stop() throws Exception {
        bench.stop();
    }

    static String param(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    void ffprobeReportsTheStreams() throws Exception {
        // With format=json the sample rate appears as a quoted JSON string; the second request,
        // without format, gets key=value text.
        ServletTestBench.Reply json = ServletTestBench.request("GET", server + "/ffprobe?format=json&url=" + param(wav48k));
        assertEquals(200, json.status);
        assertTrue(json.text().contains("\"sample_rate\": \"48000\""), json.text());

        ServletTestBench.Reply text = ServletTestBench.request("GET", server + "/ffprobe?ext=flac&url=" + param(flac24bit));
        assertEquals(200, text.status);
        assertTrue(text.text().contains("sample_rate=96000"), text.text());
    }

    @Test
    void ffprobeWithoutUrlIsNotFound() throws Exception {
        // Without a url there is nothing to probe, and the servlet answers 404.
        assertEquals(404, ServletTestBench.request("GET", server + "/ffprobe").status);
    }

    @Test
    void encryptedUrlParameterIsRefused() throws Exception {
        // the key of the encrypted form is not available: no ffmpeg run, an error
        assertEquals(500, ServletTestBench.request("GET", server + "/ffprobe?url=3f8a9c01").status);
    }

    @Test
    void extractSubReturnsTheSubtitleStreamAsSrt() throws Exception {
        ServletTestBench.Reply reply = ServletTestBench.request("GET", server + "/extractsub?index=1&url=" + param(withSubtitles));
        assertEquals(200, reply.status);
        assertTrue(reply.text().contains("Hello from the subtitle"), reply.text());
        assertTrue(reply.text().contains("00:00:00,000 --> 00:00:01,500"), reply.text());
    }

    @Test
    void extractAllSubsZipsEachSubtitleStreamUnderItsIndex() throws Exception {
        // Entries are named by stream index; with one subtitle stream, "1" is the only one, so the
        // next entry is null.
        ServletTestBench.Reply reply = ServletTestBench.request("GET", server + "/extractallsubs?url=" + param(withSubtitles));
        assertEquals(200, reply.status);
        assertEquals("application/octet-stream", reply.header("Content-Type"));

        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(reply.body))) {
            ZipEntry entry = zip.getNextEntry();
            assertNotNull(entry, "the zip starts with an entry");
            assertEquals("1", entry.getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("Hello from the subtitle"));
            assertNull(zip.getNextEntry());
        }
    }

    /**
     * supportsWAV is set because the decode servlet refuses a client that takes neither WAV nor
     * L16, as the bad-request test shows.
     */
    static FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams wavParams(String url, String ext) {
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params = new FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams();
        params.url = url;
        params.ext = ext;
        params.supportsWAV = true;
        return params;
    }

    /**
     * In a 44-byte canonical WAV header, offset 24 holds the sample rate and offset 34 the bits
     * per sample.
     */
    static int littleEndianInt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    void pcmDecodeKeepsSampleRateAndBitDepthOfTheSource() throws Exception {
        TranscodeClient.FfmpegService service = new TranscodeClient(null, "127.0.0.1", Integer.parseInt(server.substring(server.lastIndexOf(':') + 1))).getService();
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo info = HttpCalls.execute(service.buildRequest(wavParams(flac24bit, "flac")));

        assertEquals(96000, info.samplerate);
        assertEquals(24, info.bitsPerSample);
        assertEquals(1, info.channels);
        assertEquals("audio/wav", info.contentType);
        assertTrue(info.decodeUrl.startsWith(server + "/ffmpegpcmdecode/stream/"), info.decodeUrl);

        ServletTestBench.Reply wav = ServletTestBench.request("GET", info.decodeUrl);
        assertEquals(200, wav.status);
        int dataBytes = 96000 * 3 * 2; // 2 s of 24-bit mono
        // 96000 × 3 bytes × 2 s is 576000 data bytes, so the announced length and the body both
        // come to 576044.
        assertEquals(String.valueOf(44 + dataBytes), wav.header("Content-Length"));
        assertEquals(44 + dataBytes, wav.body.length);
        assertEquals("RIFF", new String(wav.body, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(96000, littleEndianInt(wav.body, 24));
        // Bits per sample is a 16-bit field at offset 34; its low byte holds 24.
        assertEquals(24, wav.body[34]);
    }

    @Test
    void pcmDecodeCutsTheTrialAfterItsDuration() throws Exception {
        TranscodeClient.FfmpegService service = new TranscodeClient(null, server, null).getService();
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params = wavParams(wav48k, "wav");
        params.trialDurationSec = 1;
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo info = HttpCalls.execute(service.buildRequest(params));

        // Cut at 1 s: 44 + 48000 × 2 channels × 2 bytes = 192044 bytes.
        ServletTestBench.Reply wav = ServletTestBench.request("GET", info.decodeUrl);
        assertEquals(48000, littleEndianInt(wav.body, 24));
        assertEquals(44 + 48000 * 2 * 2, wav.body.length); // 1 s of the 2 s track
    }

    @Test
    void pcmDecodeResamplesAboveTheMaxSampleRate() throws Exception {
        TranscodeClient.FfmpegService service = new TranscodeClient(null, server, null).getService();
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params = wavParams(flac24bit, "flac");
        // A 96 kHz source with a 48000 cap comes back at 44100 and, with the conversion flag, at
        // 16 bits, marked as changed audio.
        params.maxSamplerate = 48000;
        params.convert24BitTo16Bit = true;
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo info = HttpCalls.execute(service.buildRequest(params));

        assertEquals(44100, info.samplerate);
        assertEquals(16, info.bitsPerSample);
        assertTrue(info.isAudioChanged);
    }

    @Test
    void pcmDecodeWithoutWavOrL16OrWithoutParamsIsABadRequest() throws Exception {
        TranscodeClient.FfmpegService service = new TranscodeClient(null, server, null).getService();
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params = wavParams(wav48k, "wav");
        params.supportsWAV = false;

        HttpCalls.RestException e = assertThrows(HttpCalls.RestException.class, () -> HttpCalls.execute(service.buildRequest(params)));
        assertEquals(400, e.getStatusCode());
        // A request built with no params at all is also a 400.
        e = assertThrows(HttpCalls.RestException.class, () -> HttpCalls.execute(service.buildRequest(null)));
        assertEquals(400, e.getStatusCode());
    }

    @Test
    void decodeInfoOfAnItemNotPlayingIsNotFound() {
        TranscodeClient.FfmpegService service = new TranscodeClient(null, server, null).getService();

        // No decode was started for this renderer and item, so there is no info to report.
        HttpCalls.RestException e = assertThrows(HttpCalls.RestException.class,
                () -> HttpCalls.execute(service.newDecodeInfoRequest("uuid:renderer", "item 1")));
        assertEquals(404, e.getStatusCode());
    }

    @Test
    void genWavIsAHeaderAndSilence() throws Exception {
        // Mono 16-bit at 8000 Hz for 500 ms is 8000 × 2 × 0.5 = 8000 data bytes; byte 44 + 4000
        // lies mid-stream and is zero.
        ServletTestBench.Reply wav = ServletTestBench.request("GET", server + "/genwav?channels=1&bitsPerSample=16&samplerate=8000&durationMs=500");
        assertEquals(200, wav.status);
        assertEquals("audio/wav", wav.header("Content-Type"));
        assertEquals(44 + 8000, wav.body.length);
        assertEquals(8000, littleEndianInt(wav.body, 24));
        assertEquals(0, wav.body[44 + 4000]);
    }

    @Test
    void genWavAnnouncesTheLengthOfHoursOfAudioAndNoneBelowAnEmptyWav() throws Exception {
        // Only the headers are read, then disconnect drops the body; 4 h at the 44100 Hz stereo
        // 16-bit these numbers assume is 2540160000 data bytes, above Integer.MAX_VALUE, so the
        // expected value is computed in long (4L).
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/genwav?durationMs=" + 4 * 3600 * 1000).openConnection();
        assertEquals(String.valueOf(44 + 4L * 3600 * 44100 * 2 * 2), connection.getHeaderField("Content-Length"));
        connection.disconnect();

        // A negative duration yields a header with no samples: 44 bytes.
        ServletTestBench.Reply wav = ServletTestBench.request("GET", server + "/genwav?durationMs=-1000");
        assertEquals("44", wav.header("Content-Length"));
        assertEquals(44, wav.body.length);
    }

    @Test
    void flacEncodeRefusesRangesAndBadPaths() throws Exception {
        // A Range request is refused with 416, but with 406 when the DLNA contentFeatures header
        // is also sent; a nested path is not found.
        assertEquals(416, ServletTestBench.request("GET", server + "/flacencode/abc.flac", "Range", "bytes=100-").status);
        assertEquals(406, ServletTestBench.request("GET", server + "/flacencode/abc.flac", "Range", "bytes=100-", "getcontentFeatures.dlna.org", "1").status);
        assertEquals(404, ServletTestBench.request("GET", server + "/flacencode/a/b.flac").status);
    }
}
