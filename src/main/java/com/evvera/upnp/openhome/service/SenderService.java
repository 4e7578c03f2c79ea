/*
 * Registers an OpenHome Sender service with jUPnP under the av-openhome-org namespace; it adds no
 * state variables or actions and only passes the service manager and renderer to OpenHomeService.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeRenderer;

import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.model.ServiceManager;

@UpnpService(
		serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Sender"), 
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Sender"))
	public class SenderService extends OpenHomeService {	
	
		public SenderService(ServiceManager serviceManager, OpenHomeRenderer player) 
		{
			super(serviceManager, player);
		}	
		
		
	}
