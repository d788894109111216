/*
 * A Runnable that packs up to four untyped arguments and a mode, and on run casts them to whatever
 * the chosen branch expects. Modes 0 and 1 are LxNative share calls, 2 is a plugin method call, 3
 * goes to SystemBars.e, 4 is a list and database step, and any other mode adds and fades in splash
 * views. Types are not checked at construction, so a wrong slot type only shows up as a
 * ClassCastException when run.
 */
package asia.mics.lmsnext;

import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import androidx.work.impl.WorkDatabase;

import com.getcapacitor.PluginCall;
import com.getcapacitor.f_2;
import com.getcapacitor.g0_2;
import com.getcapacitor.h0_2;
import com.getcapacitor.plugin.SystemBars;
import com.getcapacitor.v_2;

import f1.g_2;
import f1.i;

import h.l_2;

import java.io.File;
import java.util.List;

import n1.j_2;

import u1.h_2;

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
                f_2 owner = (f_2) this.first;
                g0_2 handler = (g0_2) this.second;
                String methodName = (String) this.third;
                PluginCall call = (PluginCall) this.fourth;

                try {
                    // handler.a receives the call and the method name. Afterwards, when call.f is
                    // set, the call is kept in owner.w under the key call.c.
                    handler.a(call, methodName);
                    if (call.f) owner.w.put(call.c, call);
                } catch (v_2 e) {
                    androidx.emoji2.text.d_2.f("Unable to execute plugin method", e);
                } catch (h0_2 e) {
                    androidx.emoji2.text.d_2.f("Unable to execute plugin method", e);
                } catch (Exception e) {
                    androidx.emoji2.text.d_2.f("Serious error executing plugin", e);
                    throw new RuntimeException(e);
                }
                return;
            }
            case 3:
                // The argument order differs from the slot order: third, fourth, then the
                // PluginCall held in second.
                SystemBars.e((SystemBars) this.first, (String) this.third, (String) this.fourth, (PluginCall) this.second);
                return;
            case 4: {
                List list = (List) this.first;
                j_2 id = (j_2) this.second;
                e1.a_2 config = (e1.a_2) this.third;
                WorkDatabase database = (WorkDatabase) this.fourth;

                // Every element receives id.a through a, and only then do config, database and the
                // whole list go to i.b.
                for (g_2 item : (List<g_2>) list) {
                    item.a(id.a);
                }

                i.b(config, database, list);
                return;
            }
            default: {
                u1.g_2 splash = (u1.g_2) this.first;
                l_2 activity = (l_2) this.second;
                u1.i config = (u1.i) this.third;
                u1.e_2 listener = (u1.e_2) this.fourth;
                h_2 settings = splash.i;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.gravity = 17;
                // The new params copy the activity window's flags.
                params.flags   = activity.getWindow().getAttributes().flags;
                params.format  = -3;

                try {
                    // If addView throws either exception, the branch stops after d_2.c, before any
                    // animation and before the second view is added.
                    splash.d.addView(splash.b, params);
                } catch (IllegalStateException e) {
                    androidx.emoji2.text.d_2.c("Could not add splash view");
                    return;
                } catch (IllegalArgumentException e) {
                    androidx.emoji2.text.d_2.c("Could not add splash view");
                    return;
                }

                // settings.i is checked before settings.j, so only one of them applies. On API 30
                // and above the work is posted through runOnUiThread as u1.a_2 with mode 0 or 1;
                // below 30 a setSystemUiVisibility value is set directly.
                if (settings.i) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        activity.runOnUiThread(new u1.a_2(splash, activity, 0));
                    } else {
                        splash.b.setSystemUiVisibility(5894);
                    }
                } else if (settings.j) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        activity.runOnUiThread(new u1.a_2(splash, activity, 1));
                    } else {
                        splash.b.setSystemUiVisibility(4);
                    }
                }

                splash.b.setAlpha(0.0F);
                // splash.b starts fully transparent and fades to opaque over config.b
                // milliseconds, and listener receives the animation's callbacks.
                splash.b.animate().alpha(1.0F).setInterpolator(new LinearInterpolator()).setDuration(config.b.intValue()).setListener(listener).start();
                splash.b.setVisibility(0);
                View view = splash.c;
                if (view != null) {
                    view.setVisibility(4);
                    // splash.c is detached from splash.d first, because a view that still has a
                    // parent cannot be added again.
                    if (splash.c.getParent() != null)
                        splash.d.removeView(splash.c);

                    // The view is re-added with the same params but width and height of -2,
                    // WRAP_CONTENT, so it takes its own size instead of the default MATCH_PARENT
                    // that splash.b got.
                    params.height = -2;
                    params.width  = -2;
                    splash.d.addView(splash.c, params);
                    // Without settings.d the view stays INVISIBLE, as set by setVisibility(4)
                    // above. With settings.d it fades in like splash.b and becomes visible.
                    if (settings.d) {
                        splash.c.setAlpha(0.0F);
                        splash.c.animate().alpha(1.0F).setInterpolator(new LinearInterpolator()).setDuration(config.b.intValue()).start();
                        splash.c.setVisibility(0);
                    }
                }
                return;
            }
        }
    }
}
