/*
 * OpenHome Credentials UPnP service. It registers one provider type and serves its actions by
 * looking up the provider by id, delegating to it, and saving or clearing credentials in the store
 * when one exists. Providers report changes through update, which bumps the evented sequence
 * number so control points know to read the state again.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeDevice;

import java.util.Observable;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Credentials"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Credentials"))
public class CredentialsService extends BaseAuthService<CredentialsProvider> {
	private static final Logger log = Logger.getLogger(CredentialsService.class.getName());

	/**
	 * Starts at 0 and is evented; it rises once for each provider change notification.
	 */
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes sequenceNumber = new UnsignedIntegerFourBytes(0);

	/**
	 * Space-separated provider ids, computed once in the constructor in HashMap key order.
	 */
	@UpnpStateVariable
	protected String ids;

	public CredentialsService(ServiceManager<CredentialsService> serviceBinding, OpenHomeDevice.RendererBase transcodeUrlFactory, OpenHomeDevice.CredentialsStore credentialsStore, String publicKey, Cipher rsaDecipher) {
		super(serviceBinding, transcodeUrlFactory, credentialsStore, publicKey, rsaDecipher);
		initProviders(new Class[] { QobuzCredentialsProvider.class });
		ids = StringUtils.join(_providers.keySet(), " ");
	}

	/**
	 * Resets the provider in memory first, then removes its stored copy. An unknown id fails
	 * before anything changes.
	 */
	@UpnpAction
	public void clear(@UpnpInputArgument(stateVariable = "A_ARG_TYPE_String", name = "Id") String id) throws ActionException {
		CredentialsProvider provider = getProvider(id);
		provider.clear();

		if (_credentialsStore != null) {
			_credentialsStore.clearCredentials(provider.getId());
		}
	}

	/**
	 * jupnp reads each output from the returned provider through the named getter. Password is the
	 * encrypted byte array exactly as Set received it.
	 */
	@UpnpAction(name = "Get", out = { //
	@UpnpOutputArgument(name = "UserName", stateVariable = "A_ARG_TYPE_String", getterName = "getUserName"), //
			@UpnpOutputArgument(name = "Password", stateVariable = "A_ARG_TYPE_Binary", getterName = "getPassword"), //
			@UpnpOutputArgument(name = "Enabled", stateVariable = "A_ARG_TYPE_Bool", getterName = "getEnabled"), //
			@UpnpOutputArgument(name = "Status", stateVariable = "A_ARG_TYPE_String", getterName = "getStatus"), //
			@UpnpOutputArgument(name = "Data", stateVariable = "A_ARG_TYPE_String", getterName = "getData"), //
	})
	public CredentialsProvider getAction(@UpnpInputArgument(stateVariable = "A_ARG_TYPE_String", name = "Id") String id) throws ActionException {
		CredentialsProvider provider = getProvider(id);
		return provider;
	}

	/**
	 * The empty body is deliberate: the Ids output comes from the ids state variable.
	 */
	@UpnpAction(out = { @UpnpOutputArgument(name = "Ids") })
	public void getIds() {

	}

	@Override
	@UpnpAction(out = { @UpnpOutputArgument(name = "PublicKey") })
	public void getPublicKey() {
	}

	/**
	 * The value comes from the sequenceNumber state variable.
	 */
	@UpnpAction(out = { @UpnpOutputArgument(name = "SequenceNumber") })
	public void getSequenceNumber() {
	}

	/**
	 * A login failure reaches the caller as error 801 from the provider.
	 */
	@UpnpAction(out = { @UpnpOutputArgument(name = "Token", stateVariable = "A_ARG_TYPE_String") })
	public String login(@UpnpInputArgument(stateVariable = "A_ARG_TYPE_String", name = "Id") String id) throws ActionException {
		return getProvider(id).login();
	}

	@UpnpAction(out = { @UpnpOutputArgument(name = "NewToken", stateVariable = "A_ARG_TYPE_String") })
	public String reLogin(@UpnpInputArgument(stateVariable = "A_ARG_TYPE_String", name = "Id") String id, @UpnpInputArgument(stateVariable = "A_ARG_TYPE_String", name = "CurrentToken") String currentToken)
			throws ActionException {
		return getProvider(id).reLogin(currentToken);
	}

	/**
	 * Credentials are saved even when login fails, because provider.set stores the error in status
	 * instead of throwing.
	 */
	@UpnpAction
	public void set(@UpnpInputArgument(stateVariable = "A_ARG_TYPE_String", name = "Id") String id, //
			@UpnpInputArgument(stateVariable = "A_ARG_TYPE_String", name = "UserName") String userName, //
			@UpnpInputArgument(stateVariable = "A_ARG_TYPE_Binary", name = "Password") byte[] password) throws ActionException {
		CredentialsProvider provider = getProvider(id);
		provider.set(userName, password);

		if (_credentialsStore != null) {
			provider.save(_credentialsStore);
		}
	}

	/**
	 * Has an effect only if the provider overrides setEnabled; the base version does nothing.
	 */
	@UpnpAction
	public void setEnabled(@UpnpInputArgument(stateVariable = "A_ARG_TYPE_String", name = "Id") String id, //
			@UpnpInputArgument(stateVariable = "A_ARG_TYPE_Bool", name = "Enabled") boolean enabled) throws ActionException {
		getProvider(id).setEnabled(enabled);
	}

	/**
	 * Passing true makes the counter roll over to 1 rather than 0 at its maximum. The property
	 * change then notifies subscribers.
	 */
	private void incrementSequenceNumber() {
		sequenceNumber.increment(true);
		log.info("SequenceNumber: " + sequenceNumber.getValue());
		firePropertyChange("SequenceNumber");
	}

	/**
	 * Called from each provider's notifyObservers, for example after set or clear.
	 */
	@Override
	public void update(Observable o, Object arg) {
		incrementSequenceNumber();
	}

}
