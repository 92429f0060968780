package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Stand-in for the support library's PreferenceFragmentCompat, with the shrunk field and method
 * names the app uses. A framework {@link Fragment} whose view is a ListView; the preferences are
 * framework ones, made by a framework {@link android.preference.PreferenceManager} and bound to
 * the list by {@link android.preference.PreferenceScreen#bind}.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference manager, made in onCreate. */
    protected PreferenceManager a;
    /** A screen is set and waits to be bound. */
    protected boolean b;
    /** The view is made: a set screen is bound at once (through message 1). */
    protected boolean c;
    /** The context the preferences are made with. */
    protected Context d_3;
    /** Binds the screen on message 1. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };
    private ListView list;

    /** Sets the preference screen; called from onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a = new PreferenceManager(new android.preference.PreferenceManager(getActivity(), 100));
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(d_3);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        list = null;
        super.onDestroyView();
    }

    public PreferenceScreen getPreferenceScreen() {
        return a.c;
    }

    public Preference findPreference(CharSequence key) {
        return a.c == null ? null : a.c.findPreference(key);
    }

    private void bindPreferences() {
        if (list != null && a.c != null) {
            ((android.preference.PreferenceScreen) a.c.preference).bind(list);
        }
    }
}
