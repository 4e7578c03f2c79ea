/*
 * Keeps a Playlist in step with a playlist service's evented state. Each event carrying IdArray,
 * Id and TransportState is compared with the last values seen. A changed IdArray is decoded by
 * IdArray.parseIdArray and turned into DIDL items by the subclass's resolveItems(). A changed Id
 * selects that track. A changed TransportState is mapped through LinnDS.transportStateFor. The
 * Playlist built in the constructor is the object getPlaybackInfo() returns.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnPlayback;
import com.evvera.upnp.playlist.Playlist;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class ControlDevice extends BaseService implements LinnPlayback {
	Playlist listener;
	
	public ControlDevice(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
		listener = new Playlist();
	}
	
	@Override
	public Playlist getPlaybackInfo() {
		return listener;
	}


	@Override
	protected SubscriptionCallback createSubscription() {
		return new EventSubscription(this) {
			// Starts at -1 so that the first event always selects a track.
			private long lastId = -1;
			private String lastTransportState = "";
	    	byte lastIdArray[];

			@Override
			protected void failed(GENASubscription invocation, UpnpResponse operation, Exception defaultMsg,
					String internalErrorString) {
				logError(internalErrorString);
				// Clearing the remembered state makes the next TransportState report pass to the
				// listener again after a failure. lastId and lastIdArray are kept.
				lastTransportState = "";
			}

			@Override
			public void onStateVariables(Map<String, StateVariableValue> values) {
				// Events missing any of the three variables are ignored entirely, including the
				// ones that are present.
				if(!hasVariables(values, "IdArray", "TransportState", "Id"))
	        		return;


                // IdArray

                byte[] idArrayBytes = (byte[]) values.get("IdArray").getValue();

                if(idArrayBytes != null) {
                	
                	// Compared by content, so an identical array sent again does not re-resolve
                	// the whole list.
                	if(!Arrays.equals(idArrayBytes, lastIdArray)) {
                				
                		ArrayList<Long> ids = IdArray.parseIdArray(idArrayBytes);
                		
                		try {
							listener.setItems(resolveItems(ids));
						} catch (Exception ex) {
							logError("readListAction: " + ex);
						}
                		
                		// Updated even when resolveItems threw, so the same array is not retried
                		// until the device sends a different one.
                		lastIdArray = idArrayBytes;
                	}
                }                

                
                
                // Id

                UnsignedIntegerFourBytes id = (UnsignedIntegerFourBytes) values.get("Id").getValue();

                long longValue = id.getValue();
                if(longValue != lastId) {
                	lastId = longValue;
                	listener.selectByTrackId(lastId);
                }


                // TransportState

                String transportState = (String) values.get("TransportState").getValue();

                if(!transportState.equals(lastTransportState)) {
                	lastTransportState = transportState;
                	listener.setState(LinnDS.transportStateFor(transportState));
                }	
			}

		};
	}

    /**
     * Turns the decoded track ids into playlist items. Any exception it throws is caught and
     * logged by the event handler.
     */
    public abstract List<DIDLItem> resolveItems(ArrayList<Long> ids);

}
