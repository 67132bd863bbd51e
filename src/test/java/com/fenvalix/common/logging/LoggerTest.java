package com.fenvalix.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void entriesReachTheLogAtTheirLevelsUnlessAFilterRefusesThem() {
        // Refuses only messages that start with "refused by test".
        Logger.addFilter((timestamp, level, tag, message, throwable) -> !message.startsWith("refused by test"));
        IllegalStateException failure = new IllegalStateException("boom");

        Logger.logDebug("d");
        Logger.logInfo("i");
        Logger.logWarning("w", failure);
        Logger.logSevere("refused by test", failure);
        Logger.logSevere("e");

        List<ShadowLog.LogItem> items = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // ShadowLog also holds entries from other code, so only this test's messages are kept.
            if (Set.of("d", "i", "w", "refused by test", "e").contains(item.msg)) {
                items.add(item);
            }
        }
        // Five entries were logged and one was refused, leaving four.
        assertEquals(4, items.size());
        assertEquals(Log.DEBUG, items.get(0).type);
        assertEquals(Log.INFO, items.get(1).type);
        assertEquals(Log.WARN, items.get(2).type);
        assertSame(failure, items.get(2).throwable);
        assertEquals(Log.ERROR, items.get(3).type);
        // logSevere with only a message passes no throwable.
        assertNull(items.get(3).throwable);
        // Every entry carries the same tag.
        assertEquals(items.get(0).tag, items.get(3).tag);
    }
}
