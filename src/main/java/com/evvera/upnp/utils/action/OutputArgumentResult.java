package com.evvera.upnp.utils.action;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedVariableInteger;

public class OutputArgumentResult<T> extends AbstractActionResult<T> {
    private static final Logger logger = Logger.getLogger(OutputArgumentResult.class.getName());

    public static final int DEFAULT_MODE = 0;

    /**
     * How the output is read; DEFAULT_MODE (the first output argument) is the only mode.
     */
    protected int mode = DEFAULT_MODE;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public OutputArgumentResult(ControlPoint controlPoint, Service service, String actionName) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
    }

    /**
     * Stores the value of the action's first output argument as the result.
     */
    @Override
    public void success(ActionInvocation invocation) {
        // Only the action's first output argument, as returned by getFirstOutputArgument(), is read; any others are
        // ignored.
        ActionArgument outputName = invocation.getAction().getFirstOutputArgument();
        ActionArgumentValue outputArg = invocation.getOutput(outputName);

        Object value = null;
        // A missing argument stores null, which getValue turns into an exception.
        if (outputArg == null) {
            logger.warning("cannot get output argument: " + outputName);
        } else {
            if (outputArg.getValue() instanceof UnsignedVariableInteger) {
                value = ((UnsignedVariableInteger) outputArg.getValue()).getValue();
            } else {
                value = outputArg.getValue();
            }
        }
        // Unchecked cast: a type mismatch surfaces only where the caller uses the returned value.
        setValue((T) value);
    }
}
