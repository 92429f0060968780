package com.SoldeDex.andapps18;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run; handed to AdLoader to open a screen after an interstitial. */
public final class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
