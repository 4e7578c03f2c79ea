package com.evvera.common.utils;

/**
 * A repeating task that polls a state and calls onChanged() each time poll() reports a change;
 * when not repeating it ends after the first change.
 */
public abstract class PollingTask extends RepeatingTask implements Cancellable {

    public PollingTask(String name) {
        super(name);
    }

    protected abstract boolean poll() throws Exception;

    protected abstract void onChanged();

    public boolean isRepeating() {
        return false;
    }

    @Override
    protected boolean doWork() throws Exception {
        // running is checked after poll, so a stop() during a slow poll suppresses onChanged.
        if (!poll() || !running) {
            return false;
        }
        onChanged();
        // Returning true ends the RepeatingTask loop, so a non-repeating task stops after its
        // first change.
        return !isRepeating();
    }

    @Override
    public boolean isCancelled() {
        return !running;
    }
}
