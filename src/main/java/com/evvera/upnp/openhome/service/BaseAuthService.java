/*
 * Base UPnP service that owns a set of auth providers, indexed by id and by URI scheme.
 * initProviders creates each provider by reflection, passing the shared decipher and this service
 * as its observer, then loads any stored credentials. rewriteUrlMetadata chooses a provider from
 * the URL's scheme and hands the work to it.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.OpenHomeRenderer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.seamless.util.Throwables;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class BaseAuthService<P extends BaseAuthProvider> extends OpenHomeService implements OpenHomeRenderer.UrlRewriter, Observer {
	private static final Logger log = Logger.getLogger(BaseAuthService.class.getName());

	/**
	 * Both maps are filled together in initProviders. A second provider with the same id or scheme
	 * replaces the first in that map.
	 */
	protected final Map<String, P> _providers = new HashMap<String, P>();
	private final Map<String, P> _providersByScheme = new HashMap<String, P>();

	protected Cipher _rsaDecipher;

	/**
	 * Served through getPublicKey: with a void action, jupnp reads the output value from this
	 * state variable.
	 */
	@UpnpStateVariable
	protected final String publicKey;

	/**
	 * These A_ARG_TYPE fields only give action arguments a UPnP type, and sendEvents=false keeps
	 * them out of eventing.
	 */
	@UpnpStateVariable(sendEvents = false)
	protected byte[] A_ARG_TYPE_Binary;

	@UpnpStateVariable(sendEvents = false)
	protected boolean A_ARG_TYPE_Bool;

	@UpnpStateVariable(sendEvents = false)
	protected String A_ARG_TYPE_String;

	@UpnpStateVariable(sendEvents = false)
	protected UnsignedIntegerFourBytes A_ARG_TYPE_UI4;

	final OpenHomeDevice.RendererBase _transcodeUrlFactory;
	final OpenHomeDevice.CredentialsStore _credentialsStore;

	public BaseAuthService(ServiceManager<? extends BaseAuthService<P>> serviceBinding, OpenHomeDevice.RendererBase transcodeUrlFactory, OpenHomeDevice.CredentialsStore credentialsStore, String publicKey, Cipher rsaDecipher) {
		super(serviceBinding, null);
		_transcodeUrlFactory = transcodeUrlFactory;
		_credentialsStore = credentialsStore;
		this.publicKey = publicKey;
		_rsaDecipher = rsaDecipher;
	}

	/**
	 * Each class needs a (Cipher, Observer) constructor. Any failure is logged and only that
	 * provider is skipped. Stored credentials are loaded only when a store was supplied.
	 */
	protected void initProviders(Class<P>[] providerClasses) {

		for (@SuppressWarnings("rawtypes")
		Class providerClass : providerClasses) {
			try {
				@SuppressWarnings("unchecked")
				P provider = (P) providerClass.getDeclaredConstructor(Cipher.class, Observer.class).newInstance(_rsaDecipher, this);
				_providers.put(provider.getId(), provider);
				_providersByScheme.put(provider.getUriScheme(), provider);

				if (_credentialsStore != null)
					provider.load(_credentialsStore);
			} catch (Throwable e) {
				log.severe(Throwables.getStackTraceAsString(e));
				log.warning(String.format("failed to instantiate credential provider '%s': %s", providerClass.getSimpleName(),
						Throwables.getSafeMessage(Throwables.getRootCause(e))));
			}
		}
	}

	@UpnpAction(out = { @UpnpOutputArgument(name = "PublicKey") })
	public void getPublicKey() {
	}

	/**
	 * Unknown ids fail with UPnP error 800, so actions can call this without a null check.
	 */
	protected P getProvider(String id) throws ActionException {
		P provider = _providers.get(id);
		if (provider == null)
			throw new ActionException(800, "Invalid credentials Id");

		return provider;
	}

	/**
	 * Returns null when no provider claims the scheme.
	 */
	protected P getProviderByScheme(String scheme) {
		return _providersByScheme.get(scheme);
	}

	public Collection<P> getProviders() {
		return _providers.values();
	}

	/**
	 * A malformed URL raises ACTION_FAILED. A URL whose scheme no provider claims returns null,
	 * meaning this service does not rewrite it.
	 */
	@Override
	public XmlPayload rewriteUrlMetadata(AbstractRenderer renderer, String url, String metadata) throws ActionException {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new ActionException(ErrorCode.ACTION_FAILED, "Bad URL");
		}
		P provider = getProviderByScheme(uri.getScheme());
		if (provider == null)
			return null;

		return provider.rewriteUrlMetadata(renderer, _transcodeUrlFactory, uri, metadata);
	}

	/**
	 * Unlike getProvider, an unknown id returns false here instead of throwing.
	 */
	public boolean setCredentialsAudioQuality(String id, String audioQuality) {
		P provider = _providers.get(id);
		if (provider == null)
			return false;

		provider.setAudioQuality(audioQuality);
		return true;
	}
}
