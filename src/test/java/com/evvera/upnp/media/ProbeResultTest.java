/*
 * ProbeResult from real ffprobe output (text and JSON) of files that ffmpeg generates here.
 */
package com.evvera.upnp.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbeResultTest {

    @TempDir
    static Path dir;
    static File flac;
    static File mkv;

    /**
     * Stdout is read to the end before waitFor(), so a large output cannot fill the pipe and block
     * the process. Stderr is discarded, and a nonzero exit fails with the command line as the
     * message.
     */
    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), String.join(" ", command));
        return output;
    }

    @BeforeAll
    static void generate() throws Exception {
        flac = dir.resolve("tone.flac").toFile();
        // One second of a 440 Hz tone at 48 kHz in two channels, tagged with a track ReplayGain so
        // hasReplayGain() is true.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1:sample_rate=48000", "-ac", "2",
                "-metadata", "REPLAYGAIN_TRACK_GAIN=-3.5 dB", flac.getPath());
        Path srt = dir.resolve("sub.srt");
        // A single cue from 0 to 0.5 s, enough to give the mkv a subtitle stream.
        Files.writeString(srt, "1\n00:00:00,000 --> 00:00:00,500\nhello\n");
        mkv = dir.resolve("clip.mkv").toFile();
        // The three -map options keep input order in the stream indexes: video 0, audio 1,
        // subtitle 2, which the video test checks.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1", "-f", "lavfi",
                "-i", "sine=duration=1:sample_rate=44100", "-i", srt.toString(), "-map", "0", "-map", "1", "-map", "2",
                "-c:v", "mpeg4", "-c:a", "mp2", "-c:s", "srt", mkv.getPath());
    }

    static ProbeResult probe(File file, boolean json) throws Exception {
        // -show_format and -show_streams give the container and per-stream fields. With json the
        // same data comes in JSON, so each test parses both forms of one file.
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-show_format", "-show_streams"));
        if (json)
            command.addAll(Arrays.asList("-print_format", "json"));
        command.add(file.getPath());
        return new ProbeResult(file.getPath(), run(command.toArray(new String[0])), json, Boolean.TRUE, false);
    }

    @Test
    void audioFileFromTextAndJson() throws Exception {
        // The same assertions run on the text output and the JSON output of the same file.
        for (boolean json : new boolean[] {false, true}) {
            ProbeResult result = probe(flac, json);
            TrackInfo audio = result.getFirstAudioStream();

            assertEquals("flac", result.getFormatInfo().name);
            // The tone was generated for exactly one second, so both the container and the stream
            // durations sit within 0.01 of 1.0.
            assertEquals(1.0, result.getFormatInfo().duration, 0.01);
            assertTrue(result.getFormatInfo().bitRate > 0);
            assertEquals(48000, audio.sampleRate);
            assertEquals(2, audio.channels);
            assertEquals(16, audio.getBitsPerSample());
            assertEquals(1.0, audio.getDuration(), 0.01);
            assertTrue(audio.hasReplayGain());
            assertTrue(result.isAudioOnly());
            assertTrue(result.isKnownSeekable());
            assertTrue(result.getOutput().contains("flac"));
        }
    }

    @Test
    void videoFileTracks() throws Exception {
        for (boolean json : new boolean[] {false, true}) {
            ProbeResult result = probe(mkv, json);

            assertFalse(result.isAudioOnly());
            assertTrue(result.hasAVTracks());
            assertTrue(result.getFormatInfo().name.startsWith("matroska"));
            // The video track index is among video tracks only, while index gives the stream's
            // place in the file.
            TrackInfo video = result.getVideoTrack(0);
            assertEquals(320, video.width);
            assertEquals(25.0, video.frameRate, 0.01);
            assertFalse(video.isImage());
            assertEquals(1, result.getDefaultAudioTrack().index);
            assertEquals(44100, result.getAudioTrack(0).sampleRate);
            assertFalse(result.getAudioTrack(0).hasReplayGain());
            // The mkv has only one audio stream, so audio track 1 is null.
            assertNull(result.getAudioTrack(1));
            assertEquals(2, result.getSubtitleTracks().get(0).index);
        }
    }

    @Test
    void lpcmFromHeaders() {
        // Built from stream headers alone: 16 bits, 44100 Hz, 2 channels, 10 s.
        ProbeResult result = new ProbeResult("http://host/a.l16", 16, 44100, 2, 10.0);

        TrackInfo audio = result.getFirstAudioStream();
        assertEquals("L16", audio.codec);
        assertEquals(44100, audio.sampleRate);
        // 16 bits × 44100 Hz × 2 channels = 1,411,200 bits per second.
        assertEquals(1411200, audio.getBitrate());
        assertEquals(10.0, audio.getDuration(), 0);
    }

    @Test
    void brokenJsonIsAnIOException() {
        // The input is a JSON array left open, so parsing must fail with an IOException.
        assertThrows(IOException.class, () -> new ProbeResult("u", "{\"streams\": [", true, null, false));
    }
}
