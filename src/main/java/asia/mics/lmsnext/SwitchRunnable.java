/*
 * A Runnable that sends one value to a static call chosen by mode. Modes 0 to 2 cast it to
 * LxNative for the three toast methods; any other mode casts it to Context and runs the inbox
 * check.
 */
package asia.mics.lmsnext;

import android.content.Context;

public final class SwitchRunnable implements Runnable {
    public final int mode;
    public final Object value;

    public SwitchRunnable(int mode, Object value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final void run() {
        // A value of the wrong type for its mode fails with ClassCastException only when run, not
        // when built.
        switch (this.mode) {
            case 0:
                LxNative.runPrintFailedToast((LxNative) this.value);
                return;
            case 1:
                LxNative.runShareFailedToast((LxNative) this.value);
                return;
            case 2:
                LxNative.runPreparingShareToast((LxNative) this.value);
                return;
            default:
                InboxTick.checkInbox((Context) this.value);
                return;
        }
    }
}
