/*
 * Exposes a Capacitor plugin named LxOpen with four calls: open views an https link on the allowed
 * hosts, store reports whether this is the store build, playStore opens this app's Play listing,
 * and install downloads an APK and launches it. Both open and install check the URL scheme and
 * host first, and on failure reject the call with "not allowed". install also stops when play()
 * is true.
 * The download runs on its own thread and keeps two files in cache/update: the APK, and done.txt,
 * which holds the URL of the last complete download.
 */
package asia.mics.lmsnext;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/* Native helpers: opening allowed links, the Play Store listing, and the
   sideload self-update. */
@CapacitorPlugin(name = "LxOpen")
public class LxOpenPlugin extends Plugin {

    // true only for https URLs on the allowed hosts.
    private static boolean firm(Uri u) {
        // The host is lower-cased before matching, so X.LMS-CUSTOMER.EXAMPLE passes, and a missing
        // host becomes empty and fails both tests. Each suffix begins with a dot, so the bare
        // domain lms-vendor.example does not match here.
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
        if (!"https".equals(u.getScheme())) return false;
        return h.endsWith(".lms-customer.example") || h.endsWith(".lms-vendor.example");
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url","");
        Uri u = Uri.parse(url);
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
        if (!"https".equals(u.getScheme())
            || !(h.endsWith(".lms-customer.example") || h.endsWith(".lms-vendor.example")
                || h.equals("lms-vendor.example"))) {
            call.reject("not allowed");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, u);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws ActivityNotFoundException when no app handles the intent, and
            // the catch turns that into "no app to open it".
            getActivity().startActivity(i);
            call.resolve(new JSObject());
        } catch (Exception e) { call.reject("no app to open it"); }
    }

    // True when the build does not request REQUEST_INSTALL_PACKAGES, i.e. the
    // store build; false if the package info cannot be read.
    private boolean play() {
        try {
            android.content.pm.PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions, and that
            // case also counts as the store build.
            if (pi.requestedPermissions != null)
                for (String p : pi.requestedPermissions)
                    if ("android.permission.REQUEST_INSTALL_PACKAGES".equals(p)) return false;
            return true; // install permission not requested: store build
        } catch (Exception e) { return false; }
    }

    @PluginMethod
    public void store(PluginCall call) {
        // Resolves with one boolean, play, taken from play(). For example, a build that requests
        // REQUEST_INSTALL_PACKAGES gets {"play": false}.
        JSObject r = new JSObject();
        r.put("play", play());
        call.resolve(r);
    }

    // Opens this app's Play Store page, falling back to the web listing.
    @PluginMethod
    public void playStore(PluginCall call) {
        String pkg = getContext().getPackageName();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            // setPackage limits the market link to the Play Store app, so when that app is absent
            // startActivity throws and the web listing is tried next.
            i.setPackage("com.android.vending");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
        } catch (Exception e) {
            // Play wasn't there to answer the deep link: the store web page it is.
            try {
                Intent w = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                w.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(w);
            } catch (Exception ex) { call.reject("no app to open it"); return; }
        }
        // This resolve is reached once either intent has started; only when both fail does the
        // call end through reject instead.
        call.resolve(new JSObject());
    }

    // Sideload self-update: download the APK from an allowed host, then hand it
    // to Android's own installer. Only allowed on builds that request
    // REQUEST_INSTALL_PACKAGES, i.e. not the store build.
    @PluginMethod
    public void install(PluginCall call) {
        String u = call.getString("url","");
        // play() is checked first, so the store build refuses every URL. Otherwise the URL must
        // pass firm, which is stricter than the test in open.
        if (play() || !firm(Uri.parse(u))) { call.reject("not allowed"); return; }
        File dir = new File(getContext().getCacheDir(), "update");
        // The result of mkdirs is ignored. If the folder can't be made, the FileOutputStream
        // throws later and the worker's catch handles it.
        dir.mkdirs();
        File apk = new File(dir, "lms-next.apk");
        File done = new File(dir, "done.txt");
        // download off the main thread; a finished download of the same URL is reused.
        new Thread(new InstallRunnable(this, done, apk, u, call)).start();
    }

    /**
     * This static entry forwards to the private downloadAndInstall, which runs on the calling
     * thread. Because it does network I/O, it must not be called on the main thread.
     */
    public static void runInstall(LxOpenPlugin plugin, File done, File apk, String u, PluginCall call) {
        plugin.downloadAndInstall(done, apk, u, call);
    }

    private void downloadAndInstall(File done, File apk, String u, PluginCall call) {
        try {
            // The APK is reused only when it exists and the marker's URL equals u exactly, so a
            // different query string forces a fresh download.
            String cached = done.exists() ? new String(new AtomicFile(done).readFully()) : "";
            if (!(apk.exists() && u.equals(cached))) {
                done.delete(); // the marker is only written again after a complete download
                HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                // send the WebView's session cookie for this URL.
                String ck = CookieManager.getInstance().getCookie(u);
                if (ck != null) c.setRequestProperty("Cookie", ck);
                c.setConnectTimeout(20000); c.setReadTimeout(60000);
                // getContentLengthLong returns -1 when the server sends no length. In that case
                // pct stays -1 and equals the starting lastPct, so no progress events fire at all,
                // and the length check below is skipped.
                long total = c.getContentLengthLong();
                long got = 0;
                int lastPct = -1;
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[32768]; int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n); got += n;
                        // Example: with total 200000, the first 32768-byte chunk gives pct
                        // 3276800/200000 = 16. An event fires only when the whole percent changes,
                        // so a download sends at most 101 events, from 0 to 100.
                        int pct = total > 0 ? (int) (got * 100 / total) : -1;
                        if (pct != lastPct) {
                            lastPct = pct;
                            JSObject ev = new JSObject();
                            ev.put("p", pct);
                            notifyListeners("progress", ev);
                        }
                    }
                } finally { c.disconnect(); }
                // a short download is never installed: a wrong byte count goes to the cleanup below.
                if (total > 0 && got != total) throw new Exception("incomplete");
                // The marker is written last, so a download that dies partway leaves no marker and
                // the next call downloads again.
                try (OutputStream d = new FileOutputStream(done)) { d.write(u.getBytes()); }
            }
            JSObject r = new JSObject();
            // From API 26 each app needs the user's "install unknown apps" permission. Below 26
            // this branch is skipped.
            if (Build.VERSION.SDK_INT >= 26
                && !getContext().getPackageManager().canRequestPackageInstalls()) {
                // installs from this app are not allowed yet: open the setting and report it.
                Intent s = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName()));
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(s);
                // The call resolves with allow: true and installs nothing. The APK and marker
                // stay, so a later install call with the same URL reuses the file without
                // downloading.
                r.put("allow", true);
                call.resolve(r);
                return;
            }
            // The authority must match a FileProvider declared as <package>.fileprovider whose
            // paths cover the cache folder. Otherwise getUriForFile throws
            // IllegalArgumentException and the catch deletes both files.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI. The call
            // then resolves with an empty object.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(i);
            call.resolve(r);
        } catch (Exception e) {
            // Any failure here deletes both files, including a failed startActivity after a reused
            // download, so the next attempt starts from nothing.
            apk.delete(); done.delete(); // remove partial or stale files
            call.reject("download failed");
        }
    }
}
