/*
 * Stand-in for the Capacitor splash screen plugin's internal system bar step. On API 30 and later
 * it does what TaskRunnable's branches below 30 do with setSystemUiVisibility: mode 0 hides the
 * system bars immersively (5894), mode 1 hides the status bar (4).
 */
package u1;

import android.app.Activity;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class a_2 implements Runnable {
    private final g_2 splash;
    private final Activity activity;
    private final int mode;

    public a_2(g_2 splash, Activity activity, int mode) {
        this.splash = splash;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        WindowInsetsController c = splash.b.getWindowInsetsController();
        if (c == null) c = activity.getWindow().getInsetsController();
        if (mode == 0) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            c.hide(WindowInsets.Type.statusBars());
        }
    }
}
