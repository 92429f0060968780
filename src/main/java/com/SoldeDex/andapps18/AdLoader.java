package com.SoldeDex.andapps18;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens front: it loads and shows nothing. An interstitial
 * that would come before an action is never shown, so the action runs at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load the content ad into the layout (null when the screen has none). */
    public static void load(Activity activity, LinearLayout layout) {
    }

    /** Would show an interstitial and run the action after it: runs the action at once. */
    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    /** Would reset the ad state when a screen comes back. */
    public static void reset() {
    }

    /** Would stop the activity's ads. */
    public static void onStop(Activity activity) {
    }
}
