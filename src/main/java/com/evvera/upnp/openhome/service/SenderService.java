package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeRenderer;

import org.fourthline.cling.a.a.g;
import org.fourthline.cling.a.a.h;
import org.fourthline.cling.a.a.i;
import org.fourthline.cling.c.j;

/**
 * Declares the Sender service type with no actions or state variables of its own.
 */
@g(
		a = @h(a = "av-openhome-org", b = "Sender"), 
		b = @i(a = "av-openhome-org", b = "Sender"))
	public class SenderService extends OpenHomeService {	
	
		public SenderService(j service, OpenHomeRenderer upnpService) 
		{
			super(service, upnpService);
		}	
		
		
	}
