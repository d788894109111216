/*
 * Runs the firm inbox poll as WorkManager background work. schedule builds one periodic request,
 * attaches network constraints and enqueues it as unique work under NAME. Each run of that work
 * calls doWork, which hands off to LxInbox.check.
 */
package asia.mics.lmsnext;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Background task that polls the firm inboxes through {@link LxInbox#check}.
 */
public class LxInboxWorker extends Worker {

    static final String NAME = "lx_inbox";

    public LxInboxWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Enqueues the unique periodic inbox poll. */
    public static void schedule(Context ctx) {
        // Any exception while building or enqueueing is swallowed. A failed schedule leaves
        // nothing queued, and nothing here retries it.
        try {
            TimeUnit unit = TimeUnit.MINUTES;
            PeriodicWorkRequest.Builder builder =
                new PeriodicWorkRequest.Builder(LxInboxWorker.class, 15, unit);
            Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
            builder.setConstraints(constraints);
            PeriodicWorkRequest request = builder.build();
            WorkManager workManager = WorkManager.getInstance(ctx);
            workManager.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Exception ignored) {
            // Scheduling is best-effort; never crash the app over it.
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        // check catches every Exception itself, so doWork reaches its return even when every firm
        // fails.
        LxInbox.check(getApplicationContext());
        // Always reports success.
        return ListenableWorker.Result.success();
    }
}
