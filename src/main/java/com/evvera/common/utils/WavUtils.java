/*
 * Helpers for uncompressed PCM audio: duration and byte-rate arithmetic, a 44-byte WAV header, and
 * audio/L<bits> MIME type strings with rate and channel parameters.
 */
package com.evvera.common.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WavUtils {
    /**
     * Seconds held in byteSize bytes, e.g. 1764000 bytes at 176400 bytes per second gives 10.0; a
     * zero rate yields Infinity or NaN, not an exception.
     */
    public static double getDuration(long byteSize, int bytesPerSecond) {
        return (double) byteSize / (double) bytesPerSecond;
    }

    /**
     * For CD audio, 44100 * 2 * 2 = 176400 bytes per second.
     */
    public static int getBytesPerSecond(int sampleRate, int numChannels, int bytesPerSample) {
        // Int arithmetic: 192000 * 8 * 4 = 6144000 fits, but much larger values would overflow.
        return sampleRate * numChannels * bytesPerSample;
    }

    /**
     * Numeric fields are little-endian, while the four chunk tags are written big-endian so their
     * bytes land in reading order, which is why the byte order is switched before each group.
     * byteSize is the PCM data length, and the RIFF size is that plus 36, the header bytes after
     * the first 8.
     */
    public static byte[] createWavHeader(int sampleRate, int numChannels, int bitDepth, long byteSize) {
        ByteBuffer bb = ByteBuffer.allocate(44);
        bb.order(ByteOrder.BIG_ENDIAN);
        BufferUtils.putUnsignedInt(bb, 0x52494646); // "RIFF"
        bb.order(ByteOrder.LITTLE_ENDIAN);
        BufferUtils.putUnsignedInt(bb, byteSize + 44 - 8); // file size
        bb.order(ByteOrder.BIG_ENDIAN);
        BufferUtils.putUnsignedInt(bb, 0x57415645); // "WAVE"
        BufferUtils.putUnsignedInt(bb, 0x666D7420); // "fmt "
        bb.order(ByteOrder.LITTLE_ENDIAN);
        BufferUtils.putUnsignedInt(bb, 16); // fmt chunk size
        BufferUtils.putUnsignedShort(bb, 1); // format (LPCM)
        BufferUtils.putUnsignedShort(bb, numChannels);
        BufferUtils.putUnsignedInt(bb, sampleRate);
        // Widened to long before multiplying, so the product cannot overflow int; 44100 Hz stereo
        // 16-bit gives 176400.
        BufferUtils.putUnsignedInt(bb, (long) sampleRate * numChannels * bitDepth / 8); // bytes per second
        // Bytes per sample frame, e.g. 2 channels * 16 bits / 8 = 4.
        BufferUtils.putUnsignedShort(bb, numChannels * bitDepth / 8); // block align
        BufferUtils.putUnsignedShort(bb, bitDepth);
        bb.order(ByteOrder.BIG_ENDIAN);
        BufferUtils.putUnsignedInt(bb, 0x64617461); // "data"
        bb.order(ByteOrder.LITTLE_ENDIAN);
        BufferUtils.putUnsignedInt(bb, byteSize); // data size
        return bb.array();
    }

    public static String getPcmMimeType(int format, int sampleRate, int channelCount) {
        // E.g. (16, 44100, 2) gives "audio/L16;rate=44100;channels=2".
        return String.format(Locale.ROOT, "audio/%s;rate=%d;channels=%d", "L" + format, sampleRate, channelCount);
    }

    /**
     * Lists the bare audio/L<format> type first, then each channel count with each sample rate,
     * channel by channel: 1 + 4 * 8 = 33 entries.
     */
    public static List<String> getPcmMimeTypes(int format) {
        int[] supportedSampleRates = new int[]{11025, 22050, 44100, 48000, 88200, 96000, 176400, 192000};
        int[] supportedChannels = new int[]{1, 2, 6, 8};
        List<String> availableMimeTypes = new ArrayList<>();
        availableMimeTypes.add(String.format(Locale.ROOT, "audio/%s", "L" + format));
        for (int channelCount : supportedChannels) {
            for (int sampleRate : supportedSampleRates) {
                availableMimeTypes.add(getPcmMimeType(format, sampleRate, channelCount));
            }
        }
        return availableMimeTypes;
    }
}
