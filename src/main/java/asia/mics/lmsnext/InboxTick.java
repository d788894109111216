/*
 * Repeating inbox tick for MainActivity. Each run queues SwitchRunnable mode 3 on the activity's
 * executor, with the application context rather than the activity; that mode reaches LxInbox.check
 * through checkInbox. The tick then reposts itself on the timer 30 000 ms later.
 */
package asia.mics.lmsnext;

import android.content.Context;

class InboxTick implements Runnable {
    final MainActivity activity;

    public InboxTick(MainActivity activity) {
        this.activity = activity;
    }

    public static void checkInbox(Context context) {
        runCheck(context);
    }

    private static void runCheck(Context context) {
        LxInbox.check(context);
    }

    @Override
    public void run() {
        Context app = this.activity.getApplicationContext();
        // the check runs off the UI thread.
        MainActivity.inboxRunOf(this.activity).execute(new SwitchRunnable(3, app));
        MainActivity.inboxTimerOf(this.activity).postDelayed(this, MainActivity.INBOX_EVERY_MS);
    }
}
