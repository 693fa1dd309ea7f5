/*
 * Shows a short toast on the activity with the exception's message after a prefix picked by kind.
 * Kinds 0 and 1 share a network-error prefix, 2 uses a whitelist-save-failure prefix, and any
 * other value uses a whitelist-fetch-failure prefix.
 */
package app.proxy;

import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

public final class ErrorToastRunnable implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final Exception error;

    public ErrorToastRunnable(MainActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        // If getMessage returns null, string concatenation renders it as the word null, so the
        // toast ends with "null".
        switch (kind) {
            case 0: {
                MainActivity owner = activity;
                Throwable err = error;
                Toast.makeText(owner, "网络错误: " + err.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                MainActivity owner = activity;
                Throwable err = error;
                Toast.makeText(owner, "网络错误: " + err.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: {
                MainActivity owner = activity;
                Throwable err = error;
                Toast.makeText(owner, "保存白名单失败: " + err.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                MainActivity owner = activity;
                Throwable err = error;
                Toast.makeText(owner, "获取白名单失败: " + err.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
