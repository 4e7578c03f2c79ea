/*
 * Hands only the sender value to onValue and drops any extra event arguments.
 */
package com.evvera.castv2.utils;

public abstract class SingleCallback<T> extends BaseCallback<T> {
	@Override
	protected void onEvent(T inSender, Object... inArgs) {
		onValue(inSender);
	}

	protected abstract void onValue(T value);
}
