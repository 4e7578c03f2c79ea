/*
 * Fetches and caches the device's software version and handles no events. getSoftwareVersion calls
 * the SoftwareVersion action with a short timeout on its first use and caches the result. After a
 * failure it stores a marker string, so later calls return null without trying again.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.utils.action.OutputArgumentResult;
import com.evvera.upnp.utils.action.SyncActionCallback;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DavaarUser extends BaseService {
	public DavaarUser(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
	}
	
	private String softwareVersion;

	@Override
	protected SubscriptionCallback createSubscription() {
		return null;
	}
	
    private String fetchSoftwareVersion() throws ActionException {
        OutputArgumentResult<String> action = new OutputArgumentResult<String>(controlPoint, upnpService, "SoftwareVersion");
        action.setTimeout(SyncActionCallback.SHORT_TIMEOUT);
        return action.getResult();
    }
    
    public String getSoftwareVersion() {
    	// The marker check must come before the null check, or a failed fetch would be retried on
    	// every call.
    	if ("INVALID_VERSION".equals(softwareVersion))
    		return null;
    	
    	if (softwareVersion == null) {
	    	try {
				softwareVersion = fetchSoftwareVersion();
			} catch (ActionException e) {
				logWarning("getSoftwareVersionCached: " + e);
				// Marks the failure so the action is not retried. Callers get null both now and on
				// every later call.
				softwareVersion = "INVALID_VERSION";
				return null;
			}
    	}
	    	
    	return softwareVersion;
    }

}
