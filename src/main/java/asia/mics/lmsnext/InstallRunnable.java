/*
 * A Runnable that carries an LxOpenPlugin, the marker and APK files, the URL and the call. When
 * run, it passes them unchanged to LxOpenPlugin.runInstall on the thread that runs it.
 */
package asia.mics.lmsnext;

import com.getcapacitor.PluginCall;

import java.io.File;

public final class InstallRunnable implements Runnable {
    public final LxOpenPlugin plugin;
    public final File done;
    public final File apk;
    public final String url;
    public final PluginCall call;

    public InstallRunnable(LxOpenPlugin plugin, File done, File apk, String url, PluginCall call) {
        this.plugin = plugin;
        this.done = done;
        this.apk = apk;
        this.url = url;
        this.call = call;
    }

    @Override
    public final void run() {
        LxOpenPlugin.runInstall(this.plugin, this.done, this.apk, this.url, this.call);
    }
}
