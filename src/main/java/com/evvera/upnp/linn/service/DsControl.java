package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;

import java.util.Map;

import org.fourthline.cling.c.c.i;
import org.fourthline.cling.c.d.o;
import org.fourthline.cling.c.h.ah;

public abstract class DsControl extends BaseService {

	public DsControl(org.fourthline.cling.b.b_2 service, o serviceId, AbstractRenderer renderer) {
		super(service, serviceId, renderer);
	}

	/**
	 * Replaces the renderer that receives volume and mute changes.
	 */
	public void setRenderer(LinnDS renderer) {
		this.renderer = renderer;
	}
	
	@Override
	protected org.fourthline.cling.b.d createSubscription() {
		return new EventSubscription(this) {
			// lastVolume starts at 0, so an initial volume of 0 is not forwarded. lastMute starts
			// null, so the first mute value always is.
			private long lastVolume = 0;        	
			private Boolean lastMute = null;

			@Override
			protected void onFailure(org.fourthline.cling.c.b.b_2 invocation, i operation, Exception defaultMsg,
					String internalErrorString) {
				logError(internalErrorString);
			}

			@Override
			public void onStateVariables(Map<String, org.fourthline.cling.c.g.d> values) {
				// Each variable is handled on its own, since an event may carry only one of them.
				if(values.containsKey("Volume")) {
					ah volume = (ah) values.get("Volume").b();

					long longValue = volume.b();
					if(longValue != lastVolume)
						renderer.setVolume(longValue);
					lastVolume = longValue;
				}

				if(values.containsKey("Mute")) {
					boolean mute = (Boolean) values.get("Mute").b();

					if(lastMute == null || mute != lastMute)
						renderer.setMute(mute);
					lastMute = mute;
				}					
			}

		};
	} 
}
