/*
 * Stand-in for the Capacitor splash screen plugin's internal settings; only the members
 * TaskRunnable uses.
 */
package u1;

public class h_2 {
    /** Show the spinner view. */
    public boolean d;
    /** Hide the system bars immersively while the splash shows. */
    public boolean i;
    /** Hide the status bar while the splash shows. */
    public boolean j;
}
