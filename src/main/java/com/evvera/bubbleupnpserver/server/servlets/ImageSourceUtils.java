package com.evvera.bubbleupnpserver.server.servlets;

import com.a.c.d_2;
import com.a.c.e_2;
import com.evvera.a.a.a.t;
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

    static class ImageSource {
        public URI uri;
        public ImageInfo info;
        public long contentLength;
    }

    public static List<org.a.a_2.c_2> readExifOrientation(InputStream in, int jpegWidth, int jpegHeight) {
        try {
            d_2 metadata = com.a.a.a.a_2.a(in);

            com.a.c.b_2 dir = metadata.b(com.a.c.b.h.class);
            if (dir == null) {
                // assume no EXIF orientation
                return null;
            }

            // 274: EXIF orientation tag
            if (!dir.a(274)) {
                // no EXIF orientation
                return null;
            }

            int exifOrientation = dir.b(274);

            List<org.a.a_2.c_2> transforms = null;

            switch (exifOrientation) {
                case 3:
                    transforms = Collections.singletonList(org.a.a_2.c_2.CW_180);
                    break;
                case 6:
                    transforms = Collections.singletonList(org.a.a_2.c_2.CW_90);
                    break;
                case 8:
                    transforms = Collections.singletonList(org.a.a_2.c_2.CW_270);
                    break;
                case 2:
                    transforms = Collections.singletonList(org.a.a_2.c_2.FLIP_HORZ);
                    break;
                case 4:
                    transforms = Collections.singletonList(org.a.a_2.c_2.FLIP_VERT);
                    break;
                case 5:
                    transforms = Arrays.asList(org.a.a_2.c_2.CW_270, org.a.a_2.c_2.FLIP_HORZ);
                    break;
                case 7:
                    transforms = Arrays.asList(org.a.a_2.c_2.CW_90, org.a.a_2.c_2.FLIP_HORZ);
                    break;
            }

            if (transforms != null) {
                // cross check the JPEG size with the EXIF image size (tags 40962/40963)
                com.a.c.b_2 jpegDir = metadata.b(com.a.c.b.m.class);
                if (jpegDir != null) {
                    try {
                        if (jpegDir.a(40962) && jpegDir.a(40963)) {
                            int width = jpegDir.b(40962);
                            int height = jpegDir.b(40963);

                            if (width != jpegWidth || height != jpegHeight) {
                                logger.warning(String.format("image has conflicting size, ignoring exif orientation (jpeg: %dx%d, exif: %dx%d)", jpegWidth, jpegHeight, width, height));
                                transforms = null;
                            }
                        }
                    } catch (e_2 gave_up) {
                        // ignore
                    }
                }

                return transforms;
            }
        } catch (com.a.a.a.b_2 e) {
            if (!"not a jpeg file".equals(e.getMessage()))
                logger.warning("error reading JPEG metadata: " + e);
        } catch (e_2 e) {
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

        return null;
    }

    public static ImageSource fetchImageSource(com.evvera.a.a.a.b.j httpClient, URI uri) throws IOException {
        com.evvera.a.a.a.b.c.g httpget = new com.evvera.a.a.a.b.c.g(uri);
        t resp = null;

        try {
            resp = httpClient.a(httpget);

            int status = resp.a().b();
            if(status != 200) {
                throw new IOException(String.format("got response error code: %d", status));
            }

            if (resp.b() == null) {
                throw new IOException("response entity has no body");
            }

            int contentLength = -1;

            com.evvera.a.a.a.e_2 contentLengthHeader = resp.c("Content-Length");
            if(contentLengthHeader != null && contentLengthHeader.e() != null) {
            	try {
                	contentLength  = Integer.parseInt(contentLengthHeader.e());
                } catch(NumberFormatException e) {
            		logger.warning("invalid Content-Length: " + contentLengthHeader.e());
				}
            }

            ImageSource src = new ImageSource();

            src.uri = uri;
            src.contentLength = contentLength;
            src.info = new ImageInfo(resp.b().f());

            return src;
        } finally {
            HttpUtils.releaseRequest(httpget, resp);
        }
    }
}
