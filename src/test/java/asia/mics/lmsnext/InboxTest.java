/*
 * Tests the alert inbox end to end against a local FirmPortal server. Each test writes the page's
 * firm list and WebView session cookies, then launches MainActivity through AppHost. It then
 * either advances the main looper so InboxTick queues checks, or waits for the WorkManager job to
 * run. Results are read from three places: the portal's request log, the per-firm cursor in the
 * lx_inbox preferences, and the notifications held by the shadow NotificationManager. A new portal
 * is started before each test and closed after it, so each test begins with no alerts and an empty
 * request log.
 */
package asia.mics.lmsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import firmportal.FirmPortal;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The alert inbox against the firm-portal stand-in: the foreground tick and the background work. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * Created fresh for every test. url(host) gives the portal address for a host name, and
     * session() gives the device and token pair that AppHost.signIn stores as the two app cookies.
     */
    private FirmPortal portal;

    @Before
    public void startPortal() throws Exception {
        portal = new FirmPortal();
    }

    @After
    public void stopPortal() throws Exception {
        portal.close();
    }

    private static List<Notification> posted() {
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class))
            .getAllNotifications();
    }

    @Test
    public void foregroundTicksPostNewAlertsUntilPaused() throws Exception {
        String firm = portal.url("acme.firm-portal.example");
        // firm_list is a JSON array of firm URLs, and firm_names maps each URL to the name shown
        // on its alerts.
        AppHost.firms("[\"" + firm + "\"]", "{\"" + firm + "\":\"Acme & Co\"}");
        AppHost.signIn(firm, portal.session());
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> c = AppHost.launch();

        AppHost.tick(c.get(), 3); // the first tick only seeds the cursor
        // With no cursor stored, the first check only records the portal's current position, 0
        // here because no alerts exist yet, and posts nothing. If nothing had been stored,
        // cursor() would return -1.
        assertEquals(0, AppHost.cursor(firm));
        assertTrue(posted().isEmpty());

        portal.alert("Leave approved", "Your leave for 3 May is approved");
        portal.alert("Invoice due", "Invoice 12 is due on Friday");
        // Idling 30 s reaches the tick that was reposted INBOX_EVERY_MS after the first one.
        // tick() then waits on the inbox executor, so the check has finished before the asserts
        // run.
        AppHost.tick(c.get(), 30);
        List<Notification> posted = posted();
        assertEquals(2, posted.size());
        // The cursor moves from 0 to 2, one step for each of the two alerts delivered.
        assertEquals(2, AppHost.cursor(firm));
        Notification n = posted.get(0).extras.getString(Notification.EXTRA_TITLE)
            .equals("Leave approved") ? posted.get(0) : posted.get(1);
        assertEquals("Your leave for 3 May is approved",
            n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The firm_names entry for this firm URL becomes the notification's sub text.
        assertEquals("Acme & Co", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(LxInbox.CHANNEL, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        c.pause();
        // The request count is taken after the pause. If it is unchanged after 90 s (three tick
        // periods), no tick polled while the activity was paused.
        int asked = portal.requests().size();
        portal.alert("Late", "After the pause");
        AppHost.tick(c.get(), 90);
        assertEquals(asked, portal.requests().size());
        assertEquals(2, posted().size());
    }

    @Test
    public void backgroundWorkPostsNewAlertsThroughWorkManager() throws Exception {
        String firm = portal.url("beta.firm-portal.example");
        AppHost.firms("[\"" + firm + "\"]", "{}");
        AppHost.signIn(firm, portal.session());
        // Storing cursor 0 skips the seeding run, so the single alert below is new to the worker.
        AppHost.app().getSharedPreferences("lx_inbox", Context.MODE_PRIVATE).edit()
            .putLong(firm, 0).commit();
        portal.alert("Payslip", "Your payslip for May is ready");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // the device is online: the work's network constraint holds
        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        // The launch enqueues the unique periodic work. From here on, the test only idles the main
        // looper through until().
        AppHost.launch();

        WorkManager wm = WorkManager.getInstance(AppHost.app());
        // Waits until the work is ENQUEUED again with its next run more than a minute away. The
        // test takes that as a finished run and avoids asserting while the run is still in
        // progress.
        AppHost.until(() -> {
            WorkInfo run = wm.getWorkInfosForUniqueWork(LxInboxWorker.NAME).get().get(0);
            return run.getState() == WorkInfo.State.ENQUEUED
                && run.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60_000;
        });
        WorkInfo info = wm.getWorkInfosForUniqueWork(LxInboxWorker.NAME).get().get(0);
        // One alert after cursor 0 moves the cursor to 1, and that alert is the one posted.
        assertEquals(1, AppHost.cursor(firm));
        assertEquals(1, posted().size());
        assertEquals("Payslip", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        // a successful run ends the period: the next one is due a period later
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        // A run attempt count of 0 means the run was not retried.
        assertEquals(0, info.getRunAttemptCount());
        assertTrue(info.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60_000);
    }

    @Test
    public void failingFirmsLeaveTheirCursorAndDoNotStopTheOthers() throws Exception {
        String refused = portal.url("acme.firm-portal.example"); // a session the portal refuses
        String failing = portal.url("files.app-vendor.example") + "/gone"; // 404
        String unsigned = portal.url("cold.firm-portal.example"); // no session cookies
        String untrusted = portal.url("www.lms-customer.example"); // fails firmUrl
        String good = portal.url("beta.firm-portal.example");
        // The good firm comes last, so a request to it shows the loop went on past every earlier
        // failure.
        AppHost.firms("[\"" + String.join("\",\"", refused, failing, unsigned, untrusted, good)
            + "\"]", "{}");
        AppHost.signIn(refused, new String[] { "old-device", "old-token" });
        AppHost.signIn(failing, portal.session());
        AppHost.signIn(untrusted, portal.session());
        AppHost.signIn(good, portal.session());
        // Cursor 5 makes the failing firms' requests carry since=5, so any change to their cursors
        // would show. The unsigned and untrusted firms get no cursor.
        AppHost.app().getSharedPreferences("lx_inbox", Context.MODE_PRIVATE).edit()
            .putLong(refused, 5).putLong(failing, 5).putLong(good, 0).commit();
        portal.alert("Notice", "The office is closed on Monday");
        // POST_NOTIFICATIONS is not granted
        ActivityController<MainActivity> c = AppHost.launch();

        AppHost.tick(c.get(), 3);
        List<String> asked = portal.requests();
        // The portal logs each request as host plus path and query, with no scheme or port.
        assertTrue(asked.contains("acme.firm-portal.example/app/inbox?since=5"));
        assertTrue(asked.contains("files.app-vendor.example/gone/app/inbox?since=5"));
        // A refused or failed poll leaves the stored cursor where it was.
        assertEquals(5, AppHost.cursor(refused));
        assertEquals(5, AppHost.cursor(failing));
        // The firm without cookies and the firm failing firmUrl are never requested at all.
        for (String request : asked) {
            assertFalse(request, request.startsWith("cold.") || request.startsWith("www."));
        }
        assertEquals(-1, AppHost.cursor(untrusted));
        // the alert is dropped without the permission, and the cursor moves past it
        assertTrue(asked.contains("beta.firm-portal.example/app/inbox?since=0"));
        // The cursor still moves from 0 to 1 even though nothing could be posted.
        assertEquals(1, AppHost.cursor(good));
        assertTrue(posted().isEmpty());

        AppHost.firms("{not a list", "{}"); // a malformed firm_list polls nothing
        AppHost.tick(c.get(), 30);
        // After a full period with a malformed list, the request count is unchanged.
        assertEquals(asked.size(), portal.requests().size());
    }
}
