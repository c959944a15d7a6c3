package com.solremex.InteriorDesign;

import android.app.WallpaperManager;

public final class DeviceFeatures {
    private DeviceFeatures() {
    }

    /** True where the device has no wallpaper to set. */
    public static boolean isWallpaperUnsupported() {
        // Reads the Application instance, so AndromoApplication.onCreate must have run.
        return !WallpaperManager.getInstance(AndromoApplication.getInstance()).isWallpaperSupported();
    }
}
