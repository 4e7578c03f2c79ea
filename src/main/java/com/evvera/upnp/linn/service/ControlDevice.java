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

import org.fourthline.cling.c.c.i;
import org.fourthline.cling.c.d.o;
import org.fourthline.cling.c.h.ah;

/**
 * Subclasses turn the device's track ids into items through resolveItems().
 */
public abstract class ControlDevice extends BaseService implements LinnPlayback {
	Playlist listener;
	
	public ControlDevice(org.fourthline.cling.b.b_2 service, o serviceId, AbstractRenderer renderer) {
		super(service, serviceId, renderer);
	}
	
	@Override
	public Playlist getPlaybackInfo() {
		return listener;
	}


	@Override
	protected org.fourthline.cling.b.d createSubscription() {
		return new EventSubscription(this) {
			// -1 and an empty string make the first event always update the listener.
			private long lastId = -1;
			private String lastTransportState = "";
	    	byte lastIdArray[];

			@Override
			protected void onFailure(org.fourthline.cling.c.b.b_2 invocation, i operation, Exception defaultMsg,
					String internalErrorString) {
				logError(internalErrorString);
				// Cleared so that the next event resends TransportState even if it has not
				// changed.
				lastTransportState = "";
			}

			@Override
			public void onStateVariables(Map<String, org.fourthline.cling.c.g.d> values) {
				// All three variables must be present, or the event is ignored.
				if(!hasVariables(values, "IdArray", "TransportState", "Id"))
	        		return;


                // IdArray

                byte[] idArrayBytes = (byte[]) values.get("IdArray").b();

                if(idArrayBytes != null) {
                	
                	// Compared byte for byte; an unchanged array skips parsing and resolving.
                	if(!Arrays.equals(idArrayBytes, lastIdArray)) {
                				
                		ArrayList<Long> ids = IdArray.parseIdArray(idArrayBytes);
                		
                		// Errors are only logged. lastIdArray is still updated, so the same array
                		// is not retried.
                		try {
							listener.setItems(resolveItems(ids));
						} catch (Exception ex) {
							logError("readListAction: " + ex);
						}
                		
                		lastIdArray = idArrayBytes;
                	}
                }                

                
                
                // Id

                ah id = (ah) values.get("Id").b();

                long longValue = id.b();
                // The listener is told only when the track id changes.
                if(longValue != lastId) {
                	lastId = longValue;
                	listener.selectByTrackId(lastId);
                }


                // TransportState

                String transportState = (String) values.get("TransportState").b();

                if(!transportState.equals(lastTransportState)) {
                	lastTransportState = transportState;
                	listener.setState(LinnDS.transportStateFor(transportState));
                }	
			}

		};
	}

    public abstract List<DIDLItem> resolveItems(ArrayList<Long> ids);

}
