/*
 * Replacement for Cling's bridge module (not served anywhere): the interceptors added to actions, and the
 * synchronous execution of an action through a control point that runs them.
 */
package org.fourthline.cling.bridge;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;

public final class ActionInterceptors {

    // weak: the actions of a device that is gone must not be kept
    private static final Map<Action<?>, List<ActionInterceptor>> interceptors =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ActionInterceptors() {
    }

    /** Adds an interceptor to the executions of this action; adding one twice runs it twice. */
    public static void add(Action<?> action, ActionInterceptor interceptor) {
        interceptors.computeIfAbsent(action, a -> new CopyOnWriteArrayList<>()).add(interceptor);
    }

    /**
     * Executes the action on the caller's thread, with the interceptors of its action before and after.
     * The result (output or failure) is in the invocation.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void execute(ActionInvocation invocation, ControlPoint controlPoint) {
        List<ActionInterceptor> list = interceptors.get(invocation.getAction());
        if (list != null) {
            for (ActionInterceptor interceptor : list)
                interceptor.beforeExecute((ActionInvocation<Service>) invocation);
        }
        new ActionCallback.Default(invocation, controlPoint).run();
        if (list != null) {
            for (ActionInterceptor interceptor : list)
                interceptor.afterExecute((ActionInvocation<Service>) invocation);
        }
    }
}
