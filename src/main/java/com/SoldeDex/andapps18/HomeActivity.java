package com.SoldeDex.andapps18;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the podcast screens by their titles and starts the one tapped. Its class
 * name is the item of activity_000_classes, so Up from a list screen returns here.
 */
public class HomeActivity extends Activity implements AdapterView.OnItemClickListener {
    /** The list screens, by class name in the app's package, in the order of TITLES. */
    private static final String[] SCREENS = {
            "Podcast2123", "Podcast2124", "Podcast2125", "Podcast2126", "Podcast2127",
            "Podcast2128", "Podcast2129", "Podcast_1585200176_f42cb59d1a",
            "Podcast_1585200335_c5c849a701", "Podcast_1585200415_c60c27114d"
    };
    private static final int[] TITLES = {
            R.string.Podcast2123_activity_title, R.string.Podcast2124_activity_title,
            R.string.Podcast2125_activity_title, R.string.Podcast2126_activity_title,
            R.string.Podcast2127_activity_title, R.string.Podcast2128_activity_title,
            R.string.Podcast2129_activity_title,
            R.string.Podcast_1585200176_f42cb59d1a_activity_title,
            R.string.Podcast_1585200335_c5c849a701_activity_title,
            R.string.Podcast_1585200415_c60c27114d_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
