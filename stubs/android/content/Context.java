/*
 * Compile-only stand-in for Android's android.content.Context: the type of Main.getAndroidContext(), which the
 * Android-only image download path passes on. On a JVM there is no context (Main returns null).
 */
package android.content;

public abstract class Context {
}
