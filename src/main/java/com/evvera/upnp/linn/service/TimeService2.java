package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.utils.action.BeanActionResult;

import org.fourthline.cling.c.d.o;

public class TimeService2 extends BaseService {

	public TimeService2(org.fourthline.cling.b.b_2 service, o serviceId, AbstractRenderer renderer) {
		super(service, serviceId, renderer);
	}

	@Override
	protected org.fourthline.cling.b.d createSubscription() {
		// This service has no events, so subscribe() registers nothing.
		return null;
	} 
	/**
	 * Returns the Time action's result as an AbstractRenderer.Time bean.
	 */
	public AbstractRenderer.Time getTime() throws org.fourthline.cling.c.a.c_2 {

		BeanActionResult<AbstractRenderer.Time> result = new BeanActionResult<AbstractRenderer.Time>(service, serviceId, "Time", AbstractRenderer.Time.class);
		return result.getResult();
	}
	
}
