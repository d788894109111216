/*
 * Stand-in for the Capacitor splash screen plugin's settings; only the members TaskRunnable uses.
 */
package com.capacitorjs.plugins.splashscreen;

public class SplashScreenConfig {
    /** Show the spinner view. */
    public boolean showSpinner;
    /** Hide the system bars immersively while the splash shows. */
    public boolean immersive;
    /** Hide the status bar while the splash shows. */
    public boolean fullScreen;
}
