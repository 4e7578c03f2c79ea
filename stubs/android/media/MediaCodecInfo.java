/*
 * Compile-only stand-in for Android's android.media.MediaCodecInfo: only the members the program calls, on its
 * Android-only code paths (never reached on a JVM). Not an implementation: every method throws.
 */
package android.media;

/**
 * Every method here throws UnsupportedOperationException, unlike Android, which returns real codec
 * data; both range getters also return Object rather than Android's Range.
 */
public final class MediaCodecInfo {
    private MediaCodecInfo() {
    }

    public String getName() {
        throw new UnsupportedOperationException("android only");
    }

    public CodecCapabilities getCapabilitiesForType(String type) {
        throw new UnsupportedOperationException("android only");
    }

    public boolean isHardwareAccelerated() {
        throw new UnsupportedOperationException("android only");
    }

    public boolean isVendor() {
        throw new UnsupportedOperationException("android only");
    }

    public static final class CodecCapabilities {
        public static final int COLOR_FormatYUV420Planar = 19;

        public int[] colorFormats;

        public EncoderCapabilities getEncoderCapabilities() {
            throw new UnsupportedOperationException("android only");
        }
    }

    public static final class EncoderCapabilities {
        public static final int BITRATE_MODE_CQ = 0;
        public static final int BITRATE_MODE_VBR = 1;
        public static final int BITRATE_MODE_CBR = 2;

        private EncoderCapabilities() {
        }

        public boolean isBitrateModeSupported(int mode) {
            throw new UnsupportedOperationException("android only");
        }

        public Object getComplexityRange() {
            throw new UnsupportedOperationException("android only");
        }

        public Object getQualityRange() {
            throw new UnsupportedOperationException("android only");
        }
    }
}
