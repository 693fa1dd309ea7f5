/*
 * Makes daemon threads named "ConnTracker-Cleanup", so ConnTracker's cleanup thread never keeps
 * the JVM from exiting.
 */
package app.model;

import java.util.concurrent.ThreadFactory;

public final class CleanupThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ConnTracker-Cleanup");
        thread.setDaemon(true);
        return thread;
    }
}
