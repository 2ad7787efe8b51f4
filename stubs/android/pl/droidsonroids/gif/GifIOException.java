/*
 * Stand-in for android-gif-drawable's GifIOException: the served AAR's native library is built for
 * Android and cannot load on a JVM. Thrown by the GifDrawable stand-in for a file that is no GIF.
 */
package pl.droidsonroids.gif;

import java.io.IOException;

public class GifIOException extends IOException {
    public GifIOException(String message) {
        super(message);
    }
}
