/*
 * Stand-in for the Capacitor splash screen plugin's internal splash holder. The real plugin keeps
 * these fields private and no public API reaches them; only the members TaskRunnable uses are here.
 */
package u1;

import android.view.View;
import android.view.WindowManager;

public class g_2 {
    /** The full-screen splash view. */
    public View b;
    /** The optional spinner view shown over the splash. */
    public View c;
    /** The window manager both views are added to. */
    public WindowManager d;
    /** The splash settings. */
    public h_2 i;
}
