package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeRenderer;

import org.fourthline.cling.a.a.g;
import org.fourthline.cling.a.a.h;
import org.fourthline.cling.a.a.i;
import org.fourthline.cling.c.j;

/**
 * Declares the Radio service type with no actions or state variables of its own.
 */
@g(
		a = @h(a = "av-openhome-org", b = "Radio"), 
		b = @i(a = "av-openhome-org", b = "Radio"))
	public class RadioService extends OpenHomeService
	{
	
		public RadioService(j service, OpenHomeRenderer upnpService)
		{
			super(service, upnpService);
		}
	}
