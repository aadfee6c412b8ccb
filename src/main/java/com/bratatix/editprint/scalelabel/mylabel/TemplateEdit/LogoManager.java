/*
 * Loads a logo picture from the app's assets by its path, such as Logos/ followed by a listed
 * name. The stream is closed after decoding, and a failed open returns null.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The logos shipped in the app's assets, under Logos/.
 */
public class LogoManager {
    public static final String LOGO_FOLDER = "Logos";

    public static Bitmap getImageFromAssetsFile(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
