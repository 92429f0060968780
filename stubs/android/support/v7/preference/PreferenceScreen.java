package android.support.v7.preference;

/**
 * Stand-in for the support library's PreferenceScreen, over the framework
 * {@link android.preference.PreferenceScreen}.
 */
public final class PreferenceScreen extends Preference {

    PreferenceScreen(android.preference.Preference preference) {
        super(preference);
    }

    public Preference findPreference(CharSequence key) {
        return wrap(((android.preference.PreferenceScreen) preference).findPreference(key));
    }

    /** Called on the screen being replaced: a framework screen needs nothing then. */
    public void onDetached() {
    }
}
