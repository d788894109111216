/*
 * Repeating inbox tick for MainActivity. Each run queues SwitchRunnable mode 3 on the activity's
 * executor, with the application context rather than the activity; that mode reaches LxInbox.check
 * through checkInbox. The tick then reposts itself on the timer 30 000 ms later.
 */
package asia.mics.lmsnext;

import android.content.Context;

class MainActivity$1 implements Runnable {
    final MainActivity this$0;

    public MainActivity$1(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public static void checkInbox(Context context) {
        runCheck(context);
    }

    private static void runCheck(Context context) {
        LxInbox.check(context);
    }

    @Override
    public void run() {
        Context app = this.this$0.getApplicationContext();
        // the check runs off the UI thread.
        MainActivity.inboxRunOf(this.this$0).execute(new SwitchRunnable(3, app));
        MainActivity.inboxTimerOf(this.this$0).postDelayed(this, 30000L);
    }
}
