/*
 * Publishes an OpenHome Time service whose Seconds and Duration state variables follow the
 * renderer's playback position. The constructor registers the service as a PositionListener on the
 * renderer. Each callback replaces its value and fires a change event only when the value differs
 * from the stored one. TrackCount is never changed here and stays 0.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeRenderer;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

@UpnpService(
		serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Time"), 
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Time"))
	public class TimeService extends OpenHomeService implements OpenHomeRenderer.PositionListener
	{
		@UpnpStateVariable 
		UnsignedIntegerFourBytes duration = new UnsignedIntegerFourBytes(0L);
		
		@UpnpStateVariable
		UnsignedIntegerFourBytes seconds = new UnsignedIntegerFourBytes(0L);

		@UpnpStateVariable
		UnsignedIntegerFourBytes trackCount = new UnsignedIntegerFourBytes(0L);

		public TimeService(ServiceManager serviceManager, OpenHomeRenderer player) 
		{
			super(serviceManager, player);
			player.addPositionListener(this);
		}

		/**
		 * The outputs name no state variable, so they are matched by argument name to the
		 * trackCount, duration and seconds fields.
		 */
		@UpnpAction(out = 
			{@UpnpOutputArgument(name = "TrackCount"),
			 @UpnpOutputArgument(name = "Duration"),
			 @UpnpOutputArgument(name = "Seconds")}
		)
		public void time()
		{
		}
		
		
		@Override
		public void OnPlayingPositionChanged(long seconds) {
			
			// Negative positions are dropped because an unsigned four-byte value cannot hold them.
			if (seconds < 0)
				return;
			
			// Repeated reports of the same second cause no event, so reports of 12, 12, 13 fire
			// twice.
			if (this.seconds.getValue() == seconds)
				return;
			
			this.seconds = new UnsignedIntegerFourBytes(seconds);
			
			firePropertyChange("Seconds");
		}


		@Override
		public void OnPlayingLengthChanged(long duration) {
			
			// Duration likewise fires only on change, so lengths of 240 then 240 produce a single
			// event.
			if (this.duration.getValue() == duration)
				return;
			
			this.duration = new UnsignedIntegerFourBytes(duration);
			
			firePropertyChange("Duration");
		}
		
	}
