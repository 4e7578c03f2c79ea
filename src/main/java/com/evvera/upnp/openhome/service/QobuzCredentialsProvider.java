/*
 * Logs in to Qobuz with a username and password and turns Qobuz track URLs into proxied stream
 * URLs with updated DIDL metadata. A single QobuzClient holds the session: loginImpl signs in and
 * returns its user token, rewriteUrlMetadata uses that session for stream and track lookups, and
 * clear logs it out. load and save move the credentials through an
 * OpenHomeDevice.CredentialsStore. loginImpl and rewriteUrlMetadata are synchronized on the
 * provider, so they never use the shared client at the same time.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.qobuz.QobuzClient;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.utils.DlnaProfileRegistry;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.net.URI;
import java.util.Observer;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.seamless.query.QueryString;

public class QobuzCredentialsProvider extends CredentialsProvider {
	public static final String ID = "qobuz.com";
	public static final String DEFAULT_AUDIO_QUALITY = "6";

	public static boolean isValidAppId(String appId) {
        // Returns false only for the exact placeholder literal; null or any other string counts as
        // valid.
        return !"QOBUZ_APP_ID_PLACEHOLDER".equals(appId);
    }
	
	public QobuzCredentialsProvider(Cipher cipher, Observer observer) {
		super(ID, "qobuz", DEFAULT_AUDIO_QUALITY, cipher, observer);
		// The client field is initialised before this body runs, so it is already non-null here
		// even though it is declared below.
		client.setClientSupplier(Config.INSTANCE.getOkHttpClientSupplier());
		client.disableFavoriteRetrieval();
	}
	
	final QobuzClient client = new QobuzClient();
	
    @Override
	public String getData() {
		// The shared data is the client's app id, not any user credential.
		return client.getAppId();
	}

	@Override
	public void clear() {
		super.clear();
		client.logout();
	}

	@Override
	@SneakyThrows
	public synchronized String loginImpl(String username, String password) throws QobuzClient.LoginException, QobuzClient.QobuzNoStreamingRights, InterruptedException {
		
		// A MyRetrofitException is rewrapped as a plain Exception carrying only its error message;
		// @SneakyThrows lets that checked exception leave the method without being declared.
		try {
			client.login(username, password);
		}
		catch (QobuzClient.MyRetrofitException e) {
			throw new Exception(e.getErrorMessage());			
		}
		return client.getUserAuthToken();
	}

	@Override
	public synchronized XmlPayload rewriteUrlMetadata(AbstractRenderer renderer,
					OpenHomeDevice.RendererBase rendererBase,
					URI resourceURI, 
		            String origDidl) {	
		
		QueryString params = new QueryString(resourceURI.getQuery());

		// The track to stream comes from the trackId query parameter; a missing or empty value is
		// rejected.
		String trackId = params.getFirstValue("trackId");
		if (StringUtils.isEmpty((CharSequence) trackId))
			throwActionException("missing trackId parameter");
		
		try {
			QobuzClient.StreamUrl streamUrlResult = client.getStreamUrl(trackId, audioQuality);
			
			if (StringUtils.isEmpty((CharSequence) streamUrlResult.url)) {
				throwActionException("got empty stream URL");
				return null;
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
				
			// The returned format id selects the MIME type: a valid format means FLAC, anything
			// else is treated as MP3.
			String mimeType = QobuzClient.isValidFormat(streamUrlResult.format_id) ? "audio/x-flac" : "audio/mpeg";
			
			streamUrlResult.url = rendererBase.makeExternalProxyUrl(streamUrlResult.url, mimeType);
			if (StringUtils.isEmpty((CharSequence) streamUrlResult.url))
				throwActionException("makeExternalProxyUrl failed");
			
			// The bit depth comes straight from the stream result and is unboxed here.
			resource.setBitsPerSample((long) streamUrlResult.bit_depth.intValue());
			// sampling_rate is scaled by 1000 and truncated to a long, so 44.1 becomes 44100 and
			// 96.0 becomes 96000.
			resource.setSampleFrequency((long) (1000.0F * streamUrlResult.sampling_rate));

	        // Only MP3 gets a fixed 320 kbps bitrate; for FLAC the bitrate is cleared.
	        if ("audio/mpeg".equals(mimeType))
	        	resource.setBitrateKbps(320L);
	        else
	        	resource.setBitrateKbps(null);

	        resource.setProtocolInfo(DlnaProfileRegistry.getProtocolInfo(mimeType).toString());
	        
			// The resource is pointed at the proxied URL, not the raw Qobuz stream URL.
			resource.setURI(streamUrlResult.url);

	        // get replay gain metadata if missing
	        
	        if (item.getReplayGainMetadata() == null) {

	        	// This extra track request is made only when the incoming DIDL has no replay gain,
	        	// and it is applied only if the audio info reports replay gain.
	        	QobuzClient.QobuzTrack track = client.getTrack(trackId);
	        	
	        	if (track.audio_info != null && track.audio_info.hasReplayGain()) {
	    	        item.setReplayGainMetadata(track.audio_info.replaygain_track_gain, track.audio_info.replaygain_track_peak);
	        	}
	        }
	        
			String didl = item.toDIDL(resource, null);
			
			return new XmlPayload(streamUrlResult.url, didl);
		}
		catch (Exception e) {
			// Any failure in the lookups or the metadata handling is reported as an action
			// exception.
			throwActionException(e);
			return null;
		}
	}

	@Override
	public void load(OpenHomeDevice.CredentialsStore store) {
		// When no credentials are stored under this provider's id, the provider is left unchanged.
		OpenHomeDevice.Credentials credentials = store.loadCredentials(getId());
		if (credentials != null)
			set(credentials.name, credentials.data);
	}

	@Override
	public void save(OpenHomeDevice.CredentialsStore store) {
		store.saveCredentials(getId(), username, password);
	}
}
