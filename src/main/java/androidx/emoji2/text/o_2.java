package androidx.emoji2.text;

import app.model.ConnEntry;
import app.model.ConnTracker;

// Small task selected by kind; kind 9 is ConnTracker's periodic cleanup
public final class o_2 implements Runnable {
    public final int kind;
    public final Object target;

    public o_2(int kind, Object target) {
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
