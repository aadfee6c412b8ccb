/*
 * Picks, decodes and shrinks images. selectImage opens the picker, the caller's onActivityResult
 * passes the returned Intent to getResultImage for a Bitmap, and
 * scaleImageIfWidthOrHeightOutOfRange fits that Bitmap into a maximum box.
 */
package com.bratatix.editprint.scalelabel.mylabel.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class ImageUtils {
    /**
     * Opens the system image picker; the picked image comes back to onActivityResult.
     */
    public static void selectImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static Bitmap getResultImage(Context context, Intent data) {
        // A cancelled pick, or an Intent without a content Uri, gives null.
        if (data == null || data.getData() == null) return null;
        // Try-with-resources closes the stream; any failure to open or decode it is logged and
        // gives null.
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The image shrunk to fit maxWidth x maxHeight, keeping its aspect ratio.
     */
    public static Bitmap scaleImageIfWidthOrHeightOutOfRange(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) return bitmap;
        // The smaller ratio wins so that both sides fit: 400 x 100 into 200 x 200 gives min(0.5,
        // 2.0) = 0.5, so 200 x 50.
        double scale = Math.min((double) maxWidth / bitmap.getWidth(), (double) maxHeight / bitmap.getHeight());
        // Truncation can bring a thin side to 0, which createScaledBitmap rejects, so each side is
        // kept at 1 pixel or more.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }
}
