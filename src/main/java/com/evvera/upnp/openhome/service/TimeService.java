package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeRenderer;

import org.fourthline.cling.a.a.d;
import org.fourthline.cling.a.a.f;
import org.fourthline.cling.a.a.g;
import org.fourthline.cling.a.a.h;
import org.fourthline.cling.a.a.i;
import org.fourthline.cling.a.a.j;
import org.fourthline.cling.c.h.ah;

@g(
		a = @h(a = "av-openhome-org", b = "Time"), 
		b = @i(a = "av-openhome-org", b = "Time"))
	public class TimeService extends OpenHomeService implements OpenHomeRenderer.PositionListener
	{
		@j 
		ah duration = new ah(0L);
		
		@j
		ah seconds = new ah(0L);

		@j
		ah trackCount = new ah(0L);

		public TimeService(org.fourthline.cling.c.j service, OpenHomeRenderer upnpService) 
		{
			super(service, upnpService);
			upnpService.addPositionListener(this);
		}

		@d(b = 
			{@f(a = "TrackCount"),
			 @f(a = "Duration"),
			 @f(a = "Seconds")}
		)
		public void time()
		{
		}
		
		
		@Override
		public void OnPlayingPositionChanged(long seconds) {
			
			// Negative positions are ignored, and duplicates are dropped so each distinct second
			// fires only one event.
			if (seconds < 0)
				return;
			
			if (this.seconds.b() == seconds)
				return;
			
			this.seconds = new ah(seconds);
			
			firePropertyChange("Seconds");
		}


		@Override
		public void OnPlayingLengthChanged(long duration) {
			
			// Unlike position, a negative duration is not filtered out.
			if (this.duration.b() == duration)
				return;
			
			this.duration = new ah(duration);
			
			firePropertyChange("Duration");
		}
		
	}
