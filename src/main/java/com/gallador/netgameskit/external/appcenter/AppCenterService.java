/*
 * Starts App Center crash reporting for the app and connects it to native code, then answers
 * questions about the last session's crash and sends user id and custom property updates. init
 * must run once an activity is available from ActivityLocator, since it takes the application from
 * that activity. Within init, start comes first, then the crash listener is set, then the minidump
 * folder is fetched. The folder arrives later through a future and is passed to the native crash
 * listener. didCrashLastSession and getLastSessionCrashDetails read App Center futures and block
 * until they resolve.
 */
package com.gallador.netgameskit.external.appcenter;

import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.CustomProperties;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;
import com.microsoft.appcenter.utils.async.AppCenterFuture;
import com.gallador.ogk.ActivityLocator;

import java.util.Arrays;

public class AppCenterService {
    private static final String LOG_TAG = "AppCenterService_java";

    // ======================================================================================//
    /// @brief Static initialisation.
    // ======================================================================================//
    public static void init(String in_appSecret) {
        // Passing Crashes.class starts only the crash reporting module with the given app secret.
        AppCenter.start(ActivityLocator.getActivity().getApplication(), in_appSecret, Crashes.class);

        Crashes.setListener(new CrashesListener() {
            @Override
            public boolean shouldProcess(ErrorReport report) {
                // Returning true lets every crash report through with no filtering.
                return true;
            }

            @Override
            public boolean shouldAwaitUserConfirmation() {
                // Returning false means reports are sent without asking the user first.
                return false;
            }

            @Override
            public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
                // The native side supplies the log text, which is attached as one file named
                // crashLog.txt to each report sent.
                String crashLog = getCrashLog();
                ErrorAttachmentLog attachment = ErrorAttachmentLog.attachmentWithText(crashLog, "crashLog.txt");
                return Arrays.asList(attachment);
            }

            @Override
            public void onBeforeSending(ErrorReport report) {
            }

            @Override
            public void onSendingFailed(ErrorReport report, Exception e) {
            }

            @Override
            public void onSendingSucceeded(ErrorReport report) {
            }
        });

        // Once the minidump directory is known, hand it to the native crash listener.
        AppCenterFuture<String> minidumpDirectoryTask = Crashes.getMinidumpDirectory();
        // The consumer runs whenever the future resolves, which may be after init has returned.
        AppCenterConsumer<String> handle = new AppCenterConsumer<String>() {
            public void accept(String minidumpDirectory) {
                // The native listener is set up only when App Center reports a folder; a null
                // result leaves native crashes without a listener.
                if (minidumpDirectory != null) {
                    setupNativeCrashesListener(minidumpDirectory);
                }
            }
        };
        minidumpDirectoryTask.thenAccept(handle);
    }

    public static boolean didCrashLastSession() {
        AppCenterFuture<Boolean> crashReportFuture = Crashes.hasCrashedInLastSession();
        // get() blocks the calling thread until App Center answers.
        return crashReportFuture.get();
    }

    /**
     * Plain holder for crash details returned to the caller; each field starts as an empty string,
     * so a caller never sees null from the fields the constructor sets.
     */
    public static class AppCenterServiceCrashInfo  {
        // process & overall crash reason
        public String crashReason;
        // time crashed
        public String crashTime;
        // time the app started
        public String appStartTime;

        public AppCenterServiceCrashInfo() {
            crashReason = "";
            appStartTime = "";
            crashTime = "";
        }
    }

    public static AppCenterServiceCrashInfo getLastSessionCrashDetails() {
        AppCenterServiceCrashInfo crashInfo = new AppCenterServiceCrashInfo();

        AppCenterFuture<ErrorReport> crashReportFuture = Crashes.getLastSessionCrashReport();
        // Blocks like didCrashLastSession until the report is available.
        ErrorReport crashReport = crashReportFuture.get();
        // No report when the last session did not crash: every field stays empty.
        if (crashReport == null) {
            return crashInfo;
        }
        // The full stack trace text serves as the crash reason.
        crashInfo.crashReason = crashReport.getStackTrace();

        // Each time is copied only if the report has one; otherwise that field keeps its empty
        // default.
        if (crashReport.getAppStartTime() != null) {
            crashInfo.appStartTime = crashReport.getAppStartTime().toString();
        }

        if (crashReport.getAppErrorTime() != null) {
            crashInfo.crashTime = crashReport.getAppErrorTime().toString();
        }

        return crashInfo;
    }

    public static void setPlayerId(String in_forId) {
        Log.d("AppCenterService_java", "Setting player id: " + in_forId);
        // App Center attaches this id to the reports and logs that follow.
        AppCenter.setUserId(in_forId);
    }

    // ======================================================================================//
    /// @brief Called when the attached Properties map has a float value added to it.
    // ======================================================================================//
    public static void setFloatValue(float in_value, String in_key) {
        // Each call builds a fresh property set holding just this one key, so setting "level" to 3
        // and then "coins" to 50 sends two separate updates of one key each.
        CustomProperties properties = new CustomProperties();
        properties.set(in_key, in_value);
        AppCenter.setCustomProperties(properties);
    }

    // ======================================================================================//
    /// @brief Called when the attached Properties map has a integer value added to it.
    // ======================================================================================//
    public static void setIntValue(int in_value, String in_key) {
        CustomProperties properties = new CustomProperties();
        properties.set(in_key, in_value);
        AppCenter.setCustomProperties(properties);
    }

    // ======================================================================================//
    /// @brief Called when the attached Properties map has a boolean value added to it.
    // ======================================================================================//
    public static void setBoolValue(boolean in_value, String in_key) {
        CustomProperties properties = new CustomProperties();
        properties.set(in_key, in_value);
        AppCenter.setCustomProperties(properties);
    }

    // ======================================================================================//
    /// @brief Called when the attached Properties map has a string value added to it.
    // ======================================================================================//
    public static void setStringValue(String in_value, String in_key) {
        CustomProperties properties = new CustomProperties();
        properties.set(in_key, in_value);
        AppCenter.setCustomProperties(properties);
    }

    public static void crash() {
        // Produces a deliberate crash through App Center, which the listener above then processes.
        Crashes.generateTestCrash();
    }

    /**
     * Both methods are implemented in native code; getCrashLog feeds the report attachment and
     * setupNativeCrashesListener receives the minidump folder.
     */
    native private static String getCrashLog();
    native private static void setupNativeCrashesListener(String in_folder);
}
