/*
 * Streams Tidal tracks using per-user short-lived tokens built from OAuth refresh tokens, and
 * rewrites track URLs into proxied stream URLs with matching DIDL metadata. A token id of the form
 * userId:appId selects the client id registered for that app. TidalShortLivedToken wraps a
 * TidalClient that logs in again with the refresh token whenever the token counts as expired.
 * rewriteUrlMetadata looks a token up by the "token" query parameter, refreshes it if needed,
 * fetches the stream and track data and updates the resource. addClientId must be called before
 * any token can be created, because the client-id map starts empty.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.NetFileUtils;
import com.evvera.tidal.TidalClient;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.utils.DlnaProfileRegistry;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.net.URI;
import java.util.HashMap;
import java.util.Observer;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;
import org.seamless.query.QueryString;
import org.seamless.util.Throwables;

public class TidalOAuthProvider extends OAuthProvider<TidalOAuthProvider.TidalShortLivedToken> {
	private final static Logger log = Logger.getLogger(TidalOAuthProvider.class.getName());
	
	public static final String ID = "tidalhifi.com";
	public static final String DEFAULT_AUDIO_QUALITY = "LOSSLESS";
	public static final String BUBBLEDS_APP_ID = "BD";
	public static final String KAZOO_APP_ID = "KZ";
	/**
	 * Maps an app id to a Tidal client id. Only addClientId writes to it, and only under the BD
	 * key, so createShortLivedToken rejects any other app id.
	 */
	private static final HashMap<String, String> clientIdsByAppId = new HashMap<>();

	public static void addClientId(String client_id) {
		// Each call replaces the previous client id stored for BD.
		clientIdsByAppId.put(BUBBLEDS_APP_ID, client_id);
	}

	public static class TidalShortLivedToken extends OAuthProvider.ShortLivedToken {
		/**
		 * Marked transient, so the client is not serialized together with the token.
		 */
		private final transient TidalClient _client;

		public TidalShortLivedToken(String appId, String userId, String client_id, String refresh_token) {
			super(appId, userId, refresh_token);
			// The client starts with only a refresh token, so it has to log in with it before any
			// request can succeed.
			TidalClient.OAuth2Token token = new TidalClient.OAuth2Token();
			token.refresh_token = refresh_token;
			_client = new TidalClient(client_id, null);
			_client.setHttpClientSupplier(Config.INSTANCE.getOkHttpClientSupplier());
			_client.setToken(token);
			_client.init();
			// Calling checkRefreshToken here means a token that counts as expired gets a login
			// attempt at once. isValid then reflects that attempt, which createShortLivedToken
			// checks.
			checkRefreshToken();
		}

		public TidalClient getClient() {
			return _client;
		}

		// refreshes the access token if expired, returns true if a refresh was attempted
		public boolean checkRefreshToken() {
			if (!isExpired())
				return false;
			
			// Returns false without any network call while the token is unexpired. Otherwise it
			// tries a refresh-token login and sets isValid from the outcome.
			log.info(String.format("%s: token has expired, refresh...", ID));
			try {
				_client.loginWithRefreshToken();
				username = _client.getUsername();
				isValid = true;
			}
			catch (TidalClient.MyRetrofitException | TidalClient.LoginException | InterruptedException e) {
				log.warning(Throwables.getSafeMessage(e));
				isValid = false;
			}
			// The expiry is taken from the client's token even after a failed login, and true is
			// returned either way.
			setExpireTimestamp(_client.getToken().expires_in);
			return true;
		}
	}

	@Override
	protected TidalShortLivedToken createShortLivedToken(String tokenId, String refreshToken) {

		// appId is stored as suffix to tokenId, e.g. <userId>:<appId>
		String strings[] = tokenId.split(":");
		if (strings.length != 2)
			throwActionException("Bad tokenId format");
		
		String appId = strings[1];
		String client_id = clientIdsByAppId.get(appId);
		if (client_id == null)
			throwActionException("Unhandled app id: " + appId);
		
		TidalShortLivedToken tidalOAuth2Token = new TidalShortLivedToken(appId, strings[0], client_id, refreshToken);
		// A token whose constructor-time refresh failed is rejected here instead of being
		// returned.
		if (!tidalOAuth2Token.isValid())
			throwActionException("Failed to login");
		
		return tidalOAuth2Token;
	}

	@Override
	public void clearShortLivedToken(String tokenId) {
		try {
			// A logout failure is only logged; the token is still cleared by the superclass call
			// below.
			getShortLivedTokenThrow(tokenId).getClient().logout();
		}
		catch (TidalClient.MyRetrofitException e) {
			logw("failed to logout session: " + e);
		}
		super.clearShortLivedToken(tokenId);
	}

	protected TidalOAuthProvider(Cipher cipher, Observer observer) {
		super(ID, "tidal", DEFAULT_AUDIO_QUALITY, cipher, observer);
	}

	@Override
	public synchronized XmlPayload rewriteUrlMetadata(AbstractRenderer renderer, OpenHomeDevice.RendererBase rendererBase, URI resourceURI,
			String origDidl) {
		QueryString params = new QueryString(resourceURI.getQuery());
		
		String version = params.getFirstValue("version");
		// Only URLs carrying version=2 are accepted.
		if (!"2".equals(version))
			throwActionException("missing version parameter or version is not 2");

		String trackId = params.getFirstValue("trackId");
		if (StringUtils.isEmpty((CharSequence) trackId))
			throwActionException("missing trackId parameter");

		String shortLivedTokenId = params.getFirstValue("token");
		
		// The token query parameter selects which user's session streams the track.
		TidalShortLivedToken tidalToken = getShortLivedTokenThrow(shortLivedTokenId);
		
		try {
			// Observers are notified whenever a refresh was attempted, whether or not it
			// succeeded.
			if (tidalToken.checkRefreshToken())
				notifyObservers();
			
			if (!tidalToken.isValid()) {
				throwActionException("token is not valid");
			}

			DIDLItem item = DIDLItem.fromDIDL(origDidl);
			
			if (item == null) {
				throwActionException("fromDIDL returned null");
				return null;
			}
			
			Resource resource = item.getResourceFromURI(resourceURI.toString());
				
			if (resource == null) {
				throwActionException("cannot find resource in metadata");
				return null;
			}
				
			TidalClient.StreamUrl streamUrlResult = tidalToken.getClient().getTrackStreamUrl(trackId, this.audioQuality, 0);
			
			TidalClient.PlaybackInfo playbackInfo = streamUrlResult.getPlaybackInfo();
		
			String audioQuality = playbackInfo.audioQuality;
			// The quality reported in the playback info, not the requested quality, selects FLAC
			// or M4A.
			boolean isFlac = TidalClient.isValidSoundQuality(audioQuality);
			String mimetype = isFlac ? "audio/x-flac" : "audio/m4a";
			
			String url = rendererBase.makeExternalProxyUrl(streamUrlResult.getUrl(), mimetype);
			
			if (isFlac) {
				// When parseLongOrNull yields null, FLAC defaults to 44100 Hz and 16 bits.
				Long sampleRate = NetFileUtils.parseLongOrNull(playbackInfo.sampleRate);
				if (sampleRate == null) {
					sampleRate = 44100L;
				}
				resource.setSampleFrequency(sampleRate);
	
				Long bitDepth = NetFileUtils.parseLongOrNull(playbackInfo.bitDepth);
				if (bitDepth == null) {
					bitDepth = 16L;
				}
				resource.setBitsPerSample(bitDepth);
			}
			else if ("HIGH".equals(audioQuality))
				resource.setBitrateKbps(320L);
			else
				resource.setBitrateKbps(96L);
			
			resource.setProtocolInfo(DlnaProfileRegistry.getProtocolInfo(mimetype).toString());
			resource.setURI(url);

	        // get replay gain metadata if missing
	        
	        if (item.getReplayGainMetadata() == null) {

	        	// An extra track request is made only when the DIDL lacks replay gain, and both
	        	// gain and peak must be present to set it.
	        	TidalClient.TidalTrack track = tidalToken.getClient().getTrack(trackId);
	        	if (track.replayGain != null && track.peak != null) {
	    	        item.setReplayGainMetadata(track.replayGain, track.peak);
	        	}
	        }
	        
			String didl = item.toDIDL(resource, null);
			
			return new XmlPayload(url, didl);
		}
		catch (TidalClient.MyRetrofitException e) {
			throwActionException(e.toString());
		}
		catch (Exception e) {
			throwActionException(e);
		}
		return null;
	}
}
