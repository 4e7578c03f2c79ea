/*
 * Forwards the device's Volume and Mute events to the renderer, suppressing values equal to the
 * last one seen. Unlike the other handlers, each variable is handled on its own whenever it
 * appears in an event. setRenderer swaps the renderer that receives both these calls and the log
 * output.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;

import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class DsControl extends BaseService {

	public DsControl(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
	}

	public void setRenderer(LinnDS renderer) {
		this.abstractRenderer = renderer;
	}
	
	@Override
	protected SubscriptionCallback createSubscription() {
		return new EventSubscription(this) {
			// Starts at 0, so a first event reporting volume 0 makes no setVolume call, while any
			// other first value, such as 35, is forwarded.
			private long lastVolume = 0;        	
			private Boolean lastMute = null;

			@Override
			protected void failed(GENASubscription invocation, UpnpResponse operation, Exception defaultMsg,
					String internalErrorString) {
				logError(internalErrorString);
			}

			@Override
			public void onStateVariables(Map<String, StateVariableValue> values) {
				if(values.containsKey("Volume")) {
					UnsignedIntegerFourBytes volume = (UnsignedIntegerFourBytes) values.get("Volume").getValue();

					long longValue = volume.getValue();
					if(longValue != lastVolume)
						abstractRenderer.setVolume(longValue);
					lastVolume = longValue;
				}

				if(values.containsKey("Mute")) {
					boolean mute = (Boolean) values.get("Mute").getValue();

					// Null until the first Mute event, so the first value is always applied.
					if(lastMute == null || mute != lastMute)
						abstractRenderer.applyMute(mute);
					lastMute = mute;
				}					
			}

		};
	} 
}
