package com.evvera.castv2.socket;

import com.b.a.b.c_2;

import java.net.Socket;

public class SocketHolder extends c_2 {

    Socket socket;

    public SocketHolder(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }
}
