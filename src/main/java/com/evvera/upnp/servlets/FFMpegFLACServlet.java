/*
 * Transcodes a remote media URL to FLAC on the fly and streams it as a non-seekable HTTP response.
 * makePath builds /flacencode/<encrypted URL>.flac, and doGet reverses that. It takes the single
 * path segment, drops the extension and resolves the URL. It then sends the headers and pipes
 * ffmpeg's FLAC output into the body.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.NetFileUtils;
import com.evvera.upnp.media.TranscodeClient;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class FFMpegFLACServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(FFMpegFLACServlet.class.getName());

	public final static String SERVLET_PATH = "/flacencode";

	public FFMpegFLACServlet() {
		super();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		// request path is /flacencode/<enc_url>.flac
		String pathInfo = request.getPathInfo();

		// Path info such as /abc.flac splits into "" and "abc.flac", so exactly two tokens means
		// exactly one segment; deeper paths are rejected.
		String[] tokens = pathInfo.split("/");

		if (tokens.length != 2) {
			JettyUtils.sendNotFoundError(response, "bad request");
			return;
		}

		String httpRange = request.getHeader("Range");
		// The output cannot be seeked, so only a missing range or one starting at byte 0 is
		// served. DLNA clients, recognised by the getcontentFeatures header, get 406 and others
		// get 416.
		if (httpRange != null && !httpRange.equals("bytes=0-")) {
			boolean isDLNARequest = !StringUtils
					.isEmpty(request.getHeader("getcontentFeatures.dlna.org"));
			response.sendError(isDLNARequest ? 406 : 416);
			return;
		}

		String inputUrl = tokens[1];

		// Removes the .flac suffix added by makePath before resolving.
		inputUrl = NetFileUtils.removeFileExtension(inputUrl);
		inputUrl = TranscodeClient.resolveUrl(inputUrl);

		log.info("input URL: " + inputUrl);

		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Connection", "close");
		response.setHeader("Accept-Ranges", "none");
		response.setContentType("audio/x-flac");
		response.setContentLength(-1);

		JettyUtils.handleGetContentFeaturesHeader(request, response,
				"audio/x-flac");

		// A HEAD request ends after the headers, so no ffmpeg process is started.
		if ("HEAD".equals(request.getMethod()))
			return;

		// Commits the headers before ffmpeg starts producing data.
		response.flushBuffer();

		List<String> cmdList = Arrays.asList("ffmpeg",
				"-fflags", "nobuffer", "-flags", "low_delay", "-seekable", "0",
				"-i", inputUrl, "-f", "flac", "-");

		FFMpegUtils.runFFMPEG(cmdList, response.getOutputStream());
	}

	public static String makePath(String backendURL) {
		return String.format("%s/%s.flac", SERVLET_PATH,
				TranscodeClient.encryptText(backendURL));
	}
}
