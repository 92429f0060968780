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
 * Stand-in for the support library's PreferenceFragmentCompat, with the fields the app uses. A
 * framework {@link Fragment} whose view is a ListView; the preferences are
 * framework ones, made by a framework {@link android.preference.PreferenceManager} and bound to
 * the list by {@link android.preference.PreferenceScreen#bind}.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference manager, made in onCreate. */
    protected PreferenceManager mPreferenceManager;
    /** A screen is set and waits to be bound. */
    protected boolean mHavePrefs;
    /** The view is made: a set screen is bound at once (through message 1). */
    protected boolean mInitDone;
    /** The context the preferences are made with. */
    protected Context mStyledContext;
    /** Binds the screen on message 1. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };
    private ListView list;

    /** Sets the preference screen; called from onCreate, with no root key. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager(new android.preference.PreferenceManager(getActivity(), 100));
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(mStyledContext);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    @Override
    public void onDestroyView() {
        mHandler.removeMessages(1);
        list = null;
        super.onDestroyView();
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.mPreferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = mPreferenceManager.mPreferenceScreen;
        return screen == null ? null : screen.findPreference(key);
    }

    private void bindPreferences() {
        if (list != null && mPreferenceManager.mPreferenceScreen != null) {
            ((android.preference.PreferenceScreen) mPreferenceManager.mPreferenceScreen.preference).bind(list);
        }
    }
}
