/*
 * Exposes the OpenHome OAuth UPnP service over a set of OAuth providers. Clients push
 * RSA/AES-encrypted refresh tokens with setToken, remove them with the clear actions, and read a
 * JSON service status carrying an UpdateId. Providers report changes through update, the Observer
 * callback, which rebuilds the status, bumps UpdateId, saves that provider's tokens and fires an
 * UpdateId event. Actions for long-lived tokens, jobs and limited-input login are declared but
 * answer with an action failure.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.crypto.AesCipher;
import com.evvera.upnp.linn.davaar.DavaarOAuthService;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.google.gson.Gson;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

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
import org.jupnp.model.types.ErrorCode;

@UpnpService(
        serviceId=@UpnpServiceId(namespace="av-openhome-org", value="OAuth")
        ,serviceType=@UpnpServiceType(namespace="av-openhome-org", value="OAuth")
)
public class OAuthService extends BaseAuthService<OAuthProvider<OAuthProvider.ShortLivedToken>> {
    private static final Logger log = Logger.getLogger(OAuthService.class.getName());
    /**
     * Starts at 0 and is embedded in the status JSON, so each increment also changes that JSON.
     */
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes updateId = new UnsignedIntegerFourBytes(0);

    @UpnpAction(out={@UpnpOutputArgument(name="UpdateId")}) public void getUpdateId() {}

    @UpnpAction(out={@UpnpOutputArgument(name="SupportedServices")}) public void getSupportedServices() {}
    /**
     * JSON array of the _providers keys, fixed at construction.
     */
    @UpnpStateVariable
    protected final String supportedServices;

    public OAuthService(ServiceManager<OAuthService> serviceManager, OpenHomeDevice.RendererBase renderer, OpenHomeDevice.CredentialsStore credentialsStore, String publicKey, Cipher rsaDecipher) {
        super(serviceManager, renderer, credentialsStore, publicKey, rsaDecipher);

        // Only one provider class is registered here.
        initProviders(new Class[] {
                TidalOAuthProvider.class
        });

        supportedServices = _gson.toJson(_providers.keySet());
        // Built once at construction, so getServiceStatus has a value before any provider change.
        _lastJsonServiceStatus = makeServiceStatusJson();
    }

    /**
     * Builds one status entry per provider, with all its tokens copied into status token objects
     * and SHORT_LIVED_MAX as the limit. The entries are wrapped with the current UpdateId value.
     */
    public String makeServiceStatusJson() {
        List<DavaarOAuthService.ServiceStatusService> services = new ArrayList<DavaarOAuthService.ServiceStatusService>();

        for(OAuthProvider provider: _providers.values()) {
            List<DavaarOAuthService.ServiceStatusShortLivedToken> shortLivedTokens = new ArrayList<DavaarOAuthService.ServiceStatusShortLivedToken>();

            for(OAuthProvider.ShortLivedToken shortLivedToken: (Collection<OAuthProvider.ShortLivedToken>) provider.getShortLivedTokens()) {
                shortLivedTokens.add(new DavaarOAuthService.ServiceStatusShortLivedToken(shortLivedToken));
            }

            services.add(new DavaarOAuthService.ServiceStatusService(provider.getId(), SHORT_LIVED_MAX, shortLivedTokens));
        }

        return _gson.toJson(new DavaarOAuthService.ServiceStatusResult(updateId.getValue(), services));
    }

    final Gson _gson = new Gson();

    String _lastJsonServiceStatus;

    @Override
    public void update(Observable o, Object arg) {
        String newJsonServiceStatus = makeServiceStatusJson();
        // The fresh JSON still carries the old UpdateId, so equality here means the token state is
        // unchanged and no event is raised.
        if (newJsonServiceStatus.equals(_lastJsonServiceStatus))
            return;

        updateId.increment(true);
        // Rebuilt after the increment because the JSON embeds UpdateId; reusing
        // newJsonServiceStatus would publish the old number. The observable o is then cast to
        // OAuthProvider and only that provider is saved.
        _lastJsonServiceStatus = makeServiceStatusJson();
        log.info("OAuth: UpdateId: " + updateId.getValue());
        log.info(String.format("OAuth: ServiceStatusJson: %s", _lastJsonServiceStatus));
        ((OAuthProvider)o).save(_credentialsStore);
        firePropertyChange("UpdateId");
    }

    @UpnpAction(out={@UpnpOutputArgument(name="ServiceStatusJson", stateVariable="A_ARG_TYPE_String")})
    public String getServiceStatus() { return _lastJsonServiceStatus; }

    /**
     * Reported as the per-provider limit in the status JSON.
     */
    static final int SHORT_LIVED_MAX = 10;

    @UpnpAction
    public void setToken(@UpnpInputArgument(name = "ServiceId", stateVariable = "A_ARG_TYPE_String") String serviceId,
                         @UpnpInputArgument(name = "TokenId", stateVariable = "A_ARG_TYPE_String") String tokenId,
                         @UpnpInputArgument(name = "AesKeyRsaEncrypted", stateVariable = "A_ARG_TYPE_Binary") byte[] encryptedKey,
                         @UpnpInputArgument(name = "InitVectorRsaEncrypted", stateVariable = "A_ARG_TYPE_Binary") byte[] encryptedInitVector,
                         @UpnpInputArgument(name = "TokenAesEncrypted", stateVariable = "A_ARG_TYPE_Binary") byte[] tokenAesEncrypted,
                         @UpnpInputArgument(name = "IsLongLived", stateVariable = "A_ARG_TYPE_Bool") boolean isLongLived
    ) throws ActionException {

        OAuthProvider provider = getProvider(serviceId);

        byte[] tokenPlain;
        try {
            // The init vector and AES key arrive RSA-encrypted and are unwrapped with the shared
            // RSA decipher before the token body is AES-decrypted.
            byte[] initVector = _rsaDecipher.doFinal(encryptedInitVector);
            byte[] key = _rsaDecipher.doFinal(encryptedKey);

            AesCipher crypto = new AesCipher(initVector, key);
            tokenPlain = crypto.decrypt(tokenAesEncrypted);
        } catch (IllegalBlockSizeException | BadPaddingException | RuntimeException e) {
            // The return after each throwActionException call keeps tokenPlain and tokenPlaintext
            // definitely assigned for the compiler.
            provider.throwActionException("Crypto failure", e);
            return;
        }

        // plaintext: big-endian 16-bit length followed by the UTF-8 token
        byte[] tokenPlaintext;
        try {
            ByteBuffer tokenPlainBuff = ByteBuffer.wrap(tokenPlain);
            tokenPlainBuff.order(ByteOrder.BIG_ENDIAN);
            // Plaintext starting 00 05 and followed by five UTF-8 bytes yields a five-byte token.
            // Fewer bytes than stated raise BufferUnderflowException, and bytes past the length
            // are ignored.
            short tokenLen = tokenPlainBuff.getShort();
            tokenPlaintext = new byte[tokenLen];
            tokenPlainBuff.get(tokenPlaintext);
        } catch (BufferUnderflowException e) {
            provider.throwActionException("Invalid TokenAesEncrypted parameter", e);
            return;
        }
        String refreshToken = new String(tokenPlaintext, StandardCharsets.UTF_8);
        // The provider notifies its observers, which leads to update and a new UpdateId when the
        // status changes.
        provider.setToken(tokenId, refreshToken);
    }

    @UpnpAction
    public void clearToken(@UpnpInputArgument(name = "ServiceId", stateVariable = "A_ARG_TYPE_String") String serviceId,
                           @UpnpInputArgument(name = "TokenId", stateVariable = "A_ARG_TYPE_String") String tokenId
    ) throws ActionException {
        // An unknown TokenId ends in an action exception from the provider.
        getProvider(serviceId).clearShortLivedToken(tokenId);
    }

    @UpnpAction
    public void clearShortLivedToken(@UpnpInputArgument(name = "ServiceId", stateVariable = "A_ARG_TYPE_String") String serviceId,
                                     @UpnpInputArgument(name = "TokenId", stateVariable = "A_ARG_TYPE_String") String tokenId
    ) throws ActionException {
        // Same behaviour as clearToken under a second action name.
        clearToken(serviceId, tokenId);
    }

    @UpnpAction
    public void clearShortLivedTokens(@UpnpInputArgument(name = "ServiceId", stateVariable = "A_ARG_TYPE_String") String serviceId) throws ActionException {
        getProvider(serviceId).clearShortLivedTokens();
    }

    @UpnpAction
    public void clearAllTokens(@UpnpInputArgument(name = "ServiceId", stateVariable = "A_ARG_TYPE_String") String serviceId) throws ActionException {
        // Clears the short-lived tokens only, the sole kind this service stores.
        clearShortLivedTokens(serviceId);
    }

    @UpnpAction
    public void clearLonglivedLivedToken(@UpnpInputArgument(name = "ServiceId", stateVariable = "A_ARG_TYPE_String") String serviceId,
                                         @UpnpInputArgument(name = "TokenId", stateVariable = "A_ARG_TYPE_String") String tokenId
    ) throws ActionException {
        unimplemented("ClearLonglivedLivedToken");
    }

    @UpnpAction
    public void clearLonglivedLivedTokens(@UpnpInputArgument(name = "ServiceId", stateVariable = "A_ARG_TYPE_String") String serviceId) throws ActionException  {
        unimplemented("ClearLonglivedLivedTokens");
    }

    @UpnpAction(out={@UpnpOutputArgument(name="JobUpdateId", stateVariable="A_ARG_TYPE_UI4")})
    public UnsignedIntegerFourBytes getJobUpdateId(@UpnpInputArgument(name = "ServiceId", stateVariable = "A_ARG_TYPE_String") String serviceId) throws ActionException {
        unimplemented("GetJobUpdateId");
        // Never reached, since unimplemented always throws; the return satisfies the compiler.
        return null;
    }

    @UpnpAction(out={@UpnpOutputArgument(name="JobStatusJson", stateVariable="A_ARG_TYPE_String")})
    public String getJobStatus() throws ActionException {
        unimplemented("GetJobStatus");
        return null;
    }

    @UpnpAction(out={
            @UpnpOutputArgument(name="JobId", stateVariable="A_ARG_TYPE_String"),
            @UpnpOutputArgument(name="LoginUrl", stateVariable="A_ARG_TYPE_String"),
            @UpnpOutputArgument(name="UserCode", stateVariable="A_ARG_TYPE_String")
    })
    public void beginLimitedInputFlow(@UpnpInputArgument(name = "ServiceId", stateVariable = "A_ARG_TYPE_String") String serviceId
    ) throws ActionException {
        unimplemented("BeginLimitedInputFlow");
    }

    /**
     * Logs the failure and throws ACTION_FAILED naming the action, e.g. "Unimplemented action
     * GetJobStatus".
     */
    private void unimplemented(String action) throws ActionException {
        String error = String.format("Unimplemented action %s", action);
        log.warning("OAuth: " + error);
        throw new ActionException(ErrorCode.ACTION_FAILED.getCode(), error);
    }
}
