package com.evvera.bubbleupnpserver.server.model;

import java.util.UUID;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A video transcoding profile of the options, known by its id. Saved with the options as a
 * "videoTranscodeProfile" element; a new profile gets a random id.
 */
@Root(name = "videoTranscodeProfile")
public class VideoTranscodeProfile {

    /**
     * Each new instance draws a fresh random id; when a profile is read back from XML, the saved
     * attribute takes its place.
     */
    @Attribute
    private String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }
}
