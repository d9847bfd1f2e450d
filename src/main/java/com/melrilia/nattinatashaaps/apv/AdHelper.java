/*
 * Empty static hooks that the screens call where an ad would load or resume; both return at once
 * and change no state.
 */
package com.melrilia.nattinatashaaps.apv;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have: it shows no ads and leaves the
 * ad layout empty.
 */
public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
