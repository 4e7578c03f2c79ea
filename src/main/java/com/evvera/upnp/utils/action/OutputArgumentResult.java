package com.evvera.upnp.utils.action;

import java.util.logging.Logger;

import org.fourthline.cling.c.a.e;
import org.fourthline.cling.c.d.o;
import org.fourthline.cling.c.h.an;

public class OutputArgumentResult<T> extends AbstractActionResult<T> {
    private static final Logger logger4 = Logger.getLogger(OutputArgumentResult.class.getName());

    public OutputArgumentResult(org.fourthline.cling.b.b_2 controlPoint, o service, String actionName) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
    }

    /**
     * Stores the value of the action's first output argument as the result.
     */
    @Override
    public void a(e invocation) {
        // Only the action's first output argument, as returned by f(), is read; any others are
        // ignored.
        org.fourthline.cling.c.d.b_2 outputName = invocation.a().f();
        org.fourthline.cling.c.a.b_2 outputArg = invocation.b(outputName);

        Object value = null;
        // A missing argument stores null, which getValue turns into an exception.
        if (outputArg == null) {
            logger4.warning("cannot get output argument: " + outputName);
        } else {
            if (outputArg.b() instanceof an) {
                value = ((an) outputArg.b()).b();
            } else {
                value = outputArg.b();
            }
        }
        // Unchecked cast: a type mismatch surfaces only where the caller uses the returned value.
        setValue((T) value);
    }
}
