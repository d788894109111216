/*
 * Runs the firm inbox poll as WorkManager background work. schedule builds one request through the
 * y_2 builder, attaches an e1.d_2 constraints object and enqueues it under NAME through o_2. Each
 * run of that work calls doWork, which hands off to LxInbox.check.
 */
package asia.mics.lmsnext;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import e1.d0_2;
import e1.f0_2;
import e1.t_2;
import e1.u_2;
import e1.y_2;

import f1.o_2;
import f1.r_2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import n1.p_2;

import o1.f_2;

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
            f0_2 builder = new y_2();
            Object requestDefaults = f_2.b;
            LinkedHashSet triggers = new LinkedHashSet<>();
            f_2 networkRequest = new f_2(null);
            Set contentUriTriggers = b2.f_2.D(triggers);
            e1.d_2 constraints = new e1.d_2(networkRequest, 2, false, false, false, false, -1L, -1L,
                contentUriTriggers);
            ((p_2) builder.b).j = constraints;
            d0_2 request = (d0_2) builder.b();
            r_2 workManager = r_2.u(ctx);
            List requests = Collections.singletonList(request);
            new o_2(workManager, NAME, 2, requests, 0).u();
        } catch (Exception ignored) {
            // Scheduling is best-effort; never crash the app over it.
        }
    }

    @Override
    public u_2 doWork() {
        // check catches every Exception itself, so doWork reaches its return even when every firm
        // fails.
        LxInbox.check(getApplicationContext());
        // Always reports success.
        return new t_2();
    }
}
