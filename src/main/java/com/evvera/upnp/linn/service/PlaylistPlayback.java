/*
 * Gives playlist-based playback services a Playlist built at construction, and leaves the playback
 * state for subclasses to report.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnPlayback;
import com.evvera.upnp.linn.cara.DsService;
import com.evvera.upnp.playlist.Playlist;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;

/**
 * Base for playlist-backed playback. getPlaybackInfo() returns the listener field, a Playlist
 * that the constructor sets.
 */
public abstract class PlaylistPlayback extends BaseService implements LinnPlayback {
	public PlaylistPlayback(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
		listener = new Playlist();
	}

	/**
	 * Each subclass reports its current transport state as a DsService.State.
	 */
	public  abstract DsService.State getState();
	protected Playlist listener;
	
	@Override
	public Playlist getPlaybackInfo() {
		return listener;
	}
}
