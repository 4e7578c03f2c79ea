package com.evvera.bubbleupnpserver.shared;

/**
 * The ffmpeg capability flags of the upnp library, under the name the server code uses.
 */
public class FFMPEGCapabilities extends com.evvera.upnp.servlets.FFMPEGCapabilities {
}
