package com.bratatix.editprint.scalelabel.mylabel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Finding views and running the main looper in the tests.
 */
public class TestViews {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while the clock moves on by the given time in small steps, so that
     * frames and animations run through whether or not posting a frame moves the clock itself.
     */
    public static void idleFor(long millis) {
        for (long done = 0; done < millis; done += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    public static List<View> all(View root) {
        List<View> views = new ArrayList<View>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * The shown texts under the view, such as a Snackbar's message.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (View view : all(root)) {
            if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * Clicks a button of the latest dialog and runs what the click posted.
     */
    public static void clickDialogButton(int which) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Lays the view out at the given size, so that lists and recycler views bind their rows.
     */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
