package com.fenvalix.common.logging;

import android.util.Log;

import com.fenvalix.common.logging.filter.Filter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes the library's log entries to Android's log under one tag. An entry is written only when
 * every registered filter accepts it.
 */
public final class Logger {

    private static final String TAG = "fenvalix";

    /**
     * Copy-on-write lets log iterate without a lock while filters are added; each add copies the
     * list.
     */
    private static final List<Filter> FILTERS = new CopyOnWriteArrayList<Filter>();

    private Logger() {
    }

    public static void addFilter(Filter filter) {
        FILTERS.add(filter);
    }

    public static void logDebug(String message) {
        log(Log.DEBUG, message, null);
    }

    public static void logInfo(String message) {
        log(Log.INFO, message, null);
    }

    public static void logWarning(String message) {
        log(Log.WARN, message, null);
    }

    public static void logWarning(String message, Throwable throwable) {
        log(Log.WARN, message, throwable);
    }

    public static void logSevere(String message) {
        log(Log.ERROR, message, null);
    }

    public static void logSevere(Throwable throwable) {
        // A null throwable gives the message "null".
        log(Log.ERROR, String.valueOf(throwable), throwable);
    }

    public static void logSevere(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    private static void log(int level, String message, Throwable throwable) {
        // Taken once, so every filter sees the same time.
        long timestamp = System.currentTimeMillis();
        // The first filter that refuses ends the call; with no filters every entry is written.
        for (Filter filter : FILTERS) {
            if (!filter.accepts(timestamp, level, TAG, message, throwable)) {
                return;
            }
        }
        switch (level) {
            case Log.DEBUG:
                Log.d(TAG, message, throwable);
                break;
            case Log.INFO:
                Log.i(TAG, message, throwable);
                break;
            case Log.WARN:
                Log.w(TAG, message, throwable);
                break;
            // Log.ERROR and any other level, such as VERBOSE, are written as errors.
            default:
                Log.e(TAG, message, throwable);
        }
    }
}
