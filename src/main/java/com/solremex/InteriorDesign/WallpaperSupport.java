package com.solremex.InteriorDesign;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;

/** How the wallpaper may be set on this device. */
public final class WallpaperSupport {
    private WallpaperSupport() {
    }

    /** True where the app may not set the wallpaper itself, so only the chooser can. */
    public static boolean requiresChooser() {
        // When this is true the app cannot set the wallpaper itself.
        return !WallpaperManager.getInstance(AndromoApplication.getInstance()).isSetWallpaperAllowed();
    }

    /** True where the platform has a wallpaper picker to fall back on. */
    public static boolean hasFallback() {
        AndromoApplication app = AndromoApplication.getInstance();
        // Null when no activity handles ACTION_SET_WALLPAPER.
        return fallbackIntent().resolveActivity(app.getPackageManager()) != null;
    }

    public static void openFallback(Activity activity) {
        // Check hasFallback first; starting an intent nothing resolves throws
        // ActivityNotFoundException.
        activity.startActivity(fallbackIntent());
    }

    private static Intent fallbackIntent() {
        return new Intent(Intent.ACTION_SET_WALLPAPER);
    }
}
