/*
 * Platform-side controller for one device. connect() opens the client, sets up the connection,
 * heartbeat and receiver channels, and forwards receiver status and client errors as this object's
 * "status" and "error" events. launch() finds the new session in the receiver's reply and builds
 * the requested CastApplication subclass through join(). The three channels are torn down once,
 * from a listener on the client's "close" event. While receiverChannel is null, setVolume,
 * setMuted and stopApplication return without calling back, and launch reports an error instead.
 */
package com.evvera.castv2.session;

import com.evvera.castv2.channel.ConnectionChannel;
import com.evvera.castv2.channel.HeartbeatChannel;
import com.evvera.castv2.channel.ReceiverChannel;
import com.evvera.castv2.client.CastClient;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.SingleCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CastSender extends CastEndpoint {
	private final static Logger logger = Logger.getLogger(CastSender.class.getName());

	ConnectionChannel connectionChannel;
	HeartbeatChannel heartbeatChannel;
	ReceiverChannel receiverChannel;

	public CastSender() {
		// These ids are the fixed platform sender and receiver endpoints that the channels made in
		// connect() address.
		super(new CastClient(), "sender-0", "receiver-0");
	}

	public synchronized void connect(String host, int port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		client.connect(host, port);

		connectionChannel = createChannel(ConnectionChannel.class);
		heartbeatChannel = new HeartbeatChannel(client);
		receiverChannel = createChannel(ReceiverChannel.class);

		final SingleCallback<Map<String, Object>> statusCallback = new SingleCallback<Map<String, Object>>() {
			@Override
			protected void onValue(Map<String, Object> status) {
				CastSender.this.emit("status", status);
			}
		};

		final SingleCallback<Exception> errorCallback = new SingleCallback<Exception>() {
			@Override
			protected void onValue(Exception error) {
				CastSender.this.emit("error", error);
			}
		};

		VoidCallback closeCallback = new VoidCallback() {
			@Override
			protected void onComplete() {
				synchronized (CastSender.this) {
					if (receiverChannel == null) {
						logger.warning("platform sender: already closed");
						return;
					}

					client.removeListener("error", errorCallback);
					receiverChannel.removeListener("status", statusCallback);
					receiverChannel.close();
					heartbeatChannel.close();
					connectionChannel.close();

					receiverChannel = null;
					heartbeatChannel = null;
					connectionChannel = null;
				}

				logger.info("platform sender: closed");
			}
		};

		client.on("error", errorCallback);
		receiverChannel.on("status", statusCallback);
		client.once("close", closeCallback);

		// Runs last, after the listeners are in place, so any status or error that connecting
		// produces is forwarded.
		connectionChannel.connect();
	}

	@Override
	public synchronized void close() {

		if (client == null)
			return;

		client.close();
	}

	public synchronized <T extends CastApplication> void join(Map params, Class<T> sessionClass,
															  final ResultCallback<T> callback) {

		if (client == null) {
			com.evvera.events.Callbacks.invoke(callback, new Exception("aborting join: client closed"));
			return;
		}
		try {
			// The subclass needs a (CastClient, Map) constructor. Any exception that constructor
			// throws arrives wrapped in InvocationTargetException and is passed to the callback
			// instead of being thrown.
			final T session = sessionClass.getDeclaredConstructor(CastClient.class, Map.class).newInstance(client, params);
			com.evvera.events.Callbacks.invoke(callback, null, session);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | RuntimeException e) {
			com.evvera.events.Callbacks.invoke(callback, e);
		}
	}

	public synchronized <T extends CastApplication> void launch(final String appId, final Class<T> sessionClass,
																final ResultCallback<T> callback) {
		if (receiverChannel == null) {
			com.evvera.events.Callbacks.invoke(callback, new Exception("Not connected"));
			return;
		}

		receiverChannel.launch(appId, new ResultCallback<List<Map>>() {
			@Override
			protected void onResult(Exception error, List<Map> status) {
				if (error != null) {
					com.evvera.events.Callbacks.invoke(callback, error);
					return;
				}

				if (status != null) {
					for (Map session : status) {
						// Picks the first session in the reply whose "appId" matches, and that
						// map, with its transportId and sessionId, becomes the application's
						// params. For example, launching "X" with a status of [{appId: "Y"},
						// {appId: "X", transportId: "t1"}] joins with the second entry.
						if (appId.equals(session.get("appId"))) {
							join(session, sessionClass, callback);
							return;
						}
					}
				}

				com.evvera.events.Callbacks.invoke(callback, new Exception("failed to find receiver session after launch"));
			}
		});

	}

	public synchronized void stopApplication(CastApplication app,
											 ResultCallback<List<Map>> callback) {
		if (receiverChannel == null)
			return;

		// Read before closing, because the app's close clears its params. A null here means the
		// app was already closed, and no stop is sent.
		Map params = app.getParams();
		app.close();
		if (receiverChannel == null || params == null)
			return;

		receiverChannel.stop((String) params.get("sessionId"), callback);
	}

	public synchronized void setVolume(double level, ResultCallback<Map> callback) {
		if (receiverChannel == null)
			return;

		receiverChannel.setLevel(level, callback);
	}

	public synchronized void setMuted(boolean muted, ResultCallback<Map> callback) {
		if (receiverChannel == null)
			return;

		receiverChannel.setMuted(muted, callback);
	}
}
