package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.utils.action.OutputArgumentResult;
import com.evvera.upnp.utils.action.SyncActionCallback;

import org.fourthline.cling.b.d;
import org.fourthline.cling.c.a.c_2;

public class DavaarUser extends BaseService {
	
	/**
	 * Cached SoftwareVersion result; null until first requested.
	 */
	private String softwareVersion;

	@Override
	protected d createSubscription() {
		return null;
	}
	
    private String fetchSoftwareVersion() throws c_2 {
        OutputArgumentResult<String> action = new OutputArgumentResult<String>(service, serviceId, "SoftwareVersion");
        action.setTimeout(SyncActionCallback.SHORT_TIMEOUT);
        return action.getResult();
    }
    
    public String getSoftwareVersion() {
    	// INVALID_VERSION marks a failed fetch. Such calls return null and the action is never
    	// sent again.
    	if ("INVALID_VERSION".equals(softwareVersion))
    		return null;
    	
    	if (softwareVersion == null) {
	    	try {
				softwareVersion = fetchSoftwareVersion();
			} catch (c_2 e) {
				logWarning("getSoftwareVersionCached: " + e);
				softwareVersion = "INVALID_VERSION";
			}
    	}
	    	
    	return softwareVersion;
    }

}
