/*
 * Holds the client and the sender and receiver ids that an endpoint addresses, and builds channels
 * bound to that same triple. close() drops all three, after which createChannel would pass nulls.
 */
package com.evvera.castv2.session;

import com.evvera.castv2.channel.Channel;
import com.evvera.castv2.client.CastClient;
import com.evvera.castv2.socket.CastSocket;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class CastEndpoint extends com.evvera.events.EventEmitter {
	CastClient client;
	String senderId;
	String receiverId;

	public CastEndpoint(CastClient client, String senderId, String receiverId) {
		this.client = client;
		this.senderId = senderId;
		this.receiverId = receiverId;
	}

	public void close() {
		client = null;
		senderId = null;
		receiverId = null;
	}

	/**
	 * Each channel class needs a (CastSocket, String, String) constructor. Reflection failures are
	 * rethrown unchecked.
	 */
	protected <T extends Channel> T createChannel(Class<T> channelClass) {
		try {
			Constructor<T> constructor = channelClass.getDeclaredConstructor(CastSocket.class, String.class, String.class);
			// The constructor is looked up by its exact declared types, so a channel declaring
			// (CastClient, String, String) fails here with NoSuchMethodException.
			return constructor.newInstance(client, senderId, receiverId);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
