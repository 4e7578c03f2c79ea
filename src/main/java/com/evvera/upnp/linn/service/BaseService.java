/*
 * Wraps one UPnP service for a renderer and manages at most one event subscription for it.
 * Subclasses supply createSubscription(). startMonitoring() asks for that callback once and hands
 * it to the control point. stopMonitoring() ends it and forgets it. The three log methods send
 * messages to the renderer when one is set, and to the class logger otherwise, so subclasses and
 * their callbacks log the same way. A null return from createSubscription() means the service is
 * never registered for events.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.meta.Service;

/**
 * Holds at most one event subscription per service. When useEventing is false, startMonitoring() and
 * stopMonitoring() do nothing.
 */
public abstract class BaseService {

    private static final Logger log = Logger.getLogger(BaseService.class.getName());

	protected ControlPoint controlPoint;
	protected Service upnpService;

	protected AbstractRenderer abstractRenderer;
	/**
	 * Null whenever no subscription is active. Only startMonitoring() sets it, and only to a
	 * non-null callback; stopMonitoring() clears it.
	 */
	protected SubscriptionCallback subscription = null;
	protected boolean useEventing = true;

	public BaseService(ControlPoint controlPoint, Service upnpService, AbstractRenderer abstractRenderer) {
		this.controlPoint = controlPoint;
		this.upnpService = upnpService;
		this.abstractRenderer = abstractRenderer;
	}
	public Service getUpnpService() { return upnpService; }
	/**
	 * The renderer, when present, takes the message instead of the static logger. logWarning and
	 * logError follow the same rule.
	 */
	public void logInfo(String msg) {
		if(abstractRenderer == null)
			log.info(msg);
		else
			abstractRenderer.logInfo(msg);
	}

	public void logWarning(String msg) {
		if(abstractRenderer == null)
			log.warning(msg);
		else
			abstractRenderer.logWarning(msg);
	}

	public void logError(String msg) {
		if(abstractRenderer == null)
			log.severe(msg);
		else
			abstractRenderer.logError(msg);
	}

	public void startMonitoring() { 
		if(!useEventing)
			return;
		// A second start while a subscription is held only logs a warning, so the control point
		// never runs two callbacks for one service.
		if(subscription == null) {
			subscription = createSubscription();
			// When createSubscription() returns null, the field stays null, and the next
			// startMonitoring() calls createSubscription() again.
			if(subscription != null) {
				controlPoint.execute(subscription);
				logInfo(String.format("started subscription callback for service %s", upnpService));
			}
		}
		else
			logWarning(String.format("subscription callback for service %s already started", upnpService));
	}

	/**
	 * Return the callback to register, or null when the service sends no events.
	 */
	protected abstract SubscriptionCallback createSubscription();

	public void stopMonitoring() { 
		if(!useEventing)
			return;
		if(subscription != null) {
			subscription.end();
			// Cleared so that a later startMonitoring() builds a fresh subscription.
			subscription = null;
			logInfo(String.format("stopped subscription callback for service %s", upnpService));
		} else
			logWarning(String.format("subscription callback for service %s already stopped or not subscribed to service", upnpService));
	}
	
	/**
	 * Does not touch an existing subscription; once disabled, stopMonitoring() will not remove it.
	 */
	public void setEventingEnabled(boolean useEventing) {
		this.useEventing = useEventing;
		
	}
	public boolean isEventingEnabled() { return useEventing; }

}
