/*
 * Serves resized copies of remote images through an on-disk cache. doGet turns the path token into
 * a source URL through the proxy resolver and fetches the image's size and type. It hashes the
 * request and source properties into a cache file name. If that file is missing, it creates it
 * under a global lock, scaling either with ImageIO and imgscalr (honouring JPEG EXIF orientation)
 * or, on Android, with the bitmap helpers. The result goes to a .tmp file, is renamed into place
 * and is served by forwarding to the /cache/ path.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import android.graphics.Bitmap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import com.evvera.android.utils.BitmapDownload;
import com.evvera.android.utils.BitmapUtils;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.servlets.ImageSourceUtils.ImageSource;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ImageInfo;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.Stopwatch;
import com.evvera.upnp.servlets.JettyUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Image Transcode servlet.
 *
 */
@SuppressWarnings("serial")
public class ImageTranscodeServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger(ImageTranscodeServlet.class.getName());
    /**
     * Shared by all instances and request threads through a thread-safe connection manager. Each
     * init() replaces it and destroy() shuts it down.
     */
    static org.apache.http.impl.client.DefaultHttpClient httpClient;

	private ProxyUrlResolver proxyManager;
	/**
	 * Holds the finished cache files and the .tmp files written during generation; on non-Android
	 * systems it is also ImageIO's cache directory.
	 */
	private File cacheDir;
	
	/**
	 * Set only by the static initializer below: always true on Android, otherwise true only if the
	 * ImageIO JPEG reader classes load.
	 */
	public static boolean transcodingSupported = false;

    public static boolean isTranscodingSupported() {
        return transcodingSupported;
    }

    /**
     * Monitor for cache-file generation, shared across all servlet instances, so only one image is
     * generated at a time.
     */
    private static Integer lock;


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Every source fetch gets a 5 s connect timeout and a 20 s socket read timeout.
        org.apache.http.params.BasicHttpParams httpParams = new org.apache.http.params.BasicHttpParams();
        org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, 20000);

        org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager connManager = new org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager();
        httpClient = new org.apache.http.impl.client.DefaultHttpClient(connManager, httpParams);

		// On Android, ImageIO setup and the stale-file sweep are both skipped.
		if(NetFileUtils.isAndroid) {
			return;
		}

		// ImageIO throws IllegalArgumentException here if cacheDir is not an existing directory.
		ImageIO.setCacheDirectory(cacheDir);
		deleteStaleTempFiles();
    }

	/**
	 * Removes .tmp files left by earlier runs. listFiles returns null when cacheDir cannot be
	 * listed, and then nothing is done. A failed delete is only logged.
	 */
	private void deleteStaleTempFiles() {
		File[] tmpFiles = cacheDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".tmp");
			}
		});
		if (tmpFiles == null)
			return;
		for (File tmpFile : tmpFiles) {
			if(tmpFile.delete()) {
				continue;
			}
			logger.info("cannot delete stale temp file: " + tmpFile.getAbsolutePath());
		}
	}

	@Override
    public void destroy() {
		// The client is static, so shutting down its connections affects every instance.
		httpClient.getConnectionManager().shutdown();
    }

    static {
        // Runs once when the class loads. Off Android it loads the JDK-internal JPEG reader class
        // by name, and any Throwable, such as NoClassDefFoundError, leaves transcoding off.
        if (NetFileUtils.isAndroid) {
            transcodingSupported = true;
        } else {
            try {
                Class.forName("javax.imageio.ImageIO");
                Class.forName("com.sun.imageio.plugins.jpeg.JPEGImageReader");
                transcodingSupported = true;
            } catch (Throwable e) {
                logger.warning("Image transcoding not supported: " + e);
            }
		}

        lock = new Integer(0);
    }

	public ImageTranscodeServlet(ProxyUrlResolver proxyManager, File cacheDir) {
		this.proxyManager = proxyManager;
		this.cacheDir = cacheDir;
	}

    /**
     * Expects path info of the form /<token>. For example, "/abc" splits into ["", "abc"], giving
     * two tokens, while "/a/b" gives three and is refused. Each failure sends an error response
     * and returns null.
     */
    private URI resolveSourceUri(HttpServletRequest request, HttpServletResponse response) {
        String pathInfo = request.getPathInfo();
        String[] tokens = pathInfo.split("/");
        if (tokens.length != 2) {
            JettyUtils.sendInternalError(response, "Invalid number of tokens in path info");
            return null;
        }

        String proxyPathString = tokens[1];

        ProxyUrlResolver.ProxyPath proxyPath = proxyManager.parseProxyPath(proxyPathString, false);
        if (proxyPath == null || proxyPath.getUrl() == null) {
            JettyUtils.sendInternalError(response, "error decoding proxy stream path request: " + proxyPathString);
            return null;
        }

        URI uri = null;
        try {
            uri = new URI(proxyPath.getUrl());
        } catch (URISyntaxException e) {
            JettyUtils.sendInternalError(response, "cannot create URI: " + e);
            return null;
        }

        return uri;
    }

    /**
     * Decodes the source and re-orients it if needed, then writes it to destFile as JPEG at
     * quality q, or as PNG for any other source type. Returns the written size, or null after an
     * error response has been sent. With useAffineTransform, a JPEG source is fetched once more
     * just to read its EXIF.
     */
    private ImageInfo transcodeWithImageIO(HttpServletRequest request, HttpServletResponse response, ImageSource src, File destFile, int reqHeight, int reqWidth, int q, boolean useAffineTransform) throws IOException {

        List<org.imgscalr.Scalr.Rotation> transforms = null;
        boolean isJpeg = src.info.isJpeg();

        if (useAffineTransform && isJpeg) {
            // read the EXIF orientation of JPEG sources
            org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(src.uri);

            HttpResponse resp = null;
            try {
                resp = httpClient.execute(httpget);

                int status = resp.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    throw new IOException(String.format("got response error code: %d", status));
                }

                if (resp.getEntity() == null) {
                    throw new IOException("response entity has no body");
                }

                // BufferedHttpEntity reads the whole body into memory, so the metadata reader gets
                // a complete stream that does not depend on the connection released below.
                transforms = ImageSourceUtils.readExifOrientation(new org.apache.http.entity.BufferedHttpEntity(resp.getEntity()).getContent(), src.info.getWidth(), src.info.getHeight());
            } finally {
                HttpUtils.releaseRequest(httpget, resp);
            }

            if (transforms != null) {
                // Only a height-only request sets reqHeight. For example, h=300 with a 90° turn
                // makes the decode width 300, which becomes the output height after rotation.
                if (transforms.contains(org.imgscalr.Scalr.Rotation.CW_90) || transforms.contains(org.imgscalr.Scalr.Rotation.CW_270)) {
                    if (reqHeight > 0) {
                        // the rotated output's height is the decoded width
                        reqWidth = reqHeight;
                    }
                }
            }
        }

        // decodeImage issues its own GET. With EXIF handling, a JPEG source is therefore
        // downloaded three times in all: size probe, EXIF read and decode.
        BufferedImage srcImage = decodeImage(response, src, reqWidth, useAffineTransform);
        if (srcImage == null) {
            // decodeImage() already sent internal error response
            return null;
        }

        if (transforms != null) {
            for (org.imgscalr.Scalr.Rotation transform : transforms) {
                srcImage = org.imgscalr.Scalr.rotate(srcImage, transform);
            }
        }

        BufferedImage destImage = srcImage;

        // The output format follows the source: JPEG stays JPEG and every other type becomes PNG.
        // The first writer found is used.
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(isJpeg ? "jpg" : "png");

        if (it == null || !it.hasNext()) {
            JettyUtils.sendInternalError(response, "no image writer found - image transcoding disabled");
            return null;
        }

        ImageWriter writer = it.next();

        FileOutputStream fos = null;
        ImageOutputStream ios = null;
        IIOImage destIIOImage = new IIOImage(destImage, null, null);

        try {
            fos = new FileOutputStream(destFile);
            ios = ImageIO.createImageOutputStream(fos);

            writer.setOutput(ios);

            ImageWriteParam param = null;

            // PNG gets no quality setting, so q affects only JPEG; q=90 gives compression quality
            // 0.9.
            if (isJpeg) {
                param = new javax.imageio.plugins.jpeg.JPEGImageWriteParam(null);
                param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(q / 100f);
            }

            // No metadata is written, so EXIF orientation is not carried over; the pixels were
            // already rotated above.
            writer.write(null /* metadata */, destIIOImage, param);

            // The reported size is that of the image actually written, after any rotation.
            return new ImageInfo(null, destImage.getWidth(), destImage.getHeight());
        } finally {
            // Whether or not write succeeded, the writer is aborted, both streams are closed and
            // the writer is then disposed.
            writer.abort();

            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            // closing the image output stream does not close the underlying file
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            writer.dispose();
        }
    }

    /**
     * Picks the first ImageIO reader for the source MIME type and fetches the image again. With
     * useAffineTransform it decodes at full size and resizes to exactly reqWidth wide, keeping the
     * aspect ratio. Otherwise it decodes with integer subsampling, which holds fewer pixels but
     * only roughly meets the width. It returns null after sending an error when no reader or
     * stream is available or when decoding or setting the input fails. HTTP errors propagate as
     * IOException.
     */
    private BufferedImage decodeImage(HttpServletResponse response, ImageSource imageSource, int reqWidth, boolean useAffineTransform) throws IOException {
        String mimeType = imageSource.info.getMimeType();

        Iterator<ImageReader> iterator = ImageIO.getImageReadersByMIMEType(mimeType);
        if (iterator == null || !iterator.hasNext()) {
            JettyUtils.sendInternalError(response, "cannot find image reader for " + mimeType);
            return null;
        }

        ImageReader reader = iterator.next();

        org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(imageSource.uri);

        HttpResponse resp = null;
        ImageInputStream iis = null;
        try {
            resp = httpClient.execute(httpget);

            int status = resp.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new IOException(String.format("got response error code: %d", status));
            }

            if (resp.getEntity() == null) {
                throw new IOException("response entity has no body");
            }
            InputStream is = resp.getEntity().getContent();

            iis = ImageIO.createImageInputStream(is);
            if (iis == null) {
                JettyUtils.sendInternalError(response, "failed to created image input stream");
                return null;
            }
            reader.setInput(iis);
            if (useAffineTransform) {
                BufferedImage source = reader.read(0);

                // Keeps the source aspect ratio, rounded up: a 4000x3000 source with reqWidth 1000
                // gives 750, and with 1001 gives ceil(750.75) = 751.
                int reqHeight = (int) Math.ceil((double) imageSource.info.getHeight() * reqWidth / imageSource.info.getWidth());
                // ULTRA_QUALITY is used only when Platform.isIntel is true, SPEED otherwise.
                // FIT_EXACT forces the computed width and height.
                return org.imgscalr.Scalr.resize(source, org.seamless.util.Platform.isIntel ? org.imgscalr.Scalr.Method.ULTRA_QUALITY : org.imgscalr.Scalr.Method.SPEED, org.imgscalr.Scalr.Mode.FIT_EXACT, reqWidth, reqHeight);
            } else {
                ImageReadParam readParam = reader.getDefaultReadParam();
                // subsample to roughly the requested width
                int scale = Math.max(1, imageSource.info.getWidth() / reqWidth);
                // The factor computed above is floored. For example, a 4000-wide source with
                // reqWidth 1500 gives scale 2 and a 2000-wide result, wider than requested. The
                // caller guarantees reqWidth is positive, so there is no division by zero.
                readParam.setSourceSubsampling(scale, scale, 0, 0);
                return reader.read(0, readParam);
            }

        } catch (IIOException e) {
            JettyUtils.sendInternalError(response, "cannot decode image" + e);
            return null;
        } catch (IllegalArgumentException e) {
            JettyUtils.sendInternalError(response, "failed to set image reader input: " + e);
            return null;
        } finally {
            // This cleanup runs on every exit, including the early returns and the exceptions
            // above.
            HttpUtils.releaseRequest(httpget, resp);

            reader.abort();

            if (iis != null) {
                try {
                    iis.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            reader.dispose();
        }
    }

    /**
     * Android path: the download helper fetches the image and scales it to reqWidth, then the
     * bitmap is saved at quality q. Returns null after sending an error response.
     */
    private ImageInfo transcodeWithAndroid(HttpServletRequest request, HttpServletResponse response, ImageSource imageSource, File destFile, int reqWidth, int q) {
        BitmapDownload bitmapDownload = new BitmapDownload(Main.getAndroidContext(), httpClient);
        Bitmap destImage = bitmapDownload.download(imageSource.uri, reqWidth);

        if (destImage == null) {
            JettyUtils.sendInternalError(response, "cannot download image");
            return null;
        }

        if (!BitmapUtils.saveBitmap(destImage, destFile, q)) {
            JettyUtils.sendInternalError(response, "cannot save image");
            return null;
        }

        return new ImageInfo(null, destImage.getWidth(), destImage.getHeight());
    }


    /**
     * The key covers the request URI and query, so w, h and q all count, plus the source's length,
     * type and size. A source whose length or size changes therefore gets a new file. For example,
     * "/t/abc_w=300_12345_image/jpeg_4000_3000" is MD5-hashed into a fixed-length hex name.
     */
    private String buildCacheKey(HttpServletRequest request, HttpServletResponse response, ImageSource src) {
        StringBuilder sb = new StringBuilder(request.getRequestURI());

        sb.append("_");

        if (request.getQueryString() != null) {
            sb.append(request.getQueryString());
            sb.append("_");
        }

        sb.append(src.contentLength);
        sb.append("_");
        sb.append(src.info.getMimeType());
        sb.append("_");
        sb.append(src.info.getWidth());
        sb.append("_");
        sb.append(src.info.getHeight());

        return NetFileUtils.md5Hex(sb.toString());
    }

    /**
     * Works out the target width from w, or from h through the source aspect ratio. It then either
     * copies the original bytes or writes the transcoded image to destFile. Errors are reported
     * through the response, and doGet detects them with isCommitted.
     */
    private void writeScaledImage(HttpServletRequest request, HttpServletResponse response, ImageSource src, File destFile, boolean useAffineTransform) throws IOException {
        Stopwatch sw = new Stopwatch();

        int reqHeight = 0;
        int reqWidth;

        String wParam = request.getParameter("w");
        if (wParam == null) {
            // either width or height is required
            String hParam = request.getParameter("h");
            if (hParam == null) {
                JettyUtils.sendInternalError(response, "missing w or h parameter in request");
                return;
            }
            // For example, h=300 on a 4000x3000 source gives reqWidth ceil(400.0) = 400. A
            // non-numeric w, h or q throws NumberFormatException, which doGet does not catch.
            reqHeight = Integer.parseInt(hParam);
            reqWidth = (int) Math.ceil((double) src.info.getWidth() * reqHeight / src.info.getHeight());
        } else
            reqWidth = Integer.parseInt(wParam);

        if (reqWidth <= 0) {
            JettyUtils.sendInternalError(response, "invalid w or h parameter in request");
            return;
        }

        // Images are never scaled up. The untouched source is downloaded instead, and q is never
        // read.
        if (src.info.getWidth() < reqWidth) {
            // don't make image bigger than original
            logger.warning(String.format("saved original image with width smaller than requested (%d < %d)", src.info.getWidth(), reqWidth));
            HttpUtils.downloadToFile(httpClient, destFile, src.uri);
            return;
        }

        String qParam = request.getParameter("q");
        int q;
        // Quality defaults to 90, which means JPEG compression quality 0.9.
        if (qParam == null)
            q = 90;
        else
            q = Integer.parseInt(qParam);

        ImageInfo destImageInfo;

        if (NetFileUtils.isAndroid) {
            destImageInfo = transcodeWithAndroid(request, response, src, destFile, reqWidth, q);
        } else {
            destImageInfo = transcodeWithImageIO(request, response, src, destFile, reqHeight, reqWidth, q, useAffineTransform);
        }

        if (destImageInfo == null)
            return;

        // Compared only when Content-Length was known. For example, a 50,000-byte source that
        // scales to a 60,000-byte file is replaced by a download of the original.
        if (src.contentLength != -1 && src.contentLength < destFile.length()) {
            // don't make output file bigger than source when source is smaller

            logger.warning(String.format("saved original image file with size smaller than resized (%d < %d)", src.contentLength, destFile.length()));

            org.apache.commons.io.FileUtils.deleteQuietly(destFile);

            HttpUtils.downloadToFile(httpClient, destFile, src.uri);
        } else {
            sw.logElapsed(String.format("saved image file, %dx%d, req w: %d, q:%d, %d bytes", destImageInfo.getWidth(), destImageInfo.getHeight(), reqWidth, q, destFile.length()));
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
        URI srcUri = null;
        try {
            srcUri = resolveSourceUri(request, response);
            if (srcUri == null) {
                // error has already been sent
                return;
            }

            // IOExceptions here, such as a bad status or a missing body, reach the catch at the
            // end, which logs and rethrows them.
            ImageSource src = ImageSourceUtils.fetchImageSource(httpClient, srcUri);

            // Both dimensions are divisors in the width calculations, so zero or negative values
            // are refused up front.
            if (src.info.getHeight() <= 0 || src.info.getWidth() <= 0) {
                JettyUtils.sendInternalError(response, "innvalid source image width or height");
                return;
            }

            String cacheKey = buildCacheKey(request, response, src);
            if (cacheKey == null) {
                return;
            }

            // The extension matches the JPEG/PNG choice that transcodeWithImageIO makes.
            File destFile = new File(cacheDir, String.format("%s.%s", cacheKey, src.info.isJpeg() ? "jpg" : "png"));
            // written whole under another name first, so that no request serves it partly written
            File tmpFile = new File(cacheDir, destFile.getName() + ".tmp");

            // Double-checked. The unlocked test lets cache hits skip the lock, and the test inside
            // stops a waiting thread from regenerating a file the previous holder just produced.
            if (!destFile.exists()) {
                // only one thread generates a cache file at a time
                synchronized (ImageTranscodeServlet.lock) {
                    if (!destFile.exists()) {
                        try {
                            writeScaledImage(request, response, src, tmpFile, true);
						} catch (OutOfMemoryError oom) {
                            // The retry uses subsampled decoding with no EXIF pass, which holds
                            // fewer pixels than a full-size decode followed by a resize.
                            logger.warning("OOM generating scaled image...retrying with alternate method");
                            System.gc();
                            writeScaledImage(request, response, src, tmpFile, false);
                        }
                        // A committed response means generation sent an error, so nothing is
                        // renamed; any leftover .tmp is removed by the startup sweep.
                        if (!response.isCommitted())
                            tmpFile.renameTo(destFile);
                    }
				}

                // Ends the request when generation sent an error; otherwise the cached file is
                // served below.
                if(response.isCommitted())
                    return;
            }

            // The response comes from whatever handles /cache/<name> in this context, not from
            // this servlet.
            String cacheUrl = String.format("/cache/%s", destFile.getName());
            RequestDispatcher dispatcher = request.getRequestDispatcher(cacheUrl);
            if (dispatcher == null) {
                JettyUtils.sendInternalError(response, "Cannot get cache request dispatcher");
                return;
            }
            dispatcher.forward(request, response);
        } catch (IOException e) {
            // Jetty's EofException is left out of the log, but every IOException is still
            // rethrown.
            if (!(e instanceof org.eclipse.jetty.io.EofException)) {
                logger.warning(String.format("I/O error serving transcoded image: %s: %s", srcUri, e));
            }

            throw e;
        }
    }
}
