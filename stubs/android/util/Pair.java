/*
 * Compile-only stand-in for Android's android.util.Pair: the two public fields and the constructor the program's
 * Android-only code uses.
 */
package android.util;

/**
 * Unlike Android's Pair, there is no equals or hashCode, so pairs compare by identity.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
