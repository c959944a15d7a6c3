/*
 * Stand-in for the host: Robolectric 4.18.1's WallpaperManager shadow names this class, which
 * Android SDK 35 lacks; this empty class lets WallpaperManager load there. Not part of the app.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
