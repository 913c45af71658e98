/*
 * Static helpers for runtime permissions. checkPermission answers whether one permission is
 * granted now, and requestPermissions asks for several at once, with the answer arriving later in
 * the activity's result callback.
 */
package com.dalvolix.statusuploader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The requestCode comes back unchanged with the grant results.
     */
    public static void requestPermissions(Activity context, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(context, permissions, requestCode);
    }
}
