/*
 * Helpers for image transcoding. One reads a JPEG's EXIF orientation and turns it into the ordered
 * imgscalr rotations and flips that show the image upright. The other issues an HTTP GET for a
 * source image and records its URI, its Content-Length and an ImageInfo built from the body.
 * readExifOrientation returns null whenever no transform applies or the metadata disagrees with
 * the decoded size, and it closes the stream it is given on every path.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ImageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ImageSourceUtils {
    private static final Logger logger = Logger.getLogger(ImageSourceUtils.class.getName());

    /**
     * Result of fetchImageSource; contentLength is -1 when the header is absent or cannot be
     * parsed.
     */
    static class ImageSource {
        public URI uri;
        public ImageInfo info;
        public long contentLength;
    }

    /**
     * in is consumed and closed here. jpegWidth and jpegHeight are the source's known pixel size,
     * checked against the EXIF size before the orientation is trusted.
     */
    public static List<org.imgscalr.Scalr.Rotation> readExifOrientation(InputStream in, int jpegWidth, int jpegHeight) {
        try {
            Metadata metadata = com.drew.imaging.jpeg.JpegMetadataReader.readMetadata(in);

            com.drew.metadata.Directory dir = metadata.getDirectory(com.drew.metadata.exif.ExifIFD0Directory.class);
            if (dir == null) {
                // assume no EXIF orientation
                return null;
            }

            // 274: EXIF orientation tag
            if (!dir.containsTag(com.drew.metadata.exif.ExifIFD0Directory.TAG_ORIENTATION)) {
                // no EXIF orientation
                return null;
            }

            int exifOrientation = dir.getInt(com.drew.metadata.exif.ExifIFD0Directory.TAG_ORIENTATION);

            List<org.imgscalr.Scalr.Rotation> transforms = null;

            // Orientation 1 and any value outside 2..8 leave transforms null. For 5 and 7 the
            // rotation comes before the horizontal flip, and the caller applies the list in order,
            // so the order matters.
            switch (exifOrientation) {
                case 3:
                    transforms = Collections.singletonList(org.imgscalr.Scalr.Rotation.CW_180);
                    break;
                case 6:
                    transforms = Collections.singletonList(org.imgscalr.Scalr.Rotation.CW_90);
                    break;
                case 8:
                    transforms = Collections.singletonList(org.imgscalr.Scalr.Rotation.CW_270);
                    break;
                case 2:
                    transforms = Collections.singletonList(org.imgscalr.Scalr.Rotation.FLIP_HORZ);
                    break;
                case 4:
                    transforms = Collections.singletonList(org.imgscalr.Scalr.Rotation.FLIP_VERT);
                    break;
                case 5:
                    transforms = Arrays.asList(org.imgscalr.Scalr.Rotation.CW_270, org.imgscalr.Scalr.Rotation.FLIP_HORZ);
                    break;
                case 7:
                    transforms = Arrays.asList(org.imgscalr.Scalr.Rotation.CW_90, org.imgscalr.Scalr.Rotation.FLIP_HORZ);
                    break;
            }

            if (transforms != null) {
                // cross check the JPEG size with the EXIF image size (tags 40962/40963)
                com.drew.metadata.Directory jpegDir = metadata.getDirectory(com.drew.metadata.exif.ExifSubIFDDirectory.class);
                if (jpegDir != null) {
                    try {
                        if (jpegDir.containsTag(com.drew.metadata.exif.ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH) && jpegDir.containsTag(com.drew.metadata.exif.ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT)) {
                            int width = jpegDir.getInt(com.drew.metadata.exif.ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
                            int height = jpegDir.getInt(com.drew.metadata.exif.ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);

                            // For example, a 4000x3000 JPEG whose EXIF size says 3000x4000 fails
                            // this check, so its orientation is dropped and null is returned.
                            if (width != jpegWidth || height != jpegHeight) {
                                logger.warning(String.format("image has conflicting size, ignoring exif orientation (jpeg: %dx%d, exif: %dx%d)", jpegWidth, jpegHeight, width, height));
                                transforms = null;
                            }
                        }
                    } catch (MetadataException gave_up) {
                        // ignore
                    }
                }

                // Returned whether or not the size check ran: a missing sub-IFD or missing size
                // tags keep the orientation.
                return transforms;
            }
        } catch (com.drew.imaging.jpeg.JpegProcessingException e) {
            // The library's "not a jpeg file" case is not logged, while other parse failures are;
            // both fall through to return null.
            if (!"not a jpeg file".equals(e.getMessage()))
                logger.warning("error reading JPEG metadata: " + e);
        } catch (MetadataException e) {
            logger.warning("cannot get EXIF tag: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Reached for orientation 1, for unmapped values and after any caught exception.
        return null;
    }

    /**
     * The body is handed to ImageInfo and the connection is released in finally, so callers that
     * need the pixels issue their own GET.
     */
    public static ImageSource fetchImageSource(org.apache.http.client.HttpClient httpClient, URI uri) throws IOException {
        org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(uri);
        HttpResponse resp = null;

        try {
            resp = httpClient.execute(httpget);

            int status = resp.getStatusLine().getStatusCode();
            // Any status other than 200 becomes an IOException, which doGet logs and rethrows.
            if(status != HttpStatus.SC_OK) {
                throw new IOException(String.format("got response error code: %d", status));
            }

            if (resp.getEntity() == null) {
                throw new IOException("response entity has no body");
            }

            int contentLength = -1;

            org.apache.http.Header contentLengthHeader = resp.getFirstHeader("Content-Length");
            if(contentLengthHeader != null && contentLengthHeader.getValue() != null) {
            	try {
                	// Parsed as an int, so a length above Integer.MAX_VALUE throws here, gets
                	// logged and leaves -1.
                	contentLength  = Integer.parseInt(contentLengthHeader.getValue());
                } catch(NumberFormatException e) {
            		logger.warning("invalid Content-Length: " + contentLengthHeader.getValue());
				}
            }

            ImageSource src = new ImageSource();

            src.uri = uri;
            src.contentLength = contentLength;
            // ImageInfo is built from the body stream and supplies the width, height, MIME type
            // and JPEG flag used by the transcoder.
            src.info = new ImageInfo(resp.getEntity().getContent());

            return src;
        } finally {
            HttpUtils.releaseRequest(httpget, resp);
        }
    }
}
