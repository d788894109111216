/*
 * Stand-in for the Capacitor splash screen plugin's splash holder. The real plugin keeps these
 * fields private and no public API reaches them; only the members TaskRunnable uses are here.
 */
package com.capacitorjs.plugins.splashscreen;

import android.view.View;
import android.view.WindowManager;

public class SplashScreen {
    /** The full-screen splash view. */
    public View splashImage;
    /** The optional spinner view shown over the splash. */
    public View spinnerBar;
    /** The window manager both views are added to. */
    public WindowManager windowManager;
    /** The splash settings. */
    public SplashScreenConfig config;
}
