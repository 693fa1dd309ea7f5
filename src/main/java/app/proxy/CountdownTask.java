/*
 * Ticks the activity's extract countdown once per second on mainHandler. Each run decrements
 * extractCountdown, clamps it at zero, redraws the status, and reposts itself while time remains.
 * Both kinds run identical steps.
 */
package app.proxy;

import com.youhu.vpnproxy.app.MainActivity;

public final class CountdownTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public CountdownTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // Starting from 3, runs at 1 s, 2 s and 3 s leave 2, 1 and 0. The run that reaches
                // zero redraws but does not repost, which ends the chain. Removing this task from
                // the handler also stops it.
                int remaining = mainActivity.extractCountdown - 1;
                mainActivity.extractCountdown = remaining;
                if (remaining < 0) {
                    mainActivity.extractCountdown = 0;
                }
                mainActivity.updateStatusView();
                if (mainActivity.extractCountdown > 0) {
                    mainActivity.mainHandler.postDelayed(this, 1000L);
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                int remaining = mainActivity.extractCountdown - 1;
                mainActivity.extractCountdown = remaining;
                if (remaining < 0) {
                    mainActivity.extractCountdown = 0;
                }
                mainActivity.updateStatusView();
                if (mainActivity.extractCountdown > 0) {
                    mainActivity.mainHandler.postDelayed(this, 1000L);
                    return;
                }
                return;
            }
        }
    }
}
