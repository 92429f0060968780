/*
 * Checks that the preferences screen shows the stored default play mode as its summary. Choosing
 * another mode through the list row and then its dialog must store that mode under
 * DEFAULT_PLAY_MODE and be what PodcastPreferences.getDefaultPlayMode returns.
 */
package com.SoldeDex.andapps18;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Services.class)
public class PodcastPreferencesTest {

    @Test
    public void showsTheStoredModeAndStoresTheChosenOne() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The value is written before the screen opens, so the summary must come from storage;
        // commit writes synchronously.
        prefs.edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        // Home is opened first so that the preferences screen is pushed on top of it in Host's
        // activity stack, as in the app.
        Host.start();
        Activity screen = Host.open(new Intent(app, PodcastPreferences.class));
        assertEquals("Stream", ((TextView) screen.findViewById(android.R.id.summary)).getText().toString());

        Host.tap(0); // the play mode: its dialog lists the modes
        Host.tap(1); // "Download and play"
        // The stored value is the mode's constant name, while the summary shows its display label.
        assertEquals("DOWNLOAD_AND_PLAY", prefs.getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download and play", ((TextView) screen.findViewById(android.R.id.summary)).getText().toString());
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(app));
    }
}
