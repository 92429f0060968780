/*
 * Preference fragment that inflates R.xml.podcast_preferences and installs the result as the
 * preference manager's root screen by setting the manager's and fragment's fields directly. While
 * resumed it listens to the default shared preferences and keeps each changed ListPreference's
 * summary equal to its selected entry; onResume first refreshes the play-mode summary itself,
 * since no changes are reported while paused.
 */
package com.SoldeDex.andapps18;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Thrown when the fragment's preference manager does not exist yet, since inflation needs
        // it.
        if (this.mPreferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.mPreferenceManager.inflateFromResource(mStyledContext,
                R.xml.podcast_preferences, getPreferenceScreen());

        PreferenceManager manager = this.mPreferenceManager;
        boolean changed;
        // Replace the root PreferenceScreen if it has changed.
        if (screen != manager.mPreferenceScreen) {
            if (manager.mPreferenceScreen != null) {
                manager.mPreferenceScreen.onDetached();
            }
            // The old root is detached before the new one takes its place.
            manager.mPreferenceScreen = screen;
            changed = true;
        } else {
            changed = false;
        }
        // Only a newly installed, non-null screen sets mHavePrefs, and message 1 goes to mHandler
        // only once init is done and none is already queued.
        if (changed && screen != null) {
            mHavePrefs = true;
            if (mInitDone && !mHandler.hasMessages(1)) {
                mHandler.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up after the root is installed; the cast needs the DEFAULT_PLAY_MODE entry in the
        // XML to be a ListPreference.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with the registration in onResume, so no change callbacks reach the fragment
            // while it is paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key not on this screen gives null, which fails instanceof, so changes to other
        // preferences leave every summary alone.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }
}
