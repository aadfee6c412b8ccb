package com.bratatix.editprint.scalelabel.mylabel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: opens MainActivity as a user does, shows each
 * of the four screens and writes a picture of each into target/screens/. Not part of the test
 * suite (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTour {
    @Test
    public void openEachScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File folder = new File("target/screens");
        folder.mkdirs();
        int[] buttons = {R.id.buttonNavLocalTemplates, R.id.buttonNavSharedTemplates, R.id.buttonNavCreateTemplate, R.id.buttonNavSettings};
        String[] names = {"local-templates", "shared-templates", "create-template", "settings"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            TestViews.idle();
            View root = activity.getWindow().getDecorView();
            TestViews.layout(root, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(folder, names[i] + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screens/" + names[i] + ".png");
        }
    }
}
