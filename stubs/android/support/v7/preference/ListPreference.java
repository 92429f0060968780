package android.support.v7.preference;

/**
 * Stand-in for the support library's ListPreference, over the framework
 * {@link android.preference.ListPreference}.
 */
public class ListPreference extends Preference {

    ListPreference(android.preference.Preference preference) {
        super(preference);
    }

    /** The label of the stored value, or null when it is not among the entry values. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
