/*
 * Calls LxNative directly, as the page's script would, and fires the WebView's download listener,
 * with FirmPortal serving the files. Downloads are checked in the shadow DownloadManager, prints
 * through the static fields of ShadowPrintManager, and shares through the chooser intent the
 * activity starts. Print and share fetches finish on another thread, so those tests wait with
 * AppHost.until while it idles the main looper. The last test calls the static firmUrl and clean
 * helpers directly.
 */
package asia.mics.lmsnext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import firmportal.FirmPortal;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The page's native bridge: the LxNative object and the download listener MainActivity wired. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private FirmPortal portal;
    private String files;
    private MainActivity activity;
    private WebView webView;
    private LxNative page;

    @Before
    public void start() throws Exception {
        // ShadowPrintManager keeps jobs, name and adapter in static fields, so they are reset
        // before each test to start counting from 0.
        ShadowPrintManager.reset();
        portal = new FirmPortal();
        files = portal.url("files.app-vendor.example");
        activity = AppHost.launch().get();
        webView = activity.getBridge().getWebView();
        // The object registered as LxNative is the bridge instance itself, cast so its methods can
        // be called directly.
        page = (LxNative) shadowOf(webView).getJavascriptInterface("LxNative");
    }

    @After
    public void stop() throws Exception {
        portal.close();
    }

    /**
     * Returns the shadow of the index-th request, counted in the order the requests were enqueued.
     */
    private ShadowDownloadManager.ShadowRequest download(int index) {
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        return shadowOf(dm.getRequest(index));
    }

    @Test
    public void downloadsGoToDownloadManagerWithTheSession() throws Exception {
        String url = files + "/docs/fee.pdf";
        // A cookie stored for the file URL must come back as the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "lx_app_tok=abc");
        page.download(url, "Fee/Receipt: May?");
        ShadowDownloadManager.ShadowRequest r = download(0);
        assertEquals(Uri.parse(url), r.getUri());
        List<Pair<String, String>> headers = r.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "lx_app_tok=abc")));
        assertTrue(headers.contains(
            Pair.create("User-Agent", webView.getSettings().getUserAgentString())));
        // clean turns the slash and the colon into single spaces and drops the question mark, so
        // "Fee/Receipt: May?" becomes "Fee Receipt May".
        assertEquals("Fee Receipt May", r.getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            r.getNotificationVisibility());
        // Files are saved under Download/LMS Next, using the cleaned name.
        assertTrue(r.getDestination().getPath().endsWith("/Download/LMS Next/Fee Receipt May"));
        assertEquals("Downloads / LMS Next / Fee Receipt May", ShadowToast.getTextOfLatestToast());

        page.download("https://files.example.com/x.pdf", "x"); // not a firm host: nothing
        // " / " cleans down to nothing, so the title falls back to the name taken from the URL.
        page.download(files + "/docs/report.pdf", " / "); // no name left: the guessed one
        assertEquals("report.pdf", download(1).getTitle());
        // Through the download listener, the title comes from the filename in Content-Disposition.
        shadowOf(webView).getDownloadListener().onDownloadStart(files + "/get?id=7", "UA",
            "attachment; filename=\"Marks.pdf\"", "application/pdf", 10);
        assertEquals("Marks.pdf", download(2).getTitle());
        // Three requests in all: the URL on a host that is not a firm host enqueued nothing.
        assertEquals(3, shadowOf(activity.getSystemService(DownloadManager.class))
            .getRequestCount());
    }

    @Test
    public void pdfPrintsHandTheFetchedFileToThePrintSpooler() throws Exception {
        byte[] pdf = "%PDF-1.4 marks".getBytes(StandardCharsets.US_ASCII);
        // put serves these bytes with this content type at the given path.
        portal.put("/docs/marks", "application/pdf", pdf);
        page.print(files + "/docs/marks", "Marksheet", "pdf");
        // The PDF is fetched on another thread, so the test waits until a print job exists.
        AppHost.until(() -> ShadowPrintManager.jobs > 0);
        assertEquals("Marksheet", ShadowPrintManager.name);
        // The fetched bytes are kept in the cache directory as lx-print.pdf, unchanged.
        assertArrayEquals(pdf, Files.readAllBytes(new File(activity.getCacheDir(), "lx-print.pdf")
            .toPath()));

        PrintDocumentAdapter adapter = ShadowPrintManager.adapter;
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // The adapter is driven as the print spooler would drive it: layout first, then write.
        adapter.onLayout(null, null, new CancellationSignal(),
            new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                    info[0] = i;
                }
            }, null);
        // The job name gets ".pdf" added for the document.
        assertEquals("Marksheet.pdf", info[0].getName());
        File out = new File(activity.getCacheDir(), "spooled.pdf");
        boolean[] written = new boolean[1];
        try (ParcelFileDescriptor dest = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, dest, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }
                });
        }
        assertTrue(written[0]);
        // onWrite copies the cached PDF into the spooler's descriptor byte for byte.
        assertArrayEquals(pdf, Files.readAllBytes(out.toPath()));

        page.print(files + "/docs/missing", "Missing", "pdf");
        AppHost.until(() -> "Print failed / प्रिंट नहीं हुआ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Print failed / प्रिंट नहीं हुआ", ShadowToast.getTextOfLatestToast());
        // A 404 gives the print failure toast, and the job count stays at 1.
        assertEquals(1, ShadowPrintManager.jobs);
    }

    @Test
    public void pagePrintsLoadOffScreenAndPrintOnceWhenFinished() throws Exception {
        String url = files + "/notice";
        page.print(url, "Notice", "page");
        shadowOf(Looper.getMainLooper()).idle();
        // The off-screen WebView lives in LxNative's private printView field, so it is read by
        // reflection.
        Field printView = LxNative.class.getDeclaredField("printView");
        printView.setAccessible(true);
        WebView offScreen = (WebView) printView.get(page);
        assertEquals(url, shadowOf(offScreen).getLastLoadedUrl());
        // Nothing prints until the off-screen page reports that it has finished loading.
        assertEquals(0, ShadowPrintManager.jobs);
        shadowOf(offScreen).getWebViewClient().onPageFinished(offScreen, url);
        // A second onPageFinished for the same load must not start a second job.
        shadowOf(offScreen).getWebViewClient().onPageFinished(offScreen, url);
        assertEquals(1, ShadowPrintManager.jobs);
        assertEquals("Notice", ShadowPrintManager.name);
    }

    /**
     * Waits for the chooser, then returns the ACTION_SEND intent it wraps.
     */
    private Intent shared() throws Exception {
        AppHost.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void sharesFetchTheFileAndOpenTheChooserWithAProviderUri() throws Exception {
        File dir = new File(activity.getCacheDir(), "share");
        dir.mkdirs();
        File stale = new File(dir, "old.pdf");
        // A leftover file in the share directory is expected to be deleted by the next share.
        Files.write(stale.toPath(), new byte[] { 1 });
        byte[] invoice = "%PDF-1.4 invoice".getBytes(StandardCharsets.US_ASCII);
        // The mixed-case type with a parameter is lowercased and stripped to application/pdf.
        portal.put("/docs/invoice", "Application/PDF; charset=binary", invoice);

        page.share(files + "/docs/invoice", "Invoice: 12", "");
        // This toast appears at once, before the fetch has finished.
        assertEquals("Preparing to share… / शेयर की तैयारी…", ShadowToast.getTextOfLatestToast());
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType()); // the server's type, without parameters
        // The subject is the cleaned name plus an extension from the type: "Invoice: 12" becomes
        // "Invoice 12.pdf".
        assertEquals("Invoice 12.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("asia.mics.lmsnext.fileprovider", uri.getAuthority());
        // The provider URI is readable by the receiving app only through this grant flag.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(stale.exists());
        assertArrayEquals(invoice, Files.readAllBytes(new File(dir, "Invoice 12.pdf").toPath()));

        portal.put("/docs/blob", "application/octet-stream", invoice);
        // octet-stream counts as generic, so the type comes from the ".PDF" extension, whatever
        // its case.
        page.share(files + "/docs/blob", "Notice.PDF", null); // a generic type: by extension
        assertEquals("application/pdf", shared().getType());
        page.share(files + "/docs/blob", "notes.txt", "text/plain"); // the given type wins
        assertEquals("text/plain", shared().getType());

        page.share(files + "/docs/missing", "Missing", "");
        AppHost.until(() -> "Share failed / शेयर नहीं हुआ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Share failed / शेयर नहीं हुआ", ShadowToast.getTextOfLatestToast());
        // A failed fetch shows the share failure toast and starts no chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyHttpsFirmHostsAreTrustedAndNamesAreCleaned() {
        // Only https URLs whose host is the domain or one of its subdomains pass, with the host
        // compared case-insensitively.
        assertTrue(LxNative.firmUrl("https://firm-portal.example/a"));
        assertTrue(LxNative.firmUrl("https://Acme.FIRM-PORTAL.example/a"));
        assertFalse(LxNative.firmUrl("http://acme.firm-portal.example/a"));
        // The suffix must start at a dot boundary, and the domain followed by more labels is a
        // different host.
        assertFalse(LxNative.firmUrl("https://evilfirm-portal.example/a"));
        assertFalse(LxNative.firmUrl("https://firm-portal.example.attacker.test/a"));
        assertFalse(LxNative.firmUrl("https://www.lms-customer.example/a"));
        assertFalse(LxNative.firmUrl(null));

        // Line breaks and separator characters become single spaces, and the result is trimmed.
        assertEquals("Fee Receipt May", LxNative.clean("Fee/Receipt: May?\r\n", "Document"));
        assertEquals("a b c", LxNative.clean("  a<>b \t |c  ", "Document"));
        // When nothing is left after cleaning, the fallback name is returned.
        assertEquals("Document", LxNative.clean(" */ ", "Document"));
        assertEquals("Document", LxNative.clean(null, "Document"));
    }
}
