/*
 * Compile-only stand-in for Android's android.graphics.Bitmap: the members the Android-only image transcode path
 * reads. Never created on a JVM.
 */
package android.graphics;

public abstract class Bitmap {

    public abstract int getWidth();

    public abstract int getHeight();
}
