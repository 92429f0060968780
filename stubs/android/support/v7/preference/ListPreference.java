package android.support.v7.preference;

/**
 * Stand-in for the support library's ListPreference, over the framework
 * {@link android.preference.ListPreference}.
 */
public class ListPreference extends Preference {

    ListPreference(android.preference.Preference preference) {
        super(preference);
    }

    /** getEntry: the label of the stored value, or null when it is not among the entry values. */
    public CharSequence f() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
