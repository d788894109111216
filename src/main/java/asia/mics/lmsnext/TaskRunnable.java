/*
 * A Runnable that packs up to four untyped arguments and a mode, and on run casts them to whatever
 * the chosen branch expects. Modes 0 and 1 are LxNative share calls, 2 is a plugin method call, 3
 * goes to SystemBars.setStyle, 4 is a list and database step, and any other mode adds and fades in
 * splash views. Types are not checked at construction, so a wrong slot type only shows up as a
 * ClassCastException when run.
 */
package asia.mics.lmsnext;

import android.animation.Animator;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import com.getcapacitor.Bridge;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.plugin.SystemBars;

import java.io.File;
import java.util.List;

import com.capacitorjs.plugins.splashscreen.HideSystemBars;
import com.capacitorjs.plugins.splashscreen.SplashScreen;
import com.capacitorjs.plugins.splashscreen.SplashScreenConfig;
import com.capacitorjs.plugins.splashscreen.SplashScreenSettings;

public final class TaskRunnable implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public TaskRunnable(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first  = first;
        this.second = second;
        this.third  = third;
        this.fourth = fourth;
    }

    /**
     * This constructor takes third and fourth as its second and third arguments, and second as its
     * fourth. Each branch reads by field name, not by argument position.
     */
    public TaskRunnable(Object first, String third, String fourth, Object second, int mode) {
        this.mode = mode;
        this.first  = first;
        this.third  = third;
        this.fourth = fourth;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LxNative.runShareFile((LxNative) this.first, (File) this.second, (String) this.third, (String) this.fourth);
                return;
            case 1:
                // runShare gets third, fourth, then second, which differs from the order
                // runShareFile gets in mode 0.
                LxNative.runShare((LxNative) this.first, (String) this.third, (String) this.fourth, (String) this.second);
                return;
            case 2: {
                Bridge owner = (Bridge) this.first;
                PluginHandle handler = (PluginHandle) this.second;
                String methodName = (String) this.third;
                PluginCall call = (PluginCall) this.fourth;

                try {
                    // handler.invoke receives the method name and the call. Afterwards, when the
                    // call is kept alive, the bridge saves it under its callback id.
                    handler.invoke(methodName, call);
                    if (call.isKeptAlive()) owner.saveCall(call);
                } catch (PluginLoadException e) {
                    Logger.error("Unable to execute plugin method", e);
                } catch (Exception e) {
                    // InvalidPluginMethodException is package-private in Capacitor, so it is told
                    // apart by its name.
                    if ("InvalidPluginMethodException".equals(e.getClass().getSimpleName())) {
                        Logger.error("Unable to execute plugin method", e);
                        return;
                    }
                    Logger.error("Serious error executing plugin", e);
                    throw new RuntimeException(e);
                }
                return;
            }
            case 3:
                // setStyle reads the style and the bar from the PluginCall held in second.
                ((SystemBars) this.first).setStyle((PluginCall) this.second);
                return;
            case 4: {
                List list = (List) this.first;
                WorkGenerationalId id = (WorkGenerationalId) this.second;
                Configuration config = (Configuration) this.third;
                WorkDatabase database = (WorkDatabase) this.fourth;

                // Every scheduler cancels the work spec id, and only then do config, database and
                // the whole list go to Schedulers.schedule.
                for (Scheduler item : (List<Scheduler>) list) {
                    item.cancel(id.getWorkSpecId());
                }

                Schedulers.schedule(config, database, list);
                return;
            }
            default: {
                SplashScreen splash = (SplashScreen) this.first;
                AppCompatActivity activity = (AppCompatActivity) this.second;
                SplashScreenSettings settings = (SplashScreenSettings) this.third;
                Animator.AnimatorListener listener = (Animator.AnimatorListener) this.fourth;
                SplashScreenConfig config = splash.config;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.gravity = Gravity.CENTER;
                // The new params copy the activity window's flags.
                params.flags   = activity.getWindow().getAttributes().flags;
                params.format  = PixelFormat.TRANSLUCENT;

                try {
                    // If addView throws either exception, the branch stops after Logger.debug,
                    // before any animation and before the second view is added.
                    splash.windowManager.addView(splash.splashImage, params);
                } catch (IllegalStateException e) {
                    Logger.debug("Could not add splash view");
                    return;
                } catch (IllegalArgumentException e) {
                    Logger.debug("Could not add splash view");
                    return;
                }

                // config.immersive is checked before config.fullScreen; only one applies. On API 30
                // and above, runOnUiThread posts the work as HideSystemBars with mode 0 or 1;
                // below 30 a setSystemUiVisibility value is set directly.
                if (config.immersive) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        activity.runOnUiThread(new HideSystemBars(splash, activity, 0));
                    } else {
                        splash.splashImage.setSystemUiVisibility(5894);
                    }
                } else if (config.fullScreen) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        activity.runOnUiThread(new HideSystemBars(splash, activity, 1));
                    } else {
                        splash.splashImage.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }

                splash.splashImage.setAlpha(0.0F);
                // splashImage fades from fully transparent to opaque over settings.fadeInDuration
                // milliseconds, and listener receives the animation's callbacks.
                splash.splashImage.animate().alpha(1.0F).setInterpolator(new LinearInterpolator()).setDuration(settings.fadeInDuration.intValue()).setListener(listener).start();
                splash.splashImage.setVisibility(View.VISIBLE);
                View view = splash.spinnerBar;
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                    // spinnerBar leaves windowManager first, because a view that still has a
                    // parent cannot be added again.
                    if (splash.spinnerBar.getParent() != null)
                        splash.windowManager.removeView(splash.spinnerBar);

                    // The view is re-added with the same params but width and height of -2,
                    // WRAP_CONTENT, so it takes its own size instead of the default MATCH_PARENT
                    // that splashImage got.
                    params.height = -2;
                    params.width  = -2;
                    splash.windowManager.addView(splash.spinnerBar, params);
                    // Without config.showSpinner the view stays INVISIBLE, as set above. With
                    // config.showSpinner it fades in like splashImage and becomes visible.
                    if (config.showSpinner) {
                        splash.spinnerBar.setAlpha(0.0F);
                        splash.spinnerBar.animate().alpha(1.0F).setInterpolator(new LinearInterpolator()).setDuration(settings.fadeInDuration.intValue()).start();
                        splash.spinnerBar.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
        }
    }
}
