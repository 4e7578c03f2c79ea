/*
 * Reads the playback position in seconds with the Seconds action on demand; it subscribes to no
 * events, so values are never pushed.
 */
package com.evvera.upnp.linn.cara;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.utils.action.OutputArgumentResult;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class PositionService extends BaseService {
    public PositionService(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
        super(controlPoint, service, renderer);
    }

    @Override
    protected SubscriptionCallback createSubscription() {
        // Returning null means no event subscription is made for this service.
        return null;
    }

    /**
     * Each call sends one Seconds action and returns its output argument; failures reach the
     * caller as ActionException.
     */
    public long getSeconds() throws ActionException {
        OutputArgumentResult<Long> result = new OutputArgumentResult<Long>(controlPoint, upnpService, "Seconds");
        return result.getResult();
    }
}
