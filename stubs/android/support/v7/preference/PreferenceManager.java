package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the support library's PreferenceManager; it hands the work to the framework {@link android.preference.PreferenceManager}.
 */
public class PreferenceManager {
    /** The root screen that is shown. */
    public PreferenceScreen mPreferenceScreen;
    private final android.preference.PreferenceManager manager;

    PreferenceManager(android.preference.PreferenceManager manager) {
        this.manager = manager;
    }

    /** Inflates the preference XML resId into root, or into a new screen when root is null. */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        return (PreferenceScreen) Preference.wrap(manager.inflateFromResource(context, resId,
                root == null ? null : (android.preference.PreferenceScreen) root.preference));
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
