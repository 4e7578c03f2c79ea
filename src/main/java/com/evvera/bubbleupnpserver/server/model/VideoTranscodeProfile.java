package com.evvera.bubbleupnpserver.server.model;

import java.util.UUID;

/**
 * A video transcoding profile of the options, known by its id.
 */
public class VideoTranscodeProfile {

    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }
}
