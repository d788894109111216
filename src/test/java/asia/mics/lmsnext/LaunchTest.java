/*
 * Launches MainActivity once, the way the launcher does, and checks what its start sets up. That
 * covers the LxNative interface and download listener on the Capacitor WebView, force dark turned
 * off, FLAG_SECURE on the window, and the lx_alerts channel. It also covers exactly one enqueued
 * unique lx_inbox work, both plugins registered with the bridge, and the device id written to
 * CapacitorStorage.
 */
package asia.mics.lmsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity launched as the launcher does. README's start command. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchWiresTheBridgeTheInboxAndThePlugins() throws Exception {
        // A hex ANDROID_ID is set before launch because the device id is taken at start.
        Settings.Secure.putString(AppHost.app().getContentResolver(),
            Settings.Secure.ANDROID_ID, "A1B2C3D4E5F60718");
        MainActivity activity = AppHost.launch().get();

        WebView wv = activity.getBridge().getWebView();
        assertNotNull(shadowOf(wv).getJavascriptInterface("LxNative"));
        assertNotNull(shadowOf(wv).getDownloadListener());
        assertFalse(wv.isForceDarkAllowed());
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("lx_alerts"));
        List<WorkInfo> work = WorkManager.getInstance(activity)
            .getWorkInfosForUniqueWork("lx_inbox").get();
        // Exactly one entry, so the unique work name is not enqueued twice.
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertNotNull(activity.getBridge().getPlugin("LxOpen"));
        assertNotNull(activity.getBridge().getPlugin("LxPerms"));
        // The stored id is "and-" followed by the ANDROID_ID in lower case: A1B2C3D4E5F60718
        // becomes and-a1b2c3d4e5f60718.
        assertEquals("and-a1b2c3d4e5f60718", activity.getSharedPreferences("CapacitorStorage",
            Context.MODE_PRIVATE).getString("device_id", null));
    }
}
