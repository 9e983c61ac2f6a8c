/*
 * Banner calls do nothing; the short form passes CONTENT.
 */
package com.mivorio.dev455392.app973210;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner: no ad service is part of this build, so the banner
 * container stays empty and the screens run without ads.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadBannerAd(Activity activity, LinearLayout container) {
        loadBannerAd(activity, container, AdConfig.Placement.CONTENT);
    }

    public static void loadBannerAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
    }

    public static void refresh() {
    }
}
