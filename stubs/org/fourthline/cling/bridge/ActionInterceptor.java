/*
 * Replacement for Cling's bridge module (not served anywhere): a listener of the executions of one action that the
 * bridge runs (proxied actions and the gateway's ActionResource), e.g. to rewrite the response.
 */
package org.fourthline.cling.bridge;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

public interface ActionInterceptor {

    /** called before the action is sent */
    void beforeExecute(ActionInvocation<Service> invocation);

    /** called after the response (or failure) is in the invocation; may change its output or set a failure */
    void afterExecute(ActionInvocation<Service> invocation);
}
