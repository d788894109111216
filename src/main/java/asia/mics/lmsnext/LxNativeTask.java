/*
 * A Runnable that carries an LxNative owner and two strings. When run, it passes them unchanged
 * and in the same order to one of three static LxNative methods, chosen by mode.
 */
package asia.mics.lmsnext;

public final class LxNativeTask implements Runnable {
    public final int mode;
    public final LxNative owner;
    public final String first;
    public final String second;

    public LxNativeTask(LxNative owner, String first, String second, int mode) {
        this.mode = mode;
        this.owner  = owner;
        this.first  = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Mode 0 goes to runDownload, 1 to runPrintPage, and every other value, negatives
        // included, to runPrintPdf. What first and second mean is decided by those methods.
        switch (this.mode) {
            case 0: {
                String first = this.first;
                String second = this.second;
                LxNative.runDownload(this.owner, first, second);
                return;
            }
            case 1: {
                String first = this.first;
                String second = this.second;
                LxNative.runPrintPage(this.owner, first, second);
                return;
            }
            default: {
                String first = this.first;
                String second = this.second;
                LxNative.runPrintPdf(this.owner, first, second);
                return;
            }
        }
    }
}
