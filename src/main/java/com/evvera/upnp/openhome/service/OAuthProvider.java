/*
 * Keeps one provider's short-lived OAuth refresh tokens in memory, keyed by token id. It notifies
 * observers whenever the set changes and persists the set as JSON through a credentials store.
 * Subclasses build the concrete token type in createShortLivedToken, and both setToken and load go
 * through it, so restored and newly received tokens are created the same way. Expiry is tracked
 * only in memory.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.linn.davaar.DavaarOAuthService;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observer;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.jupnp.model.action.ActionException;

public abstract class OAuthProvider<T extends OAuthProvider.ShortLivedToken> extends BaseAuthProvider {

    public static class ShortLivedToken extends DavaarOAuthService.ServiceStatusShortLivedToken {
        private final String refreshToken;
        private final String appId;
        /**
         * Transient, so Gson leaves it out of save; a restored token starts at 0 and counts as
         * expired until setExpireTimestamp runs.
         */
        transient long expireTimestampMs;

        public String getRefreshToken() {
            return refreshToken;
        }

        public ShortLivedToken(String appId, String id, String refreshToken) {
            this.appId = appId;
            this.id = id;
            this.refreshToken = refreshToken;
        }

        /**
         * A lifetime of 86400 s or more is shortened by an hour: 86400 becomes 82800, giving now +
         * 82,800,000 ms, while 3600 stays 3600.
         */
        public void setExpireTimestamp(int expires_in) {
            // expire an hour early when the lifetime is a day or more
            if (expires_in >= 86400) {
                expires_in -= 3600;
            }
            log.info(String.format("set token expiration in %s seconds", expires_in));
            expireTimestampMs = System.currentTimeMillis() + 1000L*expires_in;
        }

        public boolean isExpired() {
            // no expire timestamp yet
            if (expireTimestampMs == 0L)
                return true;

            return System.currentTimeMillis() > expireTimestampMs;
        }
    }

    /**
     * getShortLivedTokens returns the map's live values view, not a copy.
     */
    private final HashMap<String, T> _shortLivedTokensById = new HashMap<String, T>();
    public Collection<T> getShortLivedTokens() {
        return _shortLivedTokensById.values();
    }

    private static final Logger log = Logger.getLogger(OAuthProvider.class.getName());

    protected OAuthProvider(String id, String uriScheme, String audioQuality, Cipher rsaDecipher, Observer observer) {
        super(id, uriScheme, audioQuality, rsaDecipher, observer);
    }


    public final void setToken(String tokenId, String refreshToken) {
        // The map key is the created token's getId(); a token whose id is already present replaces
        // the earlier one.
        T shortLivedToken = createShortLivedToken(tokenId, refreshToken);
        // replace if existing
        _shortLivedTokensById.put(shortLivedToken.getId(), shortLivedToken);

        notifyObservers();
    }

    @Override
    public void load(OpenHomeDevice.CredentialsStore credentialsStore) {
        OpenHomeDevice.Credentials storedCredentials = credentialsStore.loadCredentials(getId());

        // Parsing goes ahead only when credentials exist and their data field is null. The token
        // list is then read from the name field as a JSON array of objects with appId, id and
        // refreshToken.
        if (storedCredentials == null || storedCredentials.data != null) {
            return;
        }

        Collection<Map<?,?>> allShortLivedTokensProperties = _gson.fromJson(storedCredentials.name, Collection.class);
        for(Map<?,?> tokenProperties : allShortLivedTokensProperties) {
            String appId = (String)tokenProperties.get("appId");
            String id = (String)tokenProperties.get("id");
            String refreshToken = (String)tokenProperties.get("refreshToken");
            try {
                // The id handed to createShortLivedToken is "id:appId", e.g. "u1" and "a7" give
                // "u1:a7"; each call notifies observers.
                setToken(String.format("%s:%s", id, appId), refreshToken);
            } catch (Exception e) {
                // only the undeclared action exception is handled here
                if (!(e instanceof ActionException))
                    throw e;
                logw("failed to restore token: " + e);
            }
        }
    }

    @Override
    public void save(OpenHomeDevice.CredentialsStore credentialsStore) {
        // Serialises the current tokens with a fresh Gson; expireTimestampMs is not written.
        String jsonShortLivedTokens = new Gson().toJson(getShortLivedTokens());
        credentialsStore.saveCredentials(getId(), jsonShortLivedTokens, null);
    }

    final Gson _gson = new Gson();

    protected abstract T createShortLivedToken(String tokenId, String refreshToken);

    public void clearShortLivedToken(String tokenId) {
        // An unknown id goes to throwActionException and leaves the map unchanged.
        ShortLivedToken shortLivedToken = _shortLivedTokensById.remove(tokenId);
        if (shortLivedToken == null) {
            throwActionException("missing or invalid token parameter");
        }

        logi("cleared token: "+tokenId);
        notifyObservers();
    }

    /**
     * A null id is treated like an unknown one.
     */
    protected final T getShortLivedTokenThrow(String tokenId) {
        T shortLivedToken = null;

        if (tokenId != null) {
            shortLivedToken = _shortLivedTokensById.get(tokenId);
        }

        if (shortLivedToken == null)
            throwActionException("missing or invalid token parameter");

        return shortLivedToken;
    }

    public void clearShortLivedTokens() {
        // use a copy to avoid ConcurrentModificationException
        for (String tokenId : new HashSet<String>(_shortLivedTokensById.keySet())) {
            try {
                clearShortLivedToken(tokenId);
            } catch (Exception e) {
                //just ignore action exceptions
                if (!(e instanceof ActionException))
                    throw e;
            }
        }
        notifyObservers();
    }
}
