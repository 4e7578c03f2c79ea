package com.evvera.castv2.channel;

/**
 * A namespace channel between a sender and a receiver id, as the session classes create them.
 */
public interface Channel {
    /**
     * ConnectionChannel and HeartbeatChannel pass a JSON string as the data.
     */
    void send(Object data);

    void close();
}
