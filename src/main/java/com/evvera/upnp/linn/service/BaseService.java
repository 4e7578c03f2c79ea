package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;

import java.util.logging.Logger;

import org.fourthline.cling.c.d.o;

/**
 * Holds at most one event subscription per service. When enabled is false, subscribe() and
 * unsubscribe() do nothing.
 */
public abstract class BaseService {

    private static final Logger log = Logger.getLogger(BaseService.class.getName());

	protected org.fourthline.cling.b.b_2 service;
	protected o serviceId;

	protected AbstractRenderer renderer;
	protected org.fourthline.cling.b.d subscription = null;
	protected boolean enabled = true;

	public BaseService(org.fourthline.cling.b.b_2 service, o serviceId, AbstractRenderer renderer) {
		this.service = service;
		this.serviceId = serviceId;
		this.renderer = renderer;
	}
	public o getServiceId() { return serviceId; }
	public void logInfo(String msg) {
		if(renderer == null)
			log.info(msg);
		else
			renderer.logInfo(msg);
	}

	public void logWarning(String msg) {
		if(renderer == null)
			log.warning(msg);
		else
			renderer.logWarning(msg);
	}

	/**
	 * Creates the subscription at most once. A null from createSubscription() means nothing is
	 * registered, and a later call tries again.
	 */
	public void subscribe() { 
		if(!enabled)
			return;
		if(subscription == null) {
			subscription = createSubscription();
			if(subscription != null) {
				service.a(subscription);
				logInfo(String.format("started subscription callback for service %s", serviceId));
			}
		}
		else
			logWarning(String.format("subscription callback for service %s already started", serviceId));
	}

	protected abstract org.fourthline.cling.b.d createSubscription();

	public void unsubscribe() { 
		if(!enabled)
			return;
		if(subscription != null) {
			subscription.c();
			// Cleared so that a later subscribe() builds a fresh subscription.
			subscription = null;
			logInfo(String.format("stopped subscription callback for service %s", serviceId));
		} else
			logWarning(String.format("subscription callback for service %s already stopped or not subscribed to service", serviceId));
	}
	
	/**
	 * Does not touch an existing subscription; once disabled, unsubscribe() will not remove it.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
	}
	public boolean isEnabled() { return enabled; }

}
