package android.support.v7.preference;

/**
 * Stand-in for the support library's Preference; it hands the work to the framework {@link android.preference.Preference} it wraps.
 */
public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /** The stand-in of the framework preference's kind, or null for null. */
    static Preference wrap(android.preference.Preference preference) {
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference(preference);
        }
        if (preference instanceof android.preference.PreferenceScreen) {
            return new PreferenceScreen(preference);
        }
        return preference == null ? null : new Preference(preference);
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
