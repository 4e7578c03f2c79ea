/*
 * Passes on the sender and the first three extra arguments, typed. Fewer than three throws
 * ArrayIndexOutOfBoundsException, and any more are ignored.
 */
package com.evvera.castv2.utils;

public abstract class QuadCallback<T0, T1, T2, T3> extends BaseCallback<T0> {

	@SuppressWarnings("unchecked")
	@Override
	protected void onEvent(T0 inSender, Object... inArgs) {
		onValues(inSender, (T1) inArgs[0], (T2) inArgs[1], (T3) inArgs[2]);
	}

	protected abstract void onValues(T0 value0, T1 value1, T2 value2, T3 value3);
}
