/*
 * Stand-in for the Capacitor splash screen plugin's show options; only the member TaskRunnable
 * uses.
 */
package com.capacitorjs.plugins.splashscreen;

public class SplashScreenSettings {
    /** The fade-in duration in milliseconds. */
    public Integer fadeInDuration;
}
