/*
 * Exposes a Capacitor plugin named LxPerms that declares the notification permission under the
 * alias "notifications". The page checks and requests it through Capacitor's own checkPermissions
 * and requestPermissions; without it LxInbox drops the alerts.
 */
package asia.mics.lmsnext;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
    name = "LxPerms",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class LxPermsPlugin extends Plugin {
}
