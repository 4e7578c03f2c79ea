/*
 * Fills a bean from an action's output arguments by position: when the action succeeds, it creates
 * a new bean instance and copies each output value into a public field of that instance. The field
 * names come from the bean class's public static fieldNames array, in the same order as the
 * outputs. getResult, inherited from the base class, runs the action, waits for the latch, and
 * then returns the filled bean.
 */
package com.evvera.upnp.utils.action;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedVariableInteger;

public class BeanActionResult<T> extends AbstractActionResult<T> {
    private static final Logger logger = Logger.getLogger(BeanActionResult.class.getName());

    /**
     * Must have a public no-argument constructor, a public static String[] fieldNames, and a
     * public field for each name listed in that array.
     */
    protected Class<T> beanClass;

    public BeanActionResult(ControlPoint controlPoint, Service service, String actionName, Class<T> beanClass) throws ActionNotFoundException {
        super(controlPoint, service, actionName);
        this.beanClass = beanClass;
    }

    /**
     * Copies the output arguments, in order, into the public fields of a new
     * bean instance whose names are listed in the bean's static
     * <code>fieldNames</code> array.
     */
    @Override
    public void success(ActionInvocation invocation) {

        ActionArgumentValue[] outputArgs = invocation.getOutput();

        try {
            try {
                // If construction throws, this assignment never runs and value keeps its earlier
                // content (null on a fresh object), so getResult reports a null result.
                value = beanClass.getConstructor().newInstance();
            } catch (Exception e) {
                logger.warning(e.toString());
                return;
            }
            String[] fieldNames;
            try {
                fieldNames = ((String[]) beanClass.getField("fieldNames").get(null));

            } catch (Exception e) {
                // Cleared so that getResult throws, instead of returning a bean with no fields
                // filled.
                value = null;
                logger.warning(e.toString());
                return;
            }

            // A mismatch is only logged. With fewer outputs, the trailing fields keep their
            // defaults; with more, the loop below stops at the first extra one.
            if (outputArgs.length != fieldNames.length) {
                logger.warning(String.format("Action %s: expected output args: %s, got: %s", invocation.getAction().getName(), fieldNames.length, outputArgs.length));

            }

            int n = 0;
            for (ActionArgumentValue outputArg : outputArgs) {
                if (n >= fieldNames.length) {
                    logger.warning(String.format("Action: %s: ignoring extra output args", invocation.getAction().getName()));
                    return;
                }

                String fieldName = fieldNames[n];

                Object outputValue = null;
                try {
                    Field field = beanClass.getField(fieldName);
                    // UnsignedVariableInteger values are unwrapped with getValue() before the field is set.
                    if (outputArg.getValue() instanceof UnsignedVariableInteger)
                        outputValue = ((UnsignedVariableInteger)outputArg.getValue()).getValue();
                    else
                        outputValue = outputArg.getValue();
                    // Throws when the field's type cannot take the value; the catch logs it and
                    // moves to the next field, leaving this one at its default.
                    field.set(value, outputValue);
                } catch (Exception e) {
                    logger.warning(String.format("Action: %s: %s=%s: %s, class=%s", invocation.getAction().getName(), fieldName, outputArg, e,
                            outputValue != null ? outputValue.getClass().getName() : "<null value>"));
                }
                n++;
            }
        } finally {
            // Runs on every early return as well, so the caller waiting in executeSynchronously is
            // always released instead of waiting until the timeout.
            completionLatch.countDown();
        }
    }
}
