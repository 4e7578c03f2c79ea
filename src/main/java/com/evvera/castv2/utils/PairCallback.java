/*
 * Passes on the sender and the first extra argument, typed. Further arguments are ignored, and an
 * empty argument list throws.
 */
package com.evvera.castv2.utils;

public abstract class PairCallback<T0, T1> extends BaseCallback<T0> {

	@SuppressWarnings("unchecked")
	@Override
	protected void onEvent(T0 inSender, Object... inArgs) {
		onValues(inSender, (T1) inArgs[0]);
	}

	protected abstract void onValues(T0 value0, T1 value1);
}
