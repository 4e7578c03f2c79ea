/*
 * Base for a credentials provider bound to one id and one URI scheme. It extends Observable, and
 * the observer passed to the constructor is the one that receives its change notifications. It
 * also supplies logging prefixed with the scheme, and helpers that raise UPnP ActionExceptions.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.openhome.OpenHomeDevice;

import java.net.URI;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

import org.seamless.util.Throwables;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;

public abstract class BaseAuthProvider extends Observable {
	private static final Logger log = Logger.getLogger(BaseAuthProvider.class.getName());

	protected final String id;
	protected final String uriScheme;
	protected final Cipher rsaDecipher;
	protected String audioQuality;

	protected BaseAuthProvider(String id, String uriScheme, String audioQuality, Cipher rsaDecipher, Observer observer) {
		this.id = id;
		this.uriScheme = uriScheme;
		this.audioQuality = audioQuality;
		this.rsaDecipher = rsaDecipher;

		addObserver(observer);
	}

	public String getId() {
		return id;
	}

	public String getUriScheme() {
		return uriScheme;
	}

	/**
	 * Observable delivers nothing unless the changed flag is set, so setting it here makes every
	 * call reach the observers.
	 */
	@Override
	public void notifyObservers() {
		setChanged();
		super.notifyObservers();
	}

	/**
	 * The base provider always reports enabled and ignores setEnabled; a subclass must override
	 * both to make the flag real.
	 */
	public boolean getEnabled() {
		return true;
	}

	public void setEnabled(boolean enabled) {
	}

	public abstract XmlPayload rewriteUrlMetadata(AbstractRenderer renderer, OpenHomeDevice.RendererBase transcodeUrlFactory, URI uri, String metadata);

	public void throwActionException(String msg, Throwable e) {
		logw(e.toString());
		throwActionException(msg);
	}

	public void throwActionException(String msg) {
		throwActionException(ErrorCode.ACTION_FAILED.getCode(), msg);
	}

	@SneakyThrows
	public void throwActionException(int code, String msg) {
		logw(msg);
		throw new ActionException(code, msg);
	}

	public void logw(String msg) {
		log.warning(String.format("%s: %s", uriScheme, msg));
	}

	public void logi(String msg) {
		log.info(String.format("%s: %s", uriScheme, msg));
	}

	/**
	 * Reports only the root cause's message, not the outer wrapper's.
	 */
	public void throwActionException(Throwable t) {
		throwActionException(Throwables.getRootMessage(t));
	}

	public void setAudioQuality(String audioQuality) {
		this.audioQuality = audioQuality;
		logi(String.format("audio quality: %s", audioQuality));
	}

	public abstract void load(OpenHomeDevice.CredentialsStore store);

	public abstract void save(OpenHomeDevice.CredentialsStore store);
}
