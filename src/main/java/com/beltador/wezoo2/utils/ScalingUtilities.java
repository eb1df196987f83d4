/*
 * Makes a downsized JPEG copy of a local picture in the cache directory in two stages. A
 * power-of-two subsample is applied while decoding, then an exact scale brings the picture to the
 * limit.
 */
package com.beltador.wezoo2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Prepares pictures for upload.
 */
public class ScalingUtilities {
    private static final String TAG = "ScalingUtilities";

    /**
     * Writes a JPEG copy of the picture whose longest side is at most maxSize and returns its
     * path; null when the picture cannot be read.
     */
    public static String scaleImageForUpload(Context context, String sourcePath, int maxSize) {
        if (sourcePath == null) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reads only the picture's size; no pixels are decoded.
            BitmapFactory.decodeFile(sourcePath, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample while the halved longest side still reaches maxSize, so a larger
            // source decodes no smaller than the limit. Example: 4000×3000 with maxSize 1024 stops
            // at 2, decoding about 2000×1500.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
            if (bitmap == null) return null;
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest > maxSize) {
                // Continuing the example: 1024/2000 = 0.512 gives 1024×768.
                float scale = maxSize / (float) longest;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            // The nanoTime suffix gives each call its own file.
            File out = new File(context.getCacheDir(), "upload_" + maxSize + "_" + System.nanoTime() + ".jpg");
            try (OutputStream stream = new FileOutputStream(out)) {
                // Quality 85; the try block closes the stream even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "Cannot scale " + sourcePath, e);
            return null;
        }
    }
}
