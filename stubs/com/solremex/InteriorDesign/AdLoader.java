/*
 * Stand-in for the ad service, which is not rebuilt here: there is no ad network on this host, so
 * load leaves the ad slot empty.
 */
package com.solremex.InteriorDesign;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        // No ad network: the slot stays empty.
    }
}
