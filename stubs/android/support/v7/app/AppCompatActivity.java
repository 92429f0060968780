package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity: only the members the app calls, each
 * handed to the framework {@link Activity} (its action bar, options menu and fragment manager).
 */
public class AppCompatActivity extends Activity {

    /** The framework action bar wrapped, or null when the activity has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** Makes the toolbar the action bar; the theme must have no window action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** The framework fragment manager (the stand-in's fragments are framework fragments). */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /** Called on a configuration change, as in the support library; the result is kept. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
