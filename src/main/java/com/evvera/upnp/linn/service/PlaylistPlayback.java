package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnPlayback;
import com.evvera.upnp.linn.cara.DsService;
import com.evvera.upnp.playlist.Playlist;

import org.fourthline.cling.c.d.o;

/**
 * Base for playlist-backed playback. getPlaybackInfo() returns the listener field, which stays
 * null until a subclass sets it.
 */
public abstract class PlaylistPlayback extends BaseService implements LinnPlayback {
	public PlaylistPlayback(org.fourthline.cling.b.b_2 service, o serviceId, AbstractRenderer renderer) {
		super(service, serviceId, renderer);
	}

	public  abstract DsService.State getState();
	protected Playlist listener;
	
	@Override
	public Playlist getPlaybackInfo() {
		return listener;
	}
}
