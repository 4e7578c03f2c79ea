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

import org.e.b.a_2;
import org.fourthline.cling.a.a.UpnpAction;
import org.fourthline.cling.a.a.UpnpOutputArgument;
import org.fourthline.cling.a.a.UpnpStateVariable;
import org.fourthline.cling.c.a.ActionException;
import org.fourthline.cling.c.h.ErrorCode;
import org.fourthline.cling.c.h.UnsignedIntegerFourBytes;

public abstract class BaseAuthService<P extends BaseAuthProvider> extends OpenHomeService implements OpenHomeRenderer.UrlRewriter, Observer {
	private static final Logger log = Logger.getLogger(BaseAuthService.class.getName());

	protected final Map<String, P> _providers = new HashMap<String, P>();
	private final Map<String, P> _providersByScheme = new HashMap<String, P>();

	protected Cipher _rsaDecipher;

	@UpnpStateVariable
	protected final String publicKey;

	@UpnpStateVariable(i = false)
	protected byte[] A_ARG_TYPE_Binary;

	@UpnpStateVariable(i = false)
	protected boolean A_ARG_TYPE_Bool;

	@UpnpStateVariable(i = false)
	protected String A_ARG_TYPE_String;

	@UpnpStateVariable(i = false)
	protected UnsignedIntegerFourBytes A_ARG_TYPE_UI4;

	final OpenHomeDevice.RendererBase _transcodeUrlFactory;
	final OpenHomeDevice.CredentialsStore _credentialsStore;

	public BaseAuthService(org.fourthline.cling.c.j<? extends BaseAuthService<P>> serviceBinding, OpenHomeDevice.RendererBase transcodeUrlFactory, OpenHomeDevice.CredentialsStore credentialsStore, String publicKey, Cipher rsaDecipher) {
		super(serviceBinding, null);
		_transcodeUrlFactory = transcodeUrlFactory;
		_credentialsStore = credentialsStore;
		this.publicKey = publicKey;
		_rsaDecipher = rsaDecipher;
	}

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
				log.severe(a_2.c(e));
				log.warning(String.format("failed to instantiate credential provider '%s': %s", providerClass.getSimpleName(),
						a_2.d(a_2.a(e))));
			}
		}
	}

	@UpnpAction(b = { @UpnpOutputArgument(a = "PublicKey") })
	public void getPublicKey() {
	}

	protected P getProvider(String id) throws ActionException {
		P provider = _providers.get(id);
		if (provider == null)
			throw new ActionException(800, "Invalid credentials Id");

		return provider;
	}

	protected P getProviderByScheme(String scheme) {
		return _providersByScheme.get(scheme);
	}

	public Collection<P> getProviders() {
		return _providers.values();
	}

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

	public boolean setCredentialsAudioQuality(String id, String audioQuality) {
		P provider = _providers.get(id);
		if (provider == null)
			return false;

		provider.setAudioQuality(audioQuality);
		return true;
	}
}
