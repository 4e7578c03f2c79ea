/*
 * Reads playback time from a service that sends no events, by invoking its Time action on request.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.utils.action.BeanActionResult;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class TimeService2 extends BaseService {

	public TimeService2(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
	}

	@Override
	protected SubscriptionCallback createSubscription() {
		// This service has no events, so startMonitoring() registers nothing.
		return null;
	} 
	public AbstractRenderer.Time getTime() throws ActionException {

		// BeanActionResult runs the Time action on this service, and getResult() hands back the
		// output typed as AbstractRenderer.Time. Action failures surface as ActionException.
		BeanActionResult<AbstractRenderer.Time> result = new BeanActionResult<AbstractRenderer.Time>(controlPoint, upnpService, "Time", AbstractRenderer.Time.class);
		return result.getResult();
	}
	
}
