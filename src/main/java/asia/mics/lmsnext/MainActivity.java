package asia.mics.lmsnext;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {
    // The app's own bundled pages; these are never PIN-locked.
    private static final String LOCAL = "https://localhost/";

    private long pausedAt = 0; // when we went to background, 0 = not away (lock)
    private static final long LOCK_AFTER_MS = 30_000; // away this long, the next wake asks for the PIN
    /**
     * inboxTick is posted on the main looper, and each tick hands the real check to this single
     * worker thread, so checks run one at a time and in order.
     */
    private final Handler inboxTimer = new Handler(Looper.getMainLooper());
    private final ExecutorService inboxRun = Executors.newSingleThreadExecutor();
    static final long INBOX_EVERY_MS = 30_000; // inbox poll interval
    /**
     * InboxTick posts itself again every 30 s. onPause removes it and onResume restarts it.
     */
    private final Runnable inboxTick = new InboxTick(this);

    /**
     * These static accessors let InboxTick reach the private executor and timer.
     */
    public static ExecutorService inboxRunOf(MainActivity activity) {
        return activity.inboxRun;
    }

    public static Handler inboxTimerOf(MainActivity activity) {
        return activity.inboxTimer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Store the device id before the bridge starts.
        keepDeviceId();
        // App plugins are registered before super.onCreate so the bridge loads them.
        registerPlugin(LxOpenPlugin.class);
        registerPlugin(LxPermsPlugin.class);
        super.onCreate(savedInstanceState);
        // Block screenshots and screen recording.
        getWindow().setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // These steps run after super.onCreate because they need the bridge's WebView. Each one
        // returns without effect when getBridge() or the WebView is null.
        noDarkRepaint();
        nativeBridge();
        pairLink(getIntent()); // a cold start can carry the link too, not only onNewIntent
        LxInbox.channel(this);
        LxInboxWorker.schedule(this);
    }

    // Derives "and-<android_id>" and stores it as device_id, only if none is stored yet.
    private void keepDeviceId() {
        try {
            String ssaid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Only 8 to 32 hex digits are accepted. For example, A1B2C3D4E5F60718 becomes
            // and-a1b2c3d4e5f60718, while a null value or any other format leaves storage
            // untouched.
            if (ssaid == null || !ssaid.matches("[0-9a-fA-F]{8,32}")) return;
            String id = "and-" + ssaid.toLowerCase();
            SharedPreferences cap = getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String cur = cap.getString("device_id", null);
            // An existing non-empty device_id is never overwritten, so the stored id stays fixed
            // even if ANDROID_ID later changes. commit, unlike apply, blocks until the value is
            // written.
            if (cur == null || cur.isEmpty()) {
                // written synchronously
                cap.edit().putString("device_id", id).commit();
            }
        } catch (Exception e) {}
    }

    /**
     * Exceptions are swallowed, so a failure here leaves the page running without the LxNative
     * interface or the download listener.
     */
    private void nativeBridge() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            // the native side gets the WebView's own user agent.
            LxNative nat = new LxNative(this, wv.getSettings().getUserAgentString());
            wv.addJavascriptInterface(nat, "LxNative");
            // downloads from allowed URLs are saved natively.
            wv.setDownloadListener((url, ua, cd, mime, len) -> {
                // Downloads whose URL LxNative.firmUrl rejects are ignored: the listener neither
                // saves them nor passes them on.
                if (LxNative.firmUrl(url)) {
                    String name = LxNative.clean(URLUtil.guessFileName(url, cd, mime), "Document");
                    nat.save(url, name);
                }
            });
        } catch (Exception e) {}
    }

    // Keep Android's forced dark mode from repainting the WebView.
    private void noDarkRepaint() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 29) wv.setForceDarkAllowed(false);
            if (sdk >= 29 && sdk < 33) wv.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
        } catch (Exception e) {}
    }

    // lmsnext://pair?url=<https target> -> opens the local pairing page for that target.
    private void pairLink(Intent it) {
        try {
            android.net.Uri d = it == null ? null : it.getData();
            if (d == null || !"lmsnext".equals(d.getScheme()) || !"pair".equals(d.getHost())) return;
            String target = d.getQueryParameter("url");
            if (target == null || !LxNative.firmUrl(target)) return; // only trusted https targets survive
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            pausedAt = 0; // fresh just now: no PIN-lock on arrival
            // Uri.encode percent-encodes ':' and '/', so the whole target arrives as one pair=
            // value.
            wv.loadUrl("https://localhost/index.html?pair=" + android.net.Uri.encode(target));
            // getIntent() keeps returning the launching intent, for example after recreation.
            // Without clearing its data, the pairing page would load again.
            it.setData(null); // consume: never re-handle the same link.
        } catch (Exception e) {}
    }

    @Override
    public void onNewIntent(Intent intent) { // pair link arrives while app already up.
        super.onNewIntent(intent);
        pairLink(intent);
    }

    // true when the PWA has stored a PIN hash.
    private boolean pinSet() {
        SharedPreferences s = getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        String h = s.getString("pin_hash", null);
        return h != null && !h.isEmpty();
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop the inbox poll while in the background.
        inboxTimer.removeCallbacks(inboxTick);
        // persist cookies.
        try { CookieManager.getInstance().flush(); } catch (Exception e) {}
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so
        // screen-off time counts as time away.
        pausedAt = SystemClock.elapsedRealtime(); // record when we left; the return decides about the lock
    }

    @Override
    public void onResume() {
        super.onResume();
        // restart the inbox poll, first tick shortly after resuming.
        inboxTimer.removeCallbacks(inboxTick);
        inboxTimer.postDelayed(inboxTick, 3_000);
        if (pausedAt == 0) return; // fresh open (cold start): no PIN-lock
        long away = SystemClock.elapsedRealtime() - pausedAt;
        // Example: 45 000 ms away with a PIN stored leads to the lock. At 20 000 ms away, or with
        // no pin_hash, the method returns and pausedAt stays until the next onPause overwrites it.
        if (away < LOCK_AFTER_MS || !pinSet()) return;
        // pausedAt is cleared before loading, so a second onResume without a pause does not lock
        // again.
        pausedAt = 0;
        // back= so a right PIN returns to the page that was open.
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        String cur = wv.getUrl();
        // The lock is skipped for a null URL or a localhost page, even though pausedAt is already
        // cleared.
        if (cur != null && !cur.startsWith(LOCAL)) // the app's own local pages are not locked
            wv.loadUrl("https://localhost/index.html?lock=1&back=" + android.net.Uri.encode(cur));
    }
}
