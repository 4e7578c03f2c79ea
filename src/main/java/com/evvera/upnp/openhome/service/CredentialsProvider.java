/*
 * Provider holding a username, the encrypted password as received, its decrypted form, a status
 * text, a data text and a cached login token. set decrypts the password and logs in, and login
 * calls the subclass's loginImpl only when no token is cached. Each change notifies the observing
 * service.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.qobuz.QobuzClient;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.openhome.OpenHomeDevice;

import java.net.URI;
import java.util.Observer;

import javax.crypto.Cipher;

import org.seamless.util.Throwables;

public abstract class CredentialsProvider extends BaseAuthProvider {

	protected CredentialsProvider(String id, String uriScheme, String audioQuality, Cipher rsaDecipher, Observer observer) {
		super(id, uriScheme, audioQuality, rsaDecipher, observer);

	}

	private String clearPassword = "";

	protected String username = "";
	protected byte[] password = null;

	public String getUserName() {
		return username;
	}

	public byte[] getPassword() {
		return password;
	}

	private String status = "";

	public String getStatus() {
		return status;
	}

	protected String data = "";

	public String getData() {
		return data;
	}

	/**
	 * Clears the token first so that login really logs in. Decryption and login errors are stored
	 * in status instead of being thrown, and observers are notified in every case.
	 */
	public void set(String userName, byte[] password) {
		token = null;

		clearPassword = null;
		this.username = userName;
		this.password = password;

		try {
			clearPassword = new String(rsaDecipher.doFinal(password));
			login();
		} catch (Exception e) {
			this.status = Throwables.getRootMessage(e);
		} finally {
			notifyObservers();
		}
	}

	/**
	 * Resets every field to its empty state and notifies observers.
	 */
	public void clear() {
		username = "";
		password = null;
		clearPassword = "";
		status = "";
		data = "";
		token = null;
		notifyObservers();
	}

	private String token;

	/**
	 * currentToken is not used; dropping the cached token forces a fresh loginImpl call.
	 */
	public String reLogin(String currentToken) {
		token = null;
		return token = login();
	}

	/**
	 * A cached token is returned unchanged. On failure, data is cleared, status holds the root
	 * message, and an ActionException with code 801 is thrown.
	 */
	public String login() {
		if (token == null) {
			try {
				token = loginImpl(username, clearPassword);
				status = "";
			} catch (Exception e) {
				data = "";
				status = Throwables.getRootMessage(e);
				throwActionException(801, status);
			}
		}

		return token;
	}

	protected abstract String loginImpl(String userName, String password) throws QobuzClient.LoginException, QobuzClient.QobuzNoStreamingRights, InterruptedException;

	@Override
	public abstract XmlPayload rewriteUrlMetadata(AbstractRenderer renderer, OpenHomeDevice.RendererBase transcodeUrlFactory, URI uri, String metadata);
}
