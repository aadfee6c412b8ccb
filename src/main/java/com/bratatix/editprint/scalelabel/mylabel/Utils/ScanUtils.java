/*
 * Checks and requests the camera permission, and scans through an external barcode scanner app.
 * startScan sends the SCAN intent action with a request code, and the caller's onActivityResult
 * passes its result code and Intent to getScanResult to get the scanned text.
 */
package com.bratatix.editprint.scalelabel.mylabel.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Scanning through the device's barcode scanner app.
 */
public class ScanUtils {
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static void startScan(Activity activity, int requestCode) {
        try {
            // If no installed app handles the action, startActivityForResult throws
            // ActivityNotFoundException; a toast is shown instead and no result comes back.
            activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No barcode scanner app is installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static String getScanResult(int resultCode, Intent data) {
        // Null when the scan was cancelled or came back without an Intent.
        return resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null;
    }
}
