/*
 * Holds a concurrent connection map and two timeout settings. At construction it schedules a
 * ConnCleanupTask with this tracker on a single daemon thread from CleanupThreadFactory, so each
 * new tracker starts its own executor.
 */
package app.model;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ConnTracker {
    public final ConcurrentHashMap connections = new ConcurrentHashMap<>();
    public final long idleTimeoutMillis;
    public final long cleanupIntervalMillis;

    public ConnTracker() {
        // 120000 ms is two minutes and 60000 ms is one.
        this.idleTimeoutMillis = 120000L;
        this.cleanupIntervalMillis = 60000L;
        // Runs the periodic cleanup task on a daemon thread every 30 seconds
        Executors.newSingleThreadScheduledExecutor(new CleanupThreadFactory())
                .scheduleWithFixedDelay(new ConnCleanupTask(9, this), 30L, 30L, TimeUnit.SECONDS);
    }
}
