package com.evvera.castv2.client;

import com.evvera.castv2.socket.CastSocket;

/**
 * The connection to a Cast device, under the name the session classes use.
 */
public class CastClient extends CastSocket {
}
