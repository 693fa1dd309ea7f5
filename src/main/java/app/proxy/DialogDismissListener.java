/*
 * Clears the activity's dialog field whenever the dialog is dismissed, by any means, so the
 * activity no longer holds the closed dialog.
 */
package app.proxy;

import android.content.DialogInterface;

import com.youhu.vpnproxy.app.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public DialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.dialog = null;
    }
}
