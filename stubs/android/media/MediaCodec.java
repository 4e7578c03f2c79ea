/*
 * Compile-only stand-in for Android's android.media.MediaCodec: only the members the program calls, on its
 * Android-only code paths (never reached on a JVM). Not an implementation: every method throws.
 */
package android.media;

import java.io.IOException;

public final class MediaCodec {
    private MediaCodec() {
    }

    /**
     * This always throws, where Android returns a codec for a supported type.
     */
    public static MediaCodec createEncoderByType(String type) throws IOException {
        throw new IOException("android.media.MediaCodec is not available");
    }

    public static MediaCodec createDecoderByType(String type) throws IOException {
        throw new IOException("android.media.MediaCodec is not available");
    }

    public MediaCodecInfo getCodecInfo() {
        throw new UnsupportedOperationException("android only");
    }

    public void release() {
        throw new UnsupportedOperationException("android only");
    }
}
