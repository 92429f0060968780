package com.SoldeDex.andapps18;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the podcast screens. It sets the screen's content view and toolbar, shows the Up
 * arrow when the screen has somewhere to go back to, and handles Up: a detail screen finishes
 * (the list that opened it is below it), a list screen returns to its parent activity, the first
 * class named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the activities Up may return to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called with the toolbar's background and text colours; -1 means no colour was found. There
     * is no toolbar image to take a palette from, so the screens get -1 for both.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once the screen is created; the screens load their content ad here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called at the end of the screens' onCreateOptionsMenu(Menu); show says whether the menu shows. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Intent intent = new Intent(this, findParentClass(this));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class in the activity's parent list that exists and is not the activity's own. */
    private static Class<?> findParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        for (String name : names) {
            try {
                Class<?> parent = Class.forName(name);
                if (parent != activity.getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not part of this app: try the next name
            }
        }
        return null;
    }

    /** Tells a screen whether it has a parent activity to show the Up arrow for. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** True when one of the activity's parent class names is an existing class other than its own. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParentClass(activity) != null;
        }
    }
}
