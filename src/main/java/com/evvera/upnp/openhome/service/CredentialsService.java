package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeDevice;

import java.util.Observable;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.c.StringUtils;
import org.fourthline.cling.a.a.UpnpAction;
import org.fourthline.cling.a.a.UpnpInputArgument;
import org.fourthline.cling.a.a.UpnpOutputArgument;
import org.fourthline.cling.a.a.UpnpService;
import org.fourthline.cling.a.a.UpnpServiceId;
import org.fourthline.cling.a.a.UpnpServiceType;
import org.fourthline.cling.a.a.UpnpStateVariable;
import org.fourthline.cling.c.a.ActionException;
import org.fourthline.cling.c.h.UnsignedIntegerFourBytes;

@UpnpService(a = @UpnpServiceId(a = "av-openhome-org", b = "Credentials"), b = @UpnpServiceType(a = "av-openhome-org", b = "Credentials"))
public class CredentialsService extends BaseAuthService<CredentialsProvider> {
	private static final Logger log = Logger.getLogger(CredentialsService.class.getName());

	@UpnpStateVariable
	protected UnsignedIntegerFourBytes sequenceNumber = new UnsignedIntegerFourBytes(0);

	@UpnpStateVariable
	protected String ids;

	public CredentialsService(org.fourthline.cling.c.j<CredentialsService> serviceBinding, OpenHomeDevice.RendererBase transcodeUrlFactory, OpenHomeDevice.CredentialsStore credentialsStore, String publicKey, Cipher rsaDecipher) {
		super(serviceBinding, transcodeUrlFactory, credentialsStore, publicKey, rsaDecipher);
		initProviders(new Class[] { QobuzCredentialsProvider.class });
		ids = StringUtils.join(_providers.keySet(), " ");
	}

	@UpnpAction
	public void clear(@UpnpInputArgument(c = "A_ARG_TYPE_String", a = "Id") String id) throws ActionException {
		CredentialsProvider provider = getProvider(id);
		provider.clear();

		if (_credentialsStore != null) {
			_credentialsStore.clearCredentials(provider.getId());
		}
	}

	@UpnpAction(a = "Get", b = { //
	@UpnpOutputArgument(a = "UserName", b = "A_ARG_TYPE_String", c = "getUserName"), //
			@UpnpOutputArgument(a = "Password", b = "A_ARG_TYPE_Binary", c = "getPassword"), //
			@UpnpOutputArgument(a = "Enabled", b = "A_ARG_TYPE_Bool", c = "getEnabled"), //
			@UpnpOutputArgument(a = "Status", b = "A_ARG_TYPE_String", c = "getStatus"), //
			@UpnpOutputArgument(a = "Data", b = "A_ARG_TYPE_String", c = "getData"), //
	})
	public CredentialsProvider getAction(@UpnpInputArgument(c = "A_ARG_TYPE_String", a = "Id") String id) throws ActionException {
		CredentialsProvider provider = getProvider(id);
		return provider;
	}

	@UpnpAction(b = { @UpnpOutputArgument(a = "Ids") })
	public void getIds() {

	}

	@Override
	@UpnpAction(b = { @UpnpOutputArgument(a = "PublicKey") })
	public void getPublicKey() {
	}

	@UpnpAction(b = { @UpnpOutputArgument(a = "SequenceNumber") })
	public void getSequenceNumber() {
	}

	@UpnpAction(b = { @UpnpOutputArgument(a = "Token", b = "A_ARG_TYPE_String") })
	public String login(@UpnpInputArgument(c = "A_ARG_TYPE_String", a = "Id") String id) throws ActionException {
		return getProvider(id).login();
	}

	@UpnpAction(b = { @UpnpOutputArgument(a = "NewToken", b = "A_ARG_TYPE_String") })
	public String reLogin(@UpnpInputArgument(c = "A_ARG_TYPE_String", a = "Id") String id, @UpnpInputArgument(c = "A_ARG_TYPE_String", a = "CurrentToken") String currentToken)
			throws ActionException {
		return getProvider(id).reLogin(currentToken);
	}

	@UpnpAction
	public void set(@UpnpInputArgument(c = "A_ARG_TYPE_String", a = "Id") String id, //
			@UpnpInputArgument(c = "A_ARG_TYPE_String", a = "UserName") String userName, //
			@UpnpInputArgument(c = "A_ARG_TYPE_Binary", a = "Password") byte[] password) throws ActionException {
		CredentialsProvider provider = getProvider(id);
		provider.set(userName, password);

		if (_credentialsStore != null) {
			provider.save(_credentialsStore);
		}
	}

	@UpnpAction
	public void setEnabled(@UpnpInputArgument(c = "A_ARG_TYPE_String", a = "Id") String id, //
			@UpnpInputArgument(c = "A_ARG_TYPE_Bool", a = "Enabled") boolean enabled) throws ActionException {
		getProvider(id).setEnabled(enabled);
	}

	private void incrementSequenceNumber() {
		sequenceNumber.increment(true);
		log.info("SequenceNumber: " + sequenceNumber.b());
		firePropertyChange("SequenceNumber");
	}

	@Override
	public void update(Observable o, Object arg) {
		incrementSequenceNumber();
	}

}
