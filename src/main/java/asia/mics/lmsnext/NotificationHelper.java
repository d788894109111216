/*
 * Builds the app's notification channels: "default" at default importance, "lx_alerts" at high
 * importance, or any id at a chosen importance. It also sets a few job and configuration fields.
 * The classes and members it touches exist only from API 26, so callers must check the SDK version
 * before reaching these methods.
 */
package asia.mics.lmsnext;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.res.Configuration;

// Wrappers for framework calls added in API 26.
public abstract class NotificationHelper {
    public static NotificationChannel createDefaultChannel() {
        return new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
    }

    // user-facing channel name, in English and Hindi.
    public static NotificationChannel createAlertsChannel() {
        return new NotificationChannel("lx_alerts",
            "Approvals and alerts / मंज़ूरी और सूचनाएँ", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Note the argument order: importance comes first here, but last in the NotificationChannel
     * constructor.
     */
    public static NotificationChannel createChannel(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannel getAlertsChannel(NotificationManager nm) {
        // Returns null until a channel with the id lx_alerts has been created, so callers need a
        // null check.
        return nm.getNotificationChannel("lx_alerts");
    }

    public static NotificationChannel createMediumChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    // -- jobs -------------------------------------------------------------------

    public static void noop() {}

    public static void setDefaultDescription(NotificationChannel c) {
        c.setDescription("Default");
    }

    public static void setWorkDescription(NotificationChannel c) {
        c.setDescription("Work waiting for you in LMS Next");
    }

    /**
     * Each builder setter only records a condition; the job still has to be built and scheduled by
     * the caller.
     */
    public static void requireStorageNotLow(JobInfo.Builder b, boolean v) {
        b.setRequiresStorageNotLow(v);
    }

    public static void requireBatteryNotLow(JobInfo.Builder b, boolean v) {
        b.setRequiresBatteryNotLow(v);
    }

    // -- config -----------------------------------------------------------------

    public static void setColorMode(Configuration c, int mode) {
        // colorMode is a public field with no setter, so it is written directly.
        c.colorMode = mode;
    }
}
