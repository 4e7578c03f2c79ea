package com.evvera.castv2.utils;

/**
 * Adapts a (error, result) event to onResult. The first argument is the result, and extra
 * arguments are ignored.
 */
public abstract class ResultCallback<T0> extends CancellableCallback<Exception, Void> {

    /**
     * Main handler method called when callback is triggered.
     *
     * @param inSender unused
     * @param inError  the error, if any
     * @param inArgs   the result as first element, if any
     * @return always <code>null</code>
     */
    @Override
    public Void handle(Exception inSender, Exception inError, Object... inArgs) {
        // The unchecked cast fails only when the subclass reads the result as the wrong type.
        onResult(inError, (T0) (inArgs.length == 0 ? null : inArgs[0]));

        return null;
    }

    protected abstract void onResult(Exception inError, T0 inResult);
}
