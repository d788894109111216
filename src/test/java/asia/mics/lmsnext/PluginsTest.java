/*
 * Drives the LxOpen and LxPerms plugins through Capacitor's androidBridge interface, using JSON
 * messages shaped like the page's. Replies are read by watching the scripts Capacitor evaluates in
 * the WebView. call() posts a message under a new callback id. replies() runs the main looper one
 * task at a time and collects every window.Capacitor.fromNative payload, because the shadow keeps
 * only the last evaluated script. Shadow package manager changes (viewer apps, the app's own
 * package info, install permission) decide which branch each plugin method takes.
 */
package asia.mics.lmsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import firmportal.FirmPortal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** LxOpen and LxPerms, called as the page calls them: messages to Capacitor's androidBridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private FirmPortal portal;
    private MainActivity activity;
    private ShadowActivity screen;
    private ShadowPackageManager packages;
    private WebView webView;
    /**
     * Every payload seen so far across all calls, in arrival order. replies() filters it by
     * callback id.
     */
    private final List<JSONObject> fromNative = new ArrayList<>();
    /**
     * Compared by reference, so a task that evaluated nothing new is not parsed a second time.
     */
    private String lastScript;
    private int calls;

    @Before
    public void start() throws Exception {
        portal = new FirmPortal();
        activity = AppHost.launch().get();
        screen = shadowOf(activity);
        packages = shadowOf(activity.getPackageManager());
        webView = activity.getBridge().getWebView();
    }

    @After
    public void stop() throws Exception {
        portal.close();
    }

    /** Posts the page's message for a plugin call; returns its callback id. */
    private String call(String plugin, String method, JSONObject options) throws Exception {
        // Ids run cb1, cb2 and so on, so each call's replies can be told apart.
        String id = "cb" + (++calls);
        // Capacitor's message handler is the object registered as androidBridge.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).put("type", "message").toString());
        return id;
    }

    private String call(String plugin, String method, String url) throws Exception {
        return call(plugin, method, new JSONObject().put("url", url));
    }

    /**
     * What Capacitor has sent the page for a callback id, in order, waiting (20 s at most) for
     * the call's end when done. Runs the main looper a task at a time to see every script.
     */
    private List<JSONObject> replies(String id, boolean done) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 400; i++) {
            while (!main.isIdle()) {
                main.runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                if (js != lastScript && js.startsWith("window.Capacitor.fromNative(")) {
                    // "window.Capacitor.fromNative(" is 28 characters long, and the last character
                    // is the closing parenthesis, so what remains is the JSON payload.
                    fromNative.add(new JSONObject(js.substring(28, js.length() - 1)));
                }
                lastScript = js;
            }
            out.clear();
            for (JSONObject r : fromNative) if (r.getString("callbackId").equals(id)) out.add(r);
            // A reply with save true keeps its callback open, as listener events do. So when
            // waiting for the end, the loop stops only at a reply with save false.
            if (!done || (!out.isEmpty() && !out.get(out.size() - 1).getBoolean("save"))) break;
            Thread.sleep(50);
        }
        return out;
    }

    private JSONObject reply(String id) throws Exception {
        List<JSONObject> all = replies(id, true);
        // The last reply for a call is its final result.
        return all.get(all.size() - 1);
    }

    private static String rejected(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Installs an app whose activity handles ACTION_VIEW for the scheme. */
    private void installViewer(String pkg, String scheme) {
        // The filter matches ACTION_VIEW with the default category for the given scheme only, so
        // any URL with that scheme resolves to this app.
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void openViewsAllowedLinksOnly() throws Exception {
        // With activity checking on, a start with no matching app fails, which lets the "no app to
        // open it" branch run.
        shadowOf(activity.getApplication()).checkActivities(true);
        String guide = "https://www.lms-customer.example/guide";
        assertEquals("no app to open it", rejected(reply(call("LxOpen", "open", guide))));
        installViewer("com.example.browser", "https");
        assertTrue(reply(call("LxOpen", "open", guide)).getBoolean("success"));
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(guide), view.getData());
        // The view intent is started in a new task.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        for (String url : new String[] { "http://www.lms-customer.example/guide",
                "https://lms-customer.example.attacker.test/" }) {
            // An http link and a host that only starts with the allowed domain are both refused,
            // and nothing is started.
            assertEquals("not allowed", rejected(reply(call("LxOpen", "open", url))));
        }
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void playStoreOpensTheStoreAppElseTheWebListing() throws Exception {
        shadowOf(activity.getApplication()).checkActivities(true);
        installViewer("com.example.browser", "https");
        assertTrue(reply(call("LxOpen", "playStore", new JSONObject())).getBoolean("success"));
        // With only a browser installed, the web listing is opened.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=asia.mics.lmsnext"),
            screen.getNextStartedActivity().getData());
        installViewer("com.android.vending", "market");
        assertTrue(reply(call("LxOpen", "playStore", new JSONObject())).getBoolean("success"));
        Intent market = screen.getNextStartedActivity();
        // Once a package handles market links, the market URL is sent to that package explicitly.
        assertEquals(Uri.parse("market://details?id=asia.mics.lmsnext"), market.getData());
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void storeTellsTheSideloadBuildAndOnlyItInstalls() throws Exception {
        assertFalse(reply(call("LxOpen", "store", new JSONObject()))
            .getJSONObject("data").getBoolean("play"));
        PackageInfo store = activity.getPackageManager()
            .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        store.requestedPermissions = new String[] { Manifest.permission.INTERNET };
        packages.installPackage(store);
        // Reinstalling the app's own package with INTERNET as its only requested permission makes
        // store report play true, and from then on install is refused.
        assertTrue(reply(call("LxOpen", "store", new JSONObject()))
            .getJSONObject("data").getBoolean("play"));
        String apk = portal.url("updates.lms-vendor.example") + "/app/lms-next.apk";
        assertEquals("not allowed", rejected(reply(call("LxOpen", "install", apk))));
    }

    @Test
    public void installDownloadsWithProgressThenHandsTheApkToTheInstaller() throws Exception {
        // 200 000 bytes, enough for several progress events.
        byte[] apk = new byte[200_000];
        portal.put("/app/lms-next.apk", "application/vnd.android.package-archive", apk);
        String url = portal.url("updates.lms-vendor.example") + "/app/lms-next.apk";
        // The progress listener's callback stays open, so its events are collected under this id.
        String listener = call("LxOpen", "addListener", new JSONObject().put("eventName", "progress"));
        File dir = new File(activity.getCacheDir(), "update");

        // installs from this app are not allowed yet: the settings screen, and allow: true
        JSONObject first = reply(call("LxOpen", "install", url));
        // The reply carries allow true, and the settings screen opens for this app's own package.
        assertTrue(first.getJSONObject("data").getBoolean("allow"));
        Intent settings = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:asia.mics.lmsnext"), settings.getData());
        // The download finished before the install reply, so the events can be read without
        // waiting. They rise strictly and end at 100.
        List<JSONObject> progress = replies(listener, false);
        assertTrue(progress.size() > 2);
        int last = -1;
        for (JSONObject event : progress) {
            int p = event.getJSONObject("data").getInt("p");
            assertTrue(p > last);
            last = p;
        }
        assertEquals(100, last);
        // done.txt records the URL of the finished download, which is how a later install finds
        // it.
        assertEquals(url, new String(java.nio.file.Files.readAllBytes(new File(dir, "done.txt").toPath())));

        packages.setCanRequestPackageInstalls(true);
        int asked = portal.requests().size();
        assertTrue(reply(call("LxOpen", "install", url)).getBoolean("success"));
        // With the install permission now granted, the file from the finished download is reused
        // and no new request is made.
        assertEquals(asked, portal.requests().size()); // the finished download is reused
        Intent installer = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("asia.mics.lmsnext.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The extra length argument, one more than the body's size, makes this download come up
        // short.
        portal.put("/app/cut.apk", "application/vnd.android.package-archive", apk, apk.length + 1);
        String cut = portal.url("updates.lms-vendor.example") + "/app/cut.apk";
        assertEquals("download failed", rejected(reply(call("LxOpen", "install", cut))));
        assertFalse(new File(dir, "lms-next.apk").exists());
        // A failed download removes both the APK and the done.txt marker.
        assertFalse(new File(dir, "done.txt").exists());
        // Being a firm file host is not enough: install refuses this host.
        assertEquals("not allowed", rejected(reply(call("LxOpen", "install",
            portal.url("files.app-vendor.example") + "/app/lms-next.apk"))));
    }

    @Test
    public void lxPermsAsksAndAnswersTheNotificationPermission() throws Exception {
        JSONObject state = reply(call("LxPerms", "checkPermissions", new JSONObject()));
        // Before any request, the notification permission reports prompt.
        assertEquals("prompt", state.getJSONObject("data").getString("notifications"));

        String asked = call("LxPerms", "requestPermissions", new JSONObject());
        // Capacitor asks for the permission from the main looper, so the looper is idled until the
        // activity records the request.
        AppHost.until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return screen.getLastRequestedPermission() != null;
        });
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result is delivered by hand, as the system would deliver it. The permission is
        // granted in the shadow first, so Capacitor's state read afterwards is granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("granted", reply(asked).getJSONObject("data").getString("notifications"));
    }
}
