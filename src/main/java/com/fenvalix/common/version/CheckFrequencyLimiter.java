/*
 * Rate-limits a repeated check by keeping the time of the last allowed check in the default
 * SharedPreferences. shouldCheckNow reads that time, compares it against the interval and stores
 * the current time whenever it allows a check.
 */
package com.fenvalix.common.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CheckFrequencyLimiter {

    private final long recheckMillisInterval;
    private final Context context;

    public CheckFrequencyLimiter(Context context, long recheckSecondsInterval) {
        this.context = context;
        // Seconds are converted to milliseconds; for example, 86400 becomes 86,400,000.
        this.recheckMillisInterval = recheckSecondsInterval * 1000;
    }

    public boolean shouldCheckNow() {
        long lastCheckTime = getLastCheckTime();
        long currentTime = System.currentTimeMillis();
        boolean result = false;
        // With no stored time the default of 0 lets the first call pass. The comparison is strict,
        // and the time is saved when a check is allowed, not when it later succeeds.
        if (currentTime > lastCheckTime + recheckMillisInterval) {
            saveLastCheckTime(currentTime);
            result = true;
        }
        return result;
    }

    private synchronized void saveLastCheckTime(long currentTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
		ed.putLong("market_private_last_check_time", currentTime);
		ed.commit();
    }

    private synchronized long getLastCheckTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("market_private_last_check_time", 0);
    }

}
