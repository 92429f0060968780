/*
 * Starts the app through Host as the launcher would, and checks that the home screen lists the ten
 * screen titles in the order of SCREENS. It also checks that tapping row i starts the activity
 * named by SCREENS[i]. The Services shadow in @Config is required because Host.start relies on it.
 */
package com.SoldeDex.andapps18;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Services.class)
public class HomeActivityTest {
    /**
     * SCREENS and TITLES run in parallel: index i holds both the class simple name under the
     * package and the title string expected on row i of the home list.
     */
    private static final String[] SCREENS = {"Podcast2123", "Podcast2124", "Podcast2125",
            "Podcast2126", "Podcast2127", "Podcast2128", "Podcast2129", "Podcast_1585200176_f42cb59d1a",
            "Podcast_1585200335_c5c849a701", "Podcast_1585200415_c60c27114d"};
    private static final int[] TITLES = {R.string.Podcast2123_activity_title,
            R.string.Podcast2124_activity_title, R.string.Podcast2125_activity_title,
            R.string.Podcast2126_activity_title, R.string.Podcast2127_activity_title,
            R.string.Podcast2128_activity_title, R.string.Podcast2129_activity_title,
            R.string.Podcast_1585200176_f42cb59d1a_activity_title,
            R.string.Podcast_1585200335_c5c849a701_activity_title,
            R.string.Podcast_1585200415_c60c27114d_activity_title};

    @Test
    public void listsTheTenScreensAndStartsTheOneTapped() {
        Activity home = Host.start();
        assertEquals(HomeActivity.class, home.getClass());
        // The list is taken as the first child of the content frame, so the home screen must put
        // its ListView there directly.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SCREENS.length, list.getCount());
        for (int i = 0; i < SCREENS.length; i++) {
            assertEquals(home.getString(TITLES[i]), list.getItemAtPosition(i));
            // getNextStartedActivity removes the intent it returns from Robolectric's queue, so
            // each pass of the loop sees only the start caused by its own click.
            list.performItemClick(null, i, i);
            assertEquals("com.SoldeDex.andapps18." + SCREENS[i],
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
