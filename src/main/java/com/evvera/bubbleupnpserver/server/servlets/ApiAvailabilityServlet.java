/*
 * Answers whether the API feature can run on this server. The data parameter is decoded as an API
 * key validation result, then the configured ffmpeg capability bits and audio encoders are
 * checked, and the outcome is written as JSON with a numeric code. A decode failure gives code 2
 * with the exception message, and the first missing capability gives code 3 with a short reason;
 * otherwise the code is 0.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.BitUtils;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.FFMPEGCapabilities;
import com.evvera.upnp.servlets.JettyUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiAvailabilityServlet extends HttpServlet {

     private final static Logger LOG = Logger.getLogger(ApiAvailabilityServlet.class.getName());

     /**
      * Values written to the JSON "code" field.
      */
     final int CODE_SUCCESS = 0;
     final int CODE_WARNING = 1;
     final int CODE_ERROR = 2;
     final int CODE_UNSUPPORTED = 3;

     @Override
     public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         String data = req.getParameter("data");

         if (data == null) {
             JettyUtils.sendBadRequest(resp, "missing param");
             return;
         }

         try {
             // The decoded result is not kept; only whether decoding throws matters here.
             TranscodeClient.decodeResponse(data, TranscodeClient.ResultType.API_KEY_VALIDATION);
         } catch (IOException e) {
             writeJsonResponse(resp, CODE_ERROR, e.getMessage());
             return;
         }

         String unsupportedMessage = null;

        int capabilities = Main.getInstance().getOptions().getFFMPEGCapabilities();

        // Checks run in order and the first missing flag sets the message. For example,
        // capabilities with FFMPEG_FOUND but without SUPPORTS_CODEC_OPTION give "ffmpeg is too
        // old" without MKV or H264 being tested.
        if (!BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.FFMPEG_FOUND)) {
            unsupportedMessage = "ffmpeg not found";
        } else if (!BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.SUPPORTS_CODEC_OPTION)) {
            unsupportedMessage = "ffmpeg is too old";
        } else if (!BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.MATROSKA_ENCODER)) {
            unsupportedMessage = "ffmpeg does not support MKV";
        } else if (!BitUtils.hasAllFlags(capabilities, FFMPEGCapabilities.H264_ENCODER_LIBX264)) {
            unsupportedMessage = "ffmpeg does not support H264 encoding";
        }
        else if (Config.INSTANCE.getMP3Encoder() == null && Config.INSTANCE.getAACEncoder() == null) {
            unsupportedMessage = "ffmpeg supports neither mp3 nor aac encoding";
        }

        if (unsupportedMessage == null) {
            writeJsonResponse(resp, CODE_SUCCESS, null);
        } else {
            writeJsonResponse(resp, CODE_UNSUPPORTED, unsupportedMessage);
        }

    }

    /**
     * errorDetails is left out when null, and the three is*Supported fields are true in every
     * response. The map is a HashMap, so key order in the JSON is not fixed.
     */
    void writeJsonResponse(HttpServletResponse resp, int code, String errorDetails) throws IOException {
        Map<String, Object> responseMap = new HashMap<String, Object> ();
        responseMap.put("code", code);
        if (errorDetails != null) {
            responseMap.put("errorDetails", errorDetails);
        }
        responseMap.put("isTrialSupported", true);
        responseMap.put("isMaxVideoHeightSupported", true);
        responseMap.put("isPreserveSubtitlesSupported", true);
        resp.setContentType("application/json");
        PrintWriter w = resp.getWriter();
        w.print(new Gson().toJson(responseMap));
    }

}
