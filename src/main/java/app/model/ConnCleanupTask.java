package app.model;

// Small task selected by kind; kind 9 is ConnTracker's periodic cleanup
public final class ConnCleanupTask implements Runnable {
    public final int kind;
    public final Object target;

    public ConnCleanupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9: {
                // Drops entries idle longer than the tracker's idle timeout
                ConnTracker tracker = (ConnTracker) target;
                long now = System.currentTimeMillis();
                tracker.connections.values().removeIf(entry -> now - ((ConnEntry) entry).timestamp > tracker.idleTimeoutMillis);
                return;
            }
            default:
                return;
        }
    }
}
