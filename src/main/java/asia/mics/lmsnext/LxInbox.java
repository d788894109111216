/*
 * Fetches new alerts for each firm URL stored by the web layer and shows them as notifications.
 * check reads the firm list and names from the CapacitorStorage preferences and builds one user
 * agent. It then calls one for each firm that passes LxNative.firmUrl. one takes the lx_app_dev
 * and lx_app_tok cookies from the WebView cookie jar, asks for items newer than the firm's saved
 * cursor, hands each item to show and saves the new cursor. All of this runs under LOCK, so two
 * callers never advance a cursor at the same time, and seq is only changed inside it.
 */
package asia.mics.lmsnext;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Polls the server-side alert inbox of every stored firm and posts new items
 * as OS notifications.
 *
 * Protocol:
 *   GET  {firm}/app/inbox?since=<cursor>   (app session cookies attached)
 *   -> {ok:1,last:N,items:[{id,title,text},…]}
 *
 * The cursor per firm is persisted only after the items were posted.
 */
public final class LxInbox {

    static final String CHANNEL = "lx_alerts";

    private static final String PREFS = "lx_inbox";        // {firmUrl -> last cursor}
    private static final Object LOCK = new Object();       // serializes concurrent check() calls
    private LxInbox() {}

    /** Creates the alerts channel once; safe to call repeatedly. */
    public static void channel(Context ctx) {
        // Channels exist only from Android O onwards. The lookup means a channel that already
        // exists is never created again, so repeated calls leave it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel c = NotificationHelper.createAlertsChannel();
                NotificationHelper.setWorkDescription(c);
                nm.createNotificationChannel(c);
            }
        }
    }

    /** Immediate inbox catch-up for every stored firm. */
    public static void check(Context ctx) {
        synchronized (LOCK) {
            try {
                // firm_list must be a JSON array of firm URLs, and firm_names a JSON object that
                // maps a firm URL to a display name. A malformed value throws JSONException, the
                // outer catch swallows it, and no firm is polled.
                SharedPreferences cap = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
                String listJson = cap.getString("firm_list", null);
                if (listJson == null || listJson.isEmpty()) return; // no firm stored
                JSONObject names = new JSONObject(cap.getString("firm_names", "{}"));
                JSONArray firms = new JSONArray(listJson);
                SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String ua = userAgent(ctx);
                for (int i = 0; i < firms.length(); i++) {
                    String firm = firms.optString(i, "");
                    // Entries that are not https URLs on an accepted host are skipped. A firm with
                    // no name gets an empty string, which show omits.
                    if (!LxNative.firmUrl(firm)) continue;
                    try { one(ctx, firm, names.optString(firm, ""), prefs, ua); }
                    catch (Exception e) { /* a failing firm does not stop the others */ }
                }
            } catch (Exception e) {
                // swallow: the inbox is best-effort
            }
        }
    }

    /**
     * Returns one cookie's value from a Cookie header: "a=1; lx_app_tok=abc" gives "abc" for
     * lx_app_tok. The match needs the name followed by "=", so lx_app_tok2 never matches
     * lx_app_tok. An empty value or a null header yields null.
     */
    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                String v = p.substring(name.length() + 1);
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }

    private static void one(Context ctx, String firm, String firmName,
                            SharedPreferences prefs, String ua) throws IOException, JSONException {
        String base = firm.endsWith("/") ? firm : firm + "/";
        String inboxUrl = base + "app/inbox";
        // Session cookies come from the WebView's cookie jar.
        String all = CookieManager.getInstance().getCookie(inboxUrl);
        String dev = cookie(all, "lx_app_dev");
        String tok = cookie(all, "lx_app_tok");
        if (dev == null || tok == null) return; // no app session for this firm

        long cursor = prefs.getLong(firm, -1);
        HttpURLConnection c = (HttpURLConnection) new URL(inboxUrl + "?since=" + cursor).openConnection();
        c.setRequestProperty("Cookie", "lx_app_dev=" + dev + "; lx_app_tok=" + tok);
        c.setRequestProperty("User-Agent", ua);
        c.setRequestProperty("Accept", "application/json");
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        String body;
        // getInputStream throws IOException for an error status, so a 4xx or 5xx reply ends this
        // firm's poll in check's catch and leaves the cursor unchanged.
        try (InputStream in = c.getInputStream()) { body = read(in); }
        finally { c.disconnect(); }

        JSONObject res = new JSONObject(body);
        if (res.optInt("ok", 0) != 1) return; // refused: the cursor stays as it is

        JSONArray items = res.optJSONArray("items");
        // The cursor never moves backwards. Example: cursor 42, items 43 and 44, last 44 gives two
        // notifications and a stored 44. On a first run, cursor -1 with last 44 stores 44 and
        // posts nothing.
        long last = Math.max(cursor, res.optLong("last", cursor));
        if (items != null && cursor >= 0) { // cursor<0 = first-ever run: only seed the cursor, don't replay history
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                show(ctx, it.optString("title", "LMS Next"), it.optString("text", ""), firmName);
                last = Math.max(last, it.optLong("id", last));
            }
        }
        // Persist AFTER posting: a crash above replays (duplicate) instead of losing.
        prefs.edit().putLong(firm, last).apply();
    }

    /**
     * Decodes the reply as UTF-8 and stops once 256 KiB have been written. A chunk is written only
     * while the total is below the cap, so the body can pass it by less than one 4096-byte chunk.
     * A body cut at the cap usually fails to parse, which ends the firm's poll without saving a
     * cursor.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n, total = 0;
        while ((n = in.read(b)) > 0 && total < (256 * 1024)) { bo.write(b, 0, n); total += n; }
        return bo.toString("UTF-8");
    }

    private static void show(Context ctx, String title, String text, String firmName) {
        // Without POST_NOTIFICATIONS on Android 13 and later the item is dropped. one still moves
        // the cursor past it, so it is not shown on a later poll.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        channel(ctx);
        // Every notification opens MainActivity through request code 0 with FLAG_UPDATE_CURRENT,
        // so they all share one PendingIntent.
        Intent tap = new Intent(ctx, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, tap,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL);
        b.setSmallIcon(R.drawable.ic_stat_lx);
        b.setContentTitle(title);
        b.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        b.setStyle(style);
        b.setSubText((firmName == null || firmName.isEmpty()) ? null : firmName);
        b.setPriority(NotificationCompat.PRIORITY_HIGH);
        b.setAutoCancel(true);
        b.setContentIntent(pi);
        // ids cycle through 7100..7599
        try { NotificationManagerCompat.from(ctx).notify(7100 + (seq++ % 500), b.build()); }
        catch (SecurityException ignored) {} // notification permission revoked
    }

    /**
     * Feeds the notification ids. Because of the modulo, the 501st post uses id 7100 again.
     */
    private static int seq = 0;

    /**
     * The result is the default WebView user agent, then " LMSNextApp/", then the versionName.
     * When the default cannot be read, a fixed Mozilla string is used as the base.
     */
    private static String userAgent(Context ctx) {
        String base;
        try { base = WebSettings.getDefaultUserAgent(ctx); }
        catch (Exception e) { base = "Mozilla/5.0 (Linux; Android)"; }
        return base + " LMSNextApp/" + BuildConfigVersion.name(ctx);
    }

    public static final class BuildConfigVersion {
        /**
         * Returns the installed package's versionName, or "0" when the package info cannot be
         * read.
         */
        public static String name(Context ctx) {
            try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
            catch (Exception e) { return "0"; }
        }
    }
}
