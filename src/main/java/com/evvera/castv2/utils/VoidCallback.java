package com.evvera.castv2.utils;

/**
 * Ignores all event data. The raw BaseCallback lets it attach to any event.
 */
public abstract class VoidCallback extends BaseCallback {
    /**
     * Handles the completed event.
     * 
     * @param inSender the sender triggering the event
     * @param inArgs   optional event arguments
     */
    protected void handleComplete(Object inSender, Object... inArgs) {
        onComplete();
    }

    protected abstract void onComplete();

    @Override
    protected void onEvent(Object inSender, Object[] inArgs) {
        handleComplete(inSender, inArgs);
    }

}
