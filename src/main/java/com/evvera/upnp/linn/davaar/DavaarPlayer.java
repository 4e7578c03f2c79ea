/*
 * Follows a playback service's transport events and mirrors the transport state into a Playlist,
 * which getPlaybackInfo returns. The callback treats "Waiting" as "Stopped" and pushes a state to
 * the Playlist only when it changes. It also records the last Uri seen. The same Playlist instance
 * lives for the whole service.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnPlayback;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.playlist.Playlist;

import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;

public class DavaarPlayer extends BaseService implements LinnPlayback {
	public DavaarPlayer(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
		transportListener = new Playlist();
	}

	protected Playlist transportListener;
	
	private class TransportSubscriptionCallback extends EventSubscription {

		public TransportSubscriptionCallback(BaseService baseService) {
			super(baseService);
		}

		/**
		 * Starts as an empty string, so the first real state always differs from it and is pushed.
		 */
		private String lastState = "";
		private String lastUri;

		@Override
		protected void onStateVariables(Map<String, StateVariableValue> values) {

            if (!hasVariables(values, "TransportState", "Metadata", "Uri"))
                return;

			if (values.containsKey("TransportState")) {
	            String strDSDeviceState = (String)values.get("TransportState").getValue();
	            // Folding Waiting into Stopped means a Stopped-to-Waiting event compares equal, so
	            // setState is not called a second time.
	            if (strDSDeviceState.equals("Waiting"))
	            	strDSDeviceState = "Stopped";
	
	            if (!strDSDeviceState.equals(lastState))
	            	transportListener.setState(LinnDS.transportStateFor(strDSDeviceState));
	
	            lastState = strDSDeviceState;
			}
			
			// Reads "Uri" without a containsKey check, unlike TransportState, so every event
			// reaching here must carry it.
			lastUri = (String) values.get("Uri").getValue();
		}
	}
	
	@Override
	protected SubscriptionCallback createSubscription() {
		return new TransportSubscriptionCallback(this);
	}

	@Override
	public Playlist getPlaybackInfo() {
		return transportListener;
	}

}
