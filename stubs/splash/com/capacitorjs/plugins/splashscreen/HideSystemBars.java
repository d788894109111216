/*
 * Stand-in for the Capacitor splash screen plugin's internal system bar step. On API 30 and later
 * it does what TaskRunnable's branches below 30 do with setSystemUiVisibility: mode 0 hides the
 * system bars immersively (5894), mode 1 hides the status bar (4).
 */
package com.capacitorjs.plugins.splashscreen;

import android.app.Activity;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class HideSystemBars implements Runnable {
    private final SplashScreen splash;
    private final Activity activity;
    private final int mode;

    public HideSystemBars(SplashScreen splash, Activity activity, int mode) {
        this.splash = splash;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        WindowInsetsController c = splash.splashImage.getWindowInsetsController();
        if (c == null) c = activity.getWindow().getInsetsController();
        if (mode == 0) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            c.hide(WindowInsets.Type.statusBars());
        }
    }
}
