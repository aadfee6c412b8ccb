/*
 * Shows a long Snackbar on the activity's content view; the message is given as text, or as a
 * string resource that is resolved first.
 */
package com.bratatix.editprint.scalelabel.mylabel.Utils;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

public class SnackBarUtils {
    public static void showMessage(Activity activity, String message) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public static void showMessage(Activity activity, int stringResId) {
        showMessage(activity, activity.getString(stringResId));
    }
}
