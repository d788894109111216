package asia.mics.lmsnext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Does the device's part (the WebView package, the startup provider), then starts the app. */
final class AppHost {
    private AppHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Android's process start: the installed WebView and the manifest's startup provider. A new
     * process has no WorkManager, startup state or FileProvider paths yet; Robolectric keeps the
     * statics of the test before.
     */
    static void device() throws Exception {
        field(WorkManagerImpl.class, "sDelegatedInstance").set(null, null);
        field(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        field(AppInitializer.class, "sInstance").set(null, null);
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    /** Starts MainActivity with the given intent, as Android does: created, started, resumed. */
    static ActivityController<MainActivity> start(Intent intent) throws Exception {
        device();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts MainActivity as the launcher does. */
    static ActivityController<MainActivity> launch() throws Exception {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The page's storage (Capacitor Preferences). */
    static SharedPreferences storage() {
        return app().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    /** What the page stores for its firms: firm_list and firm_names, as JSON. */
    static void firms(String list, String names) {
        storage().edit().putString("firm_list", list).putString("firm_names", names).commit();
    }

    /**
     * The page signing in: the portal's app session cookies in the WebView cookie jar, persistent
     * (Capacitor drops session-only cookies when it starts).
     */
    static void signIn(String firm, String[] session) {
        String keep = "; Expires=Fri, 01 Jan 2100 00:00:00 GMT";
        CookieManager.getInstance().setCookie(firm, "lx_app_dev=" + session[0] + keep);
        CookieManager.getInstance().setCookie(firm, "lx_app_tok=" + session[1] + keep);
    }

    /** The inbox cursor stored for a firm, -1 when none. */
    static long cursor(String firm) {
        return app().getSharedPreferences("lx_inbox", Context.MODE_PRIVATE).getLong(firm, -1);
    }

    /** Lets the main looper run for the given time, then waits for the inbox checks it queued. */
    static void tick(MainActivity activity, long seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        MainActivity.inboxRunOf(activity).submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    interface Check {
        boolean done() throws Exception;
    }

    /** Runs the main looper's due tasks while other threads work, until done (20 s at most). */
    static void until(Check check) throws Exception {
        for (int i = 0; i < 400 && !check.done(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
