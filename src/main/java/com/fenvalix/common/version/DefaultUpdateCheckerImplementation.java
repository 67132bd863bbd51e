/*
 * Decides whether to start a background version check, and starts one if so.
 * asynchronousUpdateCheck needs both the stored enabled flag and the once-a-day limiter to agree,
 * then runs a VersionCheckingAsyncTask with the caller's callback. The flag is kept in the default
 * SharedPreferences under market_update_checks.
 */
package com.fenvalix.common.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DefaultUpdateCheckerImplementation {

    /** One day. */
    private static final long DEFAULT_MINIMUM_CHECK_INTERVAL_IN_SECONDS = 24 * 60 * 60;

    private CheckFrequencyLimiter checkFrequencyLimiter;

    private final UpdateChecker updateChecker;
    private final Context context;
    private Boolean updateCheckingEnabled;

    public DefaultUpdateCheckerImplementation(Context context) {
        this.context = context;
        this.updateChecker = new UpdateChecker(context, new GaeMarketVersionFetcher(context.getPackageName()));
        this.checkFrequencyLimiter = new CheckFrequencyLimiter(context, DEFAULT_MINIMUM_CHECK_INTERVAL_IN_SECONDS);
    }

    public boolean asynchronousUpdateCheck(INewVersionCallback callback) {
        boolean asyncCheckStarted = false;
        // Because && stops at a false first operand, the limiter is consulted, and its time
        // recorded, only when checking is enabled. A false return means no callback will be
        // invoked.
        if (isUpdateCheckingEnabled() && checkFrequencyLimiter.shouldCheckNow()) {
            VersionCheckingAsyncTask task = new VersionCheckingAsyncTask(updateChecker, callback);
            task.execute();
            asyncCheckStarted = true;
        }
        return asyncCheckStarted;
    }

    public synchronized void setUpdateCheckingEnabled(boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("market_update_checks", enabled);
        ed.commit();
    }

    private synchronized boolean isUpdateCheckingEnabled() {
        // The flag is read from preferences once, defaulting to true, and cached in the field for
        // later calls.
        if (updateCheckingEnabled == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            updateCheckingEnabled = prefs.getBoolean("market_update_checks", true);
        }
        return updateCheckingEnabled;
    }


}
