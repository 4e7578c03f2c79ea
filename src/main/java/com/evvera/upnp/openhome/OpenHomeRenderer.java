package com.evvera.upnp.openhome;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.linn.LinnPlayback;

import java.io.IOException;

import org.jupnp.model.action.ActionException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Control surface for an OpenHome renderer. Volume and duration use long values; the listener
 * types below report changes.
 */
public interface OpenHomeRenderer {


	public interface VolumeListener {
		void onVolumeChanged(long v);
		void onMuteChanged(boolean mute);
	}


	public interface StateListener {
		void onTrackAdvance();
		void onPausedChanged(boolean paused);
		void onStoppedChanged(boolean stopped);
	}

	public interface PositionListener {

		/**
		 * Length changes reach PositionListener through this method, and LengthListener carries
		 * the same method signature.
		 */
		void OnPlayingPositionChanged(long newPosition);

		void OnPlayingLengthChanged(long newLength);
	}

	public interface LengthListener {

		void OnPlayingLengthChanged(long newLength);
	}

	/**
	 * Lets callers swap a track URL and its metadata for a new payload before it is sent to the
	 * renderer.
	 */
	public interface UrlRewriter {
		XmlPayload rewriteUrlMetadata(AbstractRenderer abstractRenderer,
				String inUrl, String inMetadata) throws ActionException;
	}
	
	
	public interface MetadataListener {

		void onMetadataChanged(String uri, String metadata, LinnPlayback.TransportState ts);

	}


	public void shutdown() ;

	public long getVolume();

	public long getDuration();

	public void setVolume(long v) throws ActionException;

	public boolean isMuted();

	public void setMuted(boolean v) throws ActionException;

	/**
	 * The renderer UDN, which the decode service keys its current decode info by.
	 */
	public String getDefaultRequestProfile();

	public String getUri();

	/**
	 * Unlike setDetectExternalStop and setGaplessEnabled, this can also fail with I/O or XML parse errors.
	 */
	public void play(boolean restart) throws IOException, ActionException, XmlPullParserException;

	public void pause() throws ActionException ;

	public void stop() throws ActionException ;

	public void seek(long v) throws ActionException;

	/**
	 * setUri sets the track to play and setNextUri the one that follows it, each with its
	 * metadata.
	 */
	public void setUri(String url, String metadata);
	
	public void setNextUri(String url, String metadata);

	public void addVolumeListener(VolumeListener l);

	public void addStateListener(StateListener l);

	public void addPositionListener(PositionListener l);

	public void addLengthListener(LengthListener l);
	
	public void addMetadataListener(MetadataListener l);

	public void setGaplessEnabled(boolean b);

	public void setDetectExternalStop(boolean b);

	public boolean isGaplessSupported();

	public void setUrlRewriter(UrlRewriter rewriter);

	public long getMaxVolume();

	/**
	 * Playing position of the current track in seconds.
	 */
	public long getPosition();

	/**
	 * The renderer's sink protocol info, comma separated.
	 */
	public String getProtocolInfo();

}
