/*
 * Pairs one socket with its own emitter, on which CastSocket raises "error" and "close" for that
 * connection.
 */
package com.evvera.castv2.socket;

import com.evvera.events.EventEmitter;

import java.net.Socket;

public class SocketHolder extends EventEmitter {

    Socket socket;

    public SocketHolder(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }
}
