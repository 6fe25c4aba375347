/*
 * Answers whether the device reports any camera, asking the package manager for FEATURE_CAMERA
 * and, only if that is missing, for FEATURE_CAMERA_ANY.
 */
package com.elsalia.tpms.utility;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CameraChecker {
    /**
     * True when the device has a camera, facing either way.
     */
    public static boolean isCameraAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
