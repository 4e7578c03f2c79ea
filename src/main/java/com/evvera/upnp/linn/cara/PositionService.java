package com.evvera.upnp.linn.cara;

import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.utils.action.OutputArgumentResult;

import org.fourthline.cling.b.d;
import org.fourthline.cling.c.a.c_2;

/**
 * Polled only, with no event subscription.
 */
public class PositionService extends BaseService {
    @Override
    protected d createSubscription() {
        return null;
    }

    /**
     * Reads the "Seconds" output argument of the action.
     */
    public long getSeconds() throws c_2 {
        OutputArgumentResult<Long> result = new OutputArgumentResult<Long>(controlPoint, service, "Seconds");
        return (Long) result.getValue();
    }
}
