/*
 * Turns an activity's window into an image file. capture renders the decor view at its current
 * size into a bitmap, and writePng saves that bitmap as PNG, so the activity must be laid out
 * before capture is called.
 */
package com.calvara.bassbooster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Draws an activity's decor view into a PNG (needs @GraphicsMode(NATIVE) for real pixels). */
final class Screenshots {
    private Screenshots() {}

    static Bitmap capture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A decor view that is not yet laid out has zero width or height, which
        // Bitmap.createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    static File writePng(Bitmap bitmap, File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // compress signals failure by returning false instead of throwing, so the failure is
            // raised here as an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Bitmap.compress returned false");
            }
        }
        return file;
    }
}
