/*
 * Settings activity that places a PodcastPreferencesFragment in its content area and sets up the
 * toolbar as an action bar whose up arrow finishes the activity. getDefaultPlayMode reads the
 * DEFAULT_PLAY_MODE key from the default shared preferences, the key whose list preference the
 * fragment edits, and onStop hands the activity to AdLoader.
 */
package com.SoldeDex.andapps18;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored. The stored string must be a PlayerType constant name
     * or valueOf throws, so the list's entry values must use those names.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String mode = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            result = PlayerType.valueOf(mode);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.podcast_preferences_layout);
        // Runs on every onCreate, including recreation, so any fragment restored into the
        // container is swapped for a new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, getSupportActionBar may return null, which the check
        // below handles.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home; after finish() the
            // item still goes on to super.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        AdLoader.onStop(this);
    }

}
