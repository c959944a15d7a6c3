package com.solremex.InteriorDesign;

import android.content.Context;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The theme the manifest gives the app. */
    public static int getThemeId(Context context) {
        // The application-level theme, not that of any one activity.
        return context.getApplicationInfo().theme;
    }
}
