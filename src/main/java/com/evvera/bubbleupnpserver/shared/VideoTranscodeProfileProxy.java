/*
 * Client copy of a video transcoding profile that exposes only its id string; no other profile
 * field reaches the admin UI.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;
import com.google.web.bindery.requestfactory.shared.ProxyFor;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

@ProxyFor(VideoTranscodeProfile.class)
public interface VideoTranscodeProfileProxy extends ValueProxy {
    String getId();
}
