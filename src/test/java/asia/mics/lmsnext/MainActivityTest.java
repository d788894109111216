/*
 * Tests three behaviours of MainActivity by driving its lifecycle through an ActivityController.
 * The first is pairing links rewritten into the local pairing page. The second is the lock page
 * shown after at least 30 seconds away while a PIN hash is stored. The third is the device id kept
 * in CapacitorStorage. Results are read from the WebView's last loaded URL or from storage, which
 * is what the page itself would see.
 */
package asia.mics.lmsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** MainActivity's own jobs: the pairing link, the PIN lock on return, the device id. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The space in the code must survive encoding. The expected local URL encodes the target the
     * same way.
     */
    private static final String TARGET = "https://acme.firm-portal.example/pair?code=A1 B2";

    /** A link as the system delivers it: resolved through the manifest's intent filters. */
    private static Intent link(String uri) {
        // The component is resolved through the manifest's intent filters. If a link has no
        // matching filter, resolveActivity yields null and link() fails here instead of reaching
        // the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        return intent.setComponent(AppHost.app().getPackageManager().resolveActivity(intent, 0)
            .getComponentInfo().getComponentName());
    }

    private static String loaded(ActivityController<MainActivity> c) {
        return shadowOf(c.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void pairingLinksOpenThePairingPageForTrustedTargetsOnly() throws Exception {
        // The local page takes the whole target URL, encoded once, as its pair parameter.
        String pair = "https://localhost/index.html?pair=" + Uri.encode(TARGET);
        Intent cold = link("lmsnext://pair?url=" + Uri.encode(TARGET));
        ActivityController<MainActivity> c = AppHost.start(cold);
        assertEquals(pair, loaded(c));
        assertNull(c.get().getIntent().getData()); // consumed

        // A firm page is loaded first, so any link accepted by mistake would show as a changed
        // URL.
        c.get().getBridge().getWebView().loadUrl("https://acme.firm-portal.example/home");
        // These are rejected in turn: an http target, the wrong path, and a link with no url
        // parameter. After each one, the firm page stays loaded.
        for (String bad : new String[] { "lmsnext://pair?url=" + Uri.encode("http://acme.firm-portal.example/"),
                "lmsnext://join?url=" + Uri.encode(TARGET), "lmsnext://pair" }) {
            c.newIntent(link(bad));
            assertEquals(bad, "https://acme.firm-portal.example/home", loaded(c));
        }
        // This intent carries no component and goes straight to onNewIntent. The activity must
        // ignore the unknown scheme.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://pair?url=" + Uri.encode(TARGET))));
        assertEquals("https://acme.firm-portal.example/home", loaded(c));
        Intent warm = link("lmsnext://pair?url=" + Uri.encode(TARGET));
        c.newIntent(warm);
        assertEquals(pair, loaded(c));
        // As on the cold start, the handled link's data is cleared from the intent.
        assertNull(warm.getData());
    }

    @Test
    public void theLockPageAsksForThePinAfterThirtySecondsAway() throws Exception {
        String page = "https://acme.firm-portal.example/app/leave?id=4";
        // The test only sets pin_hash here and removes it later.
        AppHost.storage().edit().putString("pin_hash", "5e88489").commit();
        ActivityController<MainActivity> c = AppHost.launch();
        String start = loaded(c);
        assertFalse(start.contains("lock=1")); // a cold start is not locked
        WebView wv = c.get().getBridge().getWebView();
        wv.loadUrl(page);

        c.pause();
        // 29 s is one second short of the limit, so the page stays as it was.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        c.resume();
        assertEquals(page, loaded(c));

        c.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        c.resume();
        // At exactly 30 s the lock applies. The lock page carries the page that was showing as its
        // encoded back parameter.
        assertEquals("https://localhost/index.html?lock=1&back=" + Uri.encode(page), loaded(c));
        wv.loadUrl(page);
        c.resume(); // no pause between: no second lock
        assertEquals(page, loaded(c));

        wv.loadUrl("https://localhost/settings");
        c.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        c.resume();
        // A page on the local origin stays loaded even after five minutes away.
        assertEquals("https://localhost/settings", loaded(c));

        AppHost.storage().edit().remove("pin_hash").commit();
        wv.loadUrl(page);
        c.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        c.resume();
        // With pin_hash removed, five minutes away no longer locks.
        assertEquals(page, loaded(c));
    }

    @Test
    public void theDeviceIdIsKeptOnceAndOnlyFromAHexAndroidId() throws Exception {
        // An id with dashes is not plain hex, so nothing is stored.
        Settings.Secure.putString(AppHost.app().getContentResolver(),
            Settings.Secure.ANDROID_ID, "a1b2-c3d4-e5f6");
        AppHost.launch();
        assertNull(AppHost.storage().getString("device_id", null));

        Settings.Secure.putString(AppHost.app().getContentResolver(),
            Settings.Secure.ANDROID_ID, "A1B2C3D4E5F60718");
        // A device_id already stored is kept, even though a valid hex ANDROID_ID is now available.
        AppHost.storage().edit().putString("device_id", "and-0123456789abcdef").commit();
        AppHost.launch();
        assertEquals("and-0123456789abcdef", AppHost.storage().getString("device_id", null));
    }
}
