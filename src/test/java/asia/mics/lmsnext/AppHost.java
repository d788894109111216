package asia.mics.lmsnext;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Does the device's part (the WebView package, the startup provider), then starts the app. */
final class AppHost {
    private AppHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Android's process start: the installed WebView and the manifest's startup provider. */
    static void device() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    /** Starts MainActivity with the given intent, as Android does: created, started, resumed. */
    static ActivityController<MainActivity> start(Intent intent) {
        device();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts MainActivity as the launcher does. */
    static ActivityController<MainActivity> launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }
}
