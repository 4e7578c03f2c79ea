/*
 * Reads an image's MIME type and pixel size from its header, using the first ImageIO reader that
 * recognizes the stream, or takes the three values as given. The result is immutable and offers
 * each value under two accessor names, plus a JPEG check.
 */
package com.evvera.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Type and size of an image, read from its header only.
 */
public class ImageInfo {
    private final String mimeType;
    private final int width;
    private final int height;

    public ImageInfo(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public ImageInfo(byte[] bytes) throws IOException {
        this(new ByteArrayInputStream(bytes));
    }

    public ImageInfo(InputStream is) throws IOException {
        // The stream is closed when the constructor ends, whether or not reading succeeds. A null
        // from createImageInputStream, meaning no stream provider fits, is treated like an
        // unrecognized format.
        try (ImageInputStream iis = ImageIO.createImageInputStream(is)) {
            Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("unknown image format");
            }
            ImageReader reader = readers.next();
            try {
                // Both flags true mean forward-only reading that ignores metadata, so only image
                // 0's header is parsed. The reader is disposed in finally so its resources are
                // released on failure too.
                reader.setInput(iis, true, true);
                String[] mimeTypes = reader.getOriginatingProvider().getMIMETypes();
                // The provider's first listed MIME type wins. If none are listed, mimeType stays
                // null and isJpeg returns false.
                mimeType = mimeTypes != null && mimeTypes.length > 0 ? mimeTypes[0] : null;
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            } finally {
                reader.dispose();
            }
        }
    }

    public boolean isJpeg() {
        return "image/jpeg".equals(mimeType);
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String mimeType() {
        return mimeType;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
