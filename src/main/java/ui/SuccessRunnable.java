package ui;

import android.app.AlertDialog;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

/** Posted when the IP whitelist was saved: a toast, then the dialog closes. */
public final class SuccessRunnable implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int kind;

    public SuccessRunnable(MainActivity activity, AlertDialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Must run on the main thread, since it shows a toast and dismisses a dialog.
        Toast.makeText(activity, "白名单保存成功", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }
}
