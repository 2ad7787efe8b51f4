/*
 * Stand-in for android-gif-drawable's GifDrawable: the served AAR's native library is built for
 * Android and cannot load on a JVM. Shows the GIF's first frame, decoded by BitmapFactory (no
 * animation); a file without a GIF87a/GIF89a header, or one that does not decode, throws
 * GifIOException.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(File file) throws IOException {
        super((Resources) null, firstFrame(file));
    }

    private static Bitmap firstFrame(File file) throws IOException {
        byte[] header = new byte[6];
        InputStream in = new FileInputStream(file);
        try {
            int n = Math.max(in.read(header), 0);
            String signature = new String(header, 0, n, "US-ASCII");
            if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
                throw new GifIOException("Not a GIF: " + file);
            }
        } finally {
            in.close();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new GifIOException("Cannot decode GIF: " + file);
        }
        return bitmap;
    }
}
