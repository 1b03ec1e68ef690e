package com.dalvotro.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static bitmap helpers. Base64, scale and size follow reporter.report.AbstractBitmap.
 */
public class BitmapUtils {

    public static Bitmap decodeBase64(String imageSrc) {
        byte[] data = Base64.decode(imageSrc, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Always JPEG at quality 100, like AbstractBitmap, so transparency is lost.
     */
    public static String encodeBase64(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The longer side becomes size and the aspect ratio is kept. Nothing here throws IOException;
     * it is declared because callers catch it.
     */
    public static Bitmap scale(Bitmap bmp, int size) throws IOException {
        return fit(bmp, size);
    }

    /**
     * Decodes the image at uri and scales it down so its longer side is size, but only when it is
     * larger than that. Returns null if the image cannot be read.
     */
    public static Bitmap scaleIfLarger(Context context, Uri uri, int size) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            int longer = Math.max(options.outWidth, options.outHeight);
            if (longer <= 0) {
                return null;
            }
            // Subsample by powers of two while the longer side stays at least size, so a large
            // photo is never decoded at full size; the exact scaling is done afterwards.
            int sample = 1;
            while (longer / (sample * 2) >= size) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bmp = decode(context, uri, options);
            if (bmp != null && Math.max(bmp.getWidth(), bmp.getHeight()) > size) {
                bmp = fit(bmp, size);
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int byteSizeOf(Bitmap bmp) {
        // getByteCount exists only from API 12 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bmp.getRowBytes() * bmp.getHeight();
        } else {
            return bmp.getByteCount();
        }
    }

    /**
     * The longer side becomes size, the aspect ratio is kept (800x600 at 128 gives 128x96).
     * Unlike AbstractBitmap.scale, filtering is always on, so downscaled images are smoothed.
     */
    static Bitmap fit(Bitmap bmp, int size) {
        int targetWidth = size;
        int targetHeight = size;
        float ratio = bmp.getHeight() / (float) bmp.getWidth();
        if (ratio <= 1.0f) {
            targetHeight = Math.max(1, Math.round(targetWidth * ratio));
        } else {
            targetWidth = Math.max(1, Math.round(targetHeight / ratio));
        }
        return Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true);
    }

    /**
     * Decodes a content or file URI with the given options and closes the stream.
     */
    static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }
}
