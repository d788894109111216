/*
 * Stand-in for the Capacitor splash screen plugin's internal fade-in listener. TaskRunnable only
 * hands it to the animation.
 */
package u1;

import android.animation.AnimatorListenerAdapter;

public class e_2 extends AnimatorListenerAdapter {
}
