/*
 * Robolectric shadow that stands in for PrintManager.print: each call adds one to a static counter
 * and keeps the latest job name and adapter, and these statics outlast each instance until reset()
 * clears them.
 */
package asia.mics.lmsnext;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's print spooler: Robolectric's PrintManager has no print service. Records what
 * print() is handed.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    static int jobs;
    static String name;
    static PrintDocumentAdapter adapter;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        jobs++;
        name = printJobName;
        adapter = documentAdapter;
        // No PrintJob is created, so callers always receive null.
        return null;
    }

    static void reset() {
        jobs = 0;
        name = null;
        adapter = null;
    }
}
