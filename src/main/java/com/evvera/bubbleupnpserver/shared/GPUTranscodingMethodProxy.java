package com.evvera.bubbleupnpserver.shared;

import com.evvera.upnp.servlets.ChromecastTranscodeServlet;
import com.google.web.bindery.requestfactory.shared.ProxyFor;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

/**
 * A GPU transcoding method ffmpeg offers; its name is what AllRequest.setGPUTranscodingMethod takes.
 */
@ProxyFor(ChromecastTranscodeServlet.GPUTranscodingMethod.class)
public interface GPUTranscodingMethodProxy extends ValueProxy {
    /**
     * The value passed to AllRequest.setGPUTranscodingMethod; getDisplayName is only the text for
     * display.
     */
    String getName();
    String getDisplayName();
}
