/*
 * Exposes download, print and share to page JavaScript and carries them out with Android services.
 * Each bridge method first drops URLs that fail firmUrl and cleans the title or filename, then
 * moves the work off the bridge thread. Network fetches run on a new Thread. Toasts, the share
 * chooser and printing are posted with runOnUiThread, as a SwitchRunnable for toasts or a
 * TaskRunnable for share and PDF print. Requests reuse the WebView cookie jar and the given
 * userAgent.
 */
package asia.mics.lmsnext;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LxNative {

    /**
     * This subfolder of public Downloads is used both in the download destination and in the
     * confirmation toast.
     */
    static final String FOLDER = "LMS Next"; // Downloads/…

    private final Activity activity;
    private final String userAgent;

    public LxNative(Activity activity, String userAgent) {
        this.activity = activity;
        this.userAgent = userAgent;
    }

    /** Save under Downloads/LMS Next and notify when finished. */
    @JavascriptInterface
    public void download(String url, String filename) {
        // Bridge calls arrive off the UI thread, so the save is posted to it. A blank or fully
        // stripped filename falls back to the name URLUtil guesses from the URL, with
        // application/pdf as the assumed type.
        if (!firmUrl(url)) return; // only trusted firm hosts may write to Downloads
        final String name = clean(filename, URLUtil.guessFileName(url, null, "application/pdf"));
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { save(url, name); }
        });
    }

    /**
     * save runs no host check of its own; download calls firmUrl before reaching it.
     * DownloadManager fetches with its own HTTP stack, so the WebView cookies and user agent are
     * copied into the request to carry the page's session.
     */
    public void save(String url, String filename) {
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
            req.setTitle(filename);
            req.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // If setDestinationInExternalPublicDir throws, for example when the folder cannot be
            // created, the file goes to the app's own external Downloads directory instead.
            try {
                // Public Downloads/"LMS Next".
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    LxNative.FOLDER + "/" + filename);
            } catch (Exception e) {
                // Fallback: app-private Downloads.
                req.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    filename);
            }
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(activity, "Downloads / " + LxNative.FOLDER + " / " + filename,
                Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Download failed / डाउनलोड नहीं हुआ",
                Toast.LENGTH_LONG).show();
        }
    }

    /** Prints a PDF (fetched in the background) or a rendered page. */
    @JavascriptInterface
    public void print(String url, String title, String kind) {
        // Only kind "pdf" takes the fetch-and-print path on a background thread. Any other value,
        // null included, prints the page as rendered by an off-screen WebView on the UI thread.
        if (!firmUrl(url)) return; // only trusted firm hosts may go native
        final String t = clean(title, "Document");
        if ("pdf".equals(kind)) {
            new Thread(new Runnable() {
                @Override public void run() { printPdfTask(url, t); }
            }).start();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() { printPageTask(url, t); }
            });
        }
    }

    /** Fetches the file in the background and hands it to the share chooser. */
    @JavascriptInterface
    public void share(String url, String title, String type) {
        if (!firmUrl(url)) return;
        final String t = clean(title, "Document");
        // The preparing toast is posted before the fetch thread starts, so it shows while the file
        // downloads. shareFile posts the chooser or the failure toast later.
        activity.runOnUiThread(new SwitchRunnable(2, LxNative.this));
        new Thread(new Runnable() {
            @Override public void run() { shareFileTask(url, t, type); }
        }).start();
    }

    /**
     * Carries a result back to the UI thread. Kind 0 opens the share chooser with file, mime and
     * filename. Kind 1 prints file as a PDF titled filename; mime is passed as null there and not
     * used. Other kinds do nothing.
     */
    private static final class TaskRunnable implements Runnable {
        private final LxNative context;
        private final File file;
        private final String mime;
        private final String filename;
        private final int kind;
        TaskRunnable(LxNative context, File file, String mime, String filename, int kind) {
            this.context = context;
            this.file = file;
            this.mime = mime;
            this.filename = filename;
            this.kind = kind;
        }
        @Override public void run() {
            switch (kind) {
                case 0: runShareFile(context, file, mime, filename); break;
                case 1: runPrintAdapter(context, filename, file); break;
                default: break;
            }
        }
    }

    /**
     * Posts one of the toasts: id 0 is print failed, 1 is share failed, 2 is preparing to share.
     * Callers pass these literal ids, so the cases and the call sites must change together.
     */
    private static final class SwitchRunnable implements Runnable {
        private final int id;
        private final LxNative owner;
        SwitchRunnable(int id, LxNative owner) { this.id = id; this.owner = owner; }
        @Override public void run() {
            switch (id) {
                case 0: runPrintFailedToast(owner); break;
                case 1: runShareFailedToast(owner); break;
                case 2: runPreparingShareToast(owner); break;
                default: break;
            }
        }
    }

    private void shareFileTask(String url, String filename, String mime) {
        shareFile(url, filename, mime);
    }

    private void printPageTask(String url, String title) {
        printPage(url, title);
    }

    private void printPdfTask(String url, String title) {
        printPdf(url, title);
    }

    private void showPreparingShareToast() {
        Toast.makeText(activity, "Preparing to share… / शेयर की तैयारी…",
            Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the UI thread. The authority must match the app's declared FileProvider, and src
     * must lie in a path that provider exposes. Otherwise getUriForFile throws and the
     * share-failed toast appears.
     */
    private void startShare(File src, String mime, String filename) {
        try {
            // Hand the cached file to the chooser via our FileProvider.
            Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", src);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, filename);
            // ClipData + read flag let the receiving app open it.
            send.setClipData(ClipData.newRawUri(filename, uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send,
                "Share / शेयर करें"));
        } catch (Exception e) {
            Toast.makeText(activity, "Share failed / शेयर नहीं हुआ",
                Toast.LENGTH_LONG).show();
        }
    }

    private void showShareFailedToast() {
        Toast.makeText(activity, "Share failed / शेयर नहीं हुआ",
            Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the thread started by share. Deleting the files in cache/share first means at most
     * the latest share's file stays there.
     */
    private void shareFile(final String url, final String filename, final String type) {
        // Clean the share folder first so previous files do not accumulate.
        File dir = new File(activity.getCacheDir(), "share");
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        dir.mkdirs();
        // 1) Fetch to a temp file (inside try), so a network failure is reported.
        final File tmp;
        final String mimeType;
        final String name;
        final File src2;
        try {
            tmp = new File(dir, "lx-share.tmp");
            // Any fetch failure, including an error status, lands in the catch. That posts the
            // share-failed toast and returns before the chooser is scheduled.
            String serverType = fetch(url, tmp);

            // 2) Build the mime type: an explicit type wins, else the server's
            //    content type without parameters.
            String given = type;
            if (given == null || given.isEmpty()) {
                // Only the part before ";" is kept, trimmed and lowercased: "Application/PDF;
                // charset=binary" becomes "application/pdf". A null server type becomes empty.
                given = serverType == null ? "" : serverType.split(";")[0].trim().toLowerCase();
            }
            // A blank or generic type is guessed from the file extension.
            if (given.isEmpty() || "application/octet-stream".equals(given)) {
                // Example: with no given type, a server type of application/octet-stream and the
                // filename "Notice.PDF" give application/pdf. The same with "notes.txt" stays
                // application/octet-stream.
                if (filename.toLowerCase().endsWith(".pdf")) given = "application/pdf";
                else                                        given = "application/octet-stream";
            }
            final String mt = given;
            // Ensure a PDF carries the .pdf extension.
            String fn = filename;
            // A filename "Invoice 12" shared as application/pdf becomes "Invoice 12.pdf", so the
            // receiving app sees a matching extension.
            if ("application/pdf".equals(mt) && !fn.toLowerCase().endsWith(".pdf")) fn += ".pdf";
            name = fn;
            // Rename the temp file to the proper name (best-effort).
            File src = tmp;
            File named = new File(dir, name);
            // If the rename fails, the file is shared as lx-share.tmp, still with the chosen mime
            // type and subject name.
            if (tmp.renameTo(named)) src = named;
            mimeType = mt;
            src2 = src;
        } catch (Exception e) {
            activity.runOnUiThread(new SwitchRunnable(1, LxNative.this));
            return;
        }
        activity.runOnUiThread(new TaskRunnable(LxNative.this, src2, mimeType, name, 0));
    }

    /** Stream a URL to a file with the WebView's own cookies; returns the content type. */
    private String fetch(String url, File out) throws IOException {
        // FileOutputStream truncates out, so a file left by an earlier call is replaced. The
        // connect timeout is 20 s and the read timeout 120 s, and the size is not capped. The
        // returned content type may be null.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
        c.setConnectTimeout(20000);
        c.setReadTimeout(120000);
        try (InputStream in = c.getInputStream();
             FileOutputStream os = new FileOutputStream(out)) {
            copy(in, os);
            return c.getContentType();
        } finally {
            c.disconnect();
        }
    }

    /** Only our own firm hosts may reach the privileged native bridge. */
    public static boolean firmUrl(String url) {
        try {
            Uri u = Uri.parse(url);
            String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
            return "https".equals(u.getScheme()) &&
                (h.endsWith(".firm-portal.example") || h.equals("firm-portal.example") ||
                 h.endsWith(".app-vendor.example") || h.equals("app-vendor.example"));
        } catch (Exception e) { return false; }
    }

    /** Filename-safe: replace reserved characters and line breaks, collapse whitespace. */
    public static String clean(String s, String def) {
        // Example: "Fee/Receipt: May?\n" becomes "Fee Receipt May". Each run of reserved
        // characters becomes a space, spaces collapse and the ends are trimmed. A null input, or a
        // result that ends up empty, returns def.
        if (s == null) s = "";
        s = s.replaceAll("[\\\\/:*?\"<>|\\r\\n]+", " ").replaceAll("\\s+", " ").trim();
        return s.isEmpty() ? def : s;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** Print the rendered page via Android's print pipeline. */
    private void printPage(final String url, final String title) {
        final WebView pw = new WebView(activity);
        pw.getSettings().setJavaScriptEnabled(true);
        if (userAgent != null) pw.getSettings().setUserAgentString(userAgent);
        pw.setWebViewClient(new WebViewClient() {
            private boolean done = false;
            @Override public void onPageFinished(WebView view, String u) {
                // onPageFinished can fire more than once for one load, for example after a
                // redirect. The done flag lets only the first call open the print dialog.
                if (done) return; done = true;
                PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                pm.print(title, view.createPrintDocumentAdapter(title), null);
            }
        });
        printView = pw;
        pw.loadUrl(url);
    }

    private WebView printView;

    /**
     * Runs on the thread started by print; only the PrintManager hand-off is posted to the UI
     * thread. Every PDF print reuses the same cache file, which fetch overwrites.
     */
    private void printPdf(final String url, final String title) {
        final File out = new File(activity.getCacheDir(), "lx-print.pdf");
        // Fetch on a background thread (caller), then hand to PrintManager on UI.
        try {
            fetch(url, out);
        } catch (Exception e) {
            activity.runOnUiThread(new SwitchRunnable(0, LxNative.this));
            return;
        }
        activity.runOnUiThread(new TaskRunnable(LxNative.this, out, null, title, 1));
    }

    private void printPdfDocument(final String title, final File file) {
        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldA, PrintAttributes newA,
                                 CancellationSignal cancel, LayoutResultCallback cb, Bundle b) {
                if (cancel.isCanceled()) { cb.onLayoutCancelled(); return; }
                // The document name always ends in .pdf: "Marksheet" becomes "Marksheet.pdf" and
                // "a.PDF" is kept. Passing true reports the layout as changed on every call.
                String n = title.toLowerCase().endsWith(".pdf") ? title : title + ".pdf";
                cb.onLayoutFinished(new PrintDocumentInfo.Builder(n)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                                CancellationSignal cancel, WriteResultCallback cb) {
                // The whole cached file is written whatever pages were asked for, and the result
                // reports all pages. A failure is reported through onWriteFailed rather than
                // thrown.
                try (FileInputStream in = new FileInputStream(file);
                     FileOutputStream os = new FileOutputStream(dest.getFileDescriptor())) {
                    copy(in, os);
                    cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) { cb.onWriteFailed(e.getMessage()); }
            }
        };
        pm.print(title, adapter, null);
    }

    private void showPrintFailedToast() {
        Toast.makeText(activity,
            "Print failed / प्रिंट नहीं हुआ", Toast.LENGTH_LONG).show();
    }

    /**
     * These static helpers let the runnables, nested and top-level, call private instance methods
     * on the LxNative instance they hold.
     */
    static void runShareFile(LxNative ctx, File file, String mime, String filename) { ctx.startShare(file, mime, filename); }

    static void runPrintFailedToast(LxNative ctx) { ctx.showPrintFailedToast(); }

    static void runShareFailedToast(LxNative ctx) { ctx.showShareFailedToast(); }

    private static void runPrintAdapter(LxNative ctx, String title, File file) { ctx.printPdfDocument(title, file); }

    static void runPreparingShareToast(LxNative ctx) { ctx.showPreparingShareToast(); }

    static void runDownload(LxNative ctx, String url, String filename) { ctx.save(url, filename); }

    static void runPrintPage(LxNative ctx, String url, String title) { ctx.printPageTask(url, title); }

    static void runPrintPdf(LxNative ctx, String url, String title) { ctx.printPdfTask(url, title); }

    static void runShare(LxNative ctx, String url, String title, String type) { ctx.shareFileTask(url, title, type); }
}
