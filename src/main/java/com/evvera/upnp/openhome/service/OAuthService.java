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

import org.fourthline.cling.a.a.d;
import org.fourthline.cling.a.a.e;
import org.fourthline.cling.a.a.f;
import org.fourthline.cling.a.a.g;
import org.fourthline.cling.a.a.h;
import org.fourthline.cling.a.a.i;
import org.fourthline.cling.a.a.j;
import org.fourthline.cling.c.a.c_2;
import org.fourthline.cling.c.h.ah;
import org.fourthline.cling.c.h.o;

@g(
        a=@h(a="av-openhome-org", b="OAuth")
        ,b=@i(a="av-openhome-org", b="OAuth")
)
public class OAuthService extends BaseAuthService<OAuthProvider<OAuthProvider.ShortLivedToken>> {
    private static final Logger log = Logger.getLogger(OAuthService.class.getName());
    @j
    protected ah updateId = new ah(0);

    @d(b={@f(a="UpdateId")}) public void getUpdateId() {}

    @d(b={@f(a="SupportedServices")}) public void getSupportedServices() {}
    @j
    protected final String supportedServices;

    public OAuthService(org.fourthline.cling.c.j<OAuthService> serviceManager, OpenHomeDevice.RendererBase renderer, OpenHomeDevice.CredentialsStore credentialsStore, String modelReplacement, Cipher rsaDecipher) {
        super(serviceManager, renderer, credentialsStore, modelReplacement, rsaDecipher);

        initProviders(new Class[] {
                TidalOAuthProvider.class
        });

        // Fixed at construction time, so providers added later would not show up in the list.
        supportedServices = _gson.toJson(_providers.keySet());
        _lastJsonServiceStatus = makeServiceStatusJson();
    }

    /**
     * Builds the JSON that the ServiceStatus action returns. It includes the current updateId.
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

        return _gson.toJson(new DavaarOAuthService.ServiceStatusResult(updateId.b(), services));
    }

    final Gson _gson = new Gson();

    String _lastJsonServiceStatus;

    @Override
    public void update(Observable o, Object arg) {
        // The comparison includes the old updateId in both strings, so only token changes count.
        // After the bump, the status is rebuilt so that it carries the new id.
        String newJsonServiceStatus = makeServiceStatusJson();
        if (newJsonServiceStatus.equals(_lastJsonServiceStatus))
            return;

        updateId.a(true);
        _lastJsonServiceStatus = makeServiceStatusJson();
        log.info("OAuth: UpdateId: " + updateId.b());
        log.info(String.format("OAuth: ServiceStatusJson: %s", _lastJsonServiceStatus));
        ((OAuthProvider)o).save(_credentialsStore);
        firePropertyChange("UpdateId");
    }

    @d(b={@f(a="ServiceStatusJson", b="A_ARG_TYPE_String")})
    public String getServiceStatus() { return _lastJsonServiceStatus; }

    static final int SHORT_LIVED_MAX = 10;

    @d
    public void setToken(@e(a = "ServiceId", c = "A_ARG_TYPE_String") String serviceId,
                         @e(a = "TokenId", c = "A_ARG_TYPE_String") String tokenId,
                         @e(a = "AesKeyRsaEncrypted", c = "A_ARG_TYPE_Binary") byte[] encryptedKey,
                         @e(a = "InitVectorRsaEncrypted", c = "A_ARG_TYPE_Binary") byte[] encryptedInitVector,
                         @e(a = "TokenAesEncrypted", c = "A_ARG_TYPE_Binary") byte[] tokenAesEncrypted,
                         @e(a = "IsLongLived", c = "A_ARG_TYPE_Bool") boolean isLongLived
    ) throws c_2 {

        OAuthProvider provider = getProvider(serviceId);

        byte[] tokenPlain;
        try {
            // The IV and the AES key each arrive RSA-encrypted and are decrypted with the device's
            // private-key decipher before the AES step.
            byte[] initVector = _rsaDecipher.doFinal(encryptedInitVector);
            byte[] key = _rsaDecipher.doFinal(encryptedKey);

            AesCipher crypto = new AesCipher(initVector, key);
            tokenPlain = crypto.decrypt(tokenAesEncrypted);
        } catch (IllegalBlockSizeException | BadPaddingException | RuntimeException e) {
            provider.throwActionException("Crypto failure", e);
            return;
        }

        // plaintext: big-endian 16-bit length followed by the UTF-8 token
        byte[] tokenPlaintext;
        try {
            ByteBuffer tokenPlainBuff = ByteBuffer.wrap(tokenPlain);
            tokenPlainBuff.order(ByteOrder.BIG_ENDIAN);
            // The length is a signed short, so a value above 32767 reads as negative and makes the
            // array allocation throw. Only an underflow is turned into an action error.
            short tokenLen = tokenPlainBuff.getShort();
            tokenPlaintext = new byte[tokenLen];
            tokenPlainBuff.get(tokenPlaintext);
        } catch (BufferUnderflowException e) {
            provider.throwActionException("Invalid TokenAesEncrypted parameter", e);
            return;
        }
        String refreshToken = new String(tokenPlaintext, StandardCharsets.UTF_8);
        provider.setToken(tokenId, refreshToken);
    }

    @d
    public void clearToken(@e(a = "ServiceId", c = "A_ARG_TYPE_String") String serviceId,
                           @e(a = "TokenId", c = "A_ARG_TYPE_String") String tokenId
    ) throws c_2 {
        getProvider(serviceId).clearShortLivedToken(tokenId);
    }

    /**
     * Same as ClearToken, under the short-lived action name.
     */
    @d
    public void clearShortLivedToken(@e(a = "ServiceId", c = "A_ARG_TYPE_String") String serviceId,
                                     @e(a = "TokenId", c = "A_ARG_TYPE_String") String tokenId
    ) throws c_2 {
        clearToken(serviceId, tokenId);
    }

    @d
    public void clearShortLivedTokens(@e(a = "ServiceId", c = "A_ARG_TYPE_String") String serviceId) throws c_2 {
        getProvider(serviceId).clearShortLivedTokens();
    }

    /**
     * Only short-lived tokens are held, so clearing all tokens clears only the short-lived ones.
     */
    @d
    public void clearAllTokens(@e(a = "ServiceId", c = "A_ARG_TYPE_String") String serviceId) throws c_2 {
        clearShortLivedTokens(serviceId);
    }

    @d
    public void clearLonglivedLivedToken(@e(a = "ServiceId", c = "A_ARG_TYPE_String") String serviceId,
                                         @e(a = "TokenId", c = "A_ARG_TYPE_String") String tokenId
    ) throws c_2 {
        unimplemented("ClearLonglivedLivedToken");
    }

    @d
    public void clearLonglivedLivedTokens(@e(a = "ServiceId", c = "A_ARG_TYPE_String") String serviceId) throws c_2  {
        unimplemented("ClearLonglivedLivedTokens");
    }

    @d(b={@f(a="JobUpdateId", b="A_ARG_TYPE_UI4")})
    public ah getJobUpdateId(@e(a = "ServiceId", c = "A_ARG_TYPE_String") String serviceId) throws c_2 {
        unimplemented("GetJobUpdateId");
        return null;
    }

    @d(b={@f(a="JobStatusJson", b="A_ARG_TYPE_String")})
    public String getJobStatus() throws c_2 {
        unimplemented("GetJobStatus");
        return null;
    }

    @d(b={
            @f(a="JobId", b="A_ARG_TYPE_String"),
            @f(a="LoginUrl", b="A_ARG_TYPE_String"),
            @f(a="UserCode", b="A_ARG_TYPE_String")
    })
    public void beginLimitedInputFlow(@e(a = "ServiceId", c = "A_ARG_TYPE_String") String serviceId
    ) throws c_2 {
        unimplemented("BeginLimitedInputFlow");
    }

    /**
     * Always throws, reporting ACTION_FAILED to the control point.
     */
    private void unimplemented(String action) throws c_2 {
        String error = String.format("Unimplemented action %s", action);
        log.warning("OAuth: " + error);
        throw new c_2(o.ACTION_FAILED.a(), error);
    }
}
