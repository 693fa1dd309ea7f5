/*
 * Dialog button handler. It reads the entered whitelist text and, if a login token is stored,
 * starts a ProxyTask thread with the host id, token, activity, text and dialog.
 */
package app.proxy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ExtractClickListener implements DialogInterface.OnClickListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final int hostId;
    public final MainActivity activity;

    public ExtractClickListener(EditText input, MainActivity activity, int hostId, AlertDialog dialog) {
        this.input = input;
        this.activity = activity;
        this.hostId = hostId;
        this.dialog = dialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        String whiteList = input.getText().toString();
        AlertDialog alertDialog = this.dialog;
        // ProxyTask receives the stored dialog, not the callback's DialogInterface argument, so
        // that field must be non-null when the listener is built.
        Intrinsics.checkNotNull(alertDialog);
        SharedPreferences prefs = activity.prefs;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        String jwt = prefs.getString("youhu_jwt", "");
        // getString may yield null, so the value is normalised to empty. An empty token only shows
        // a login-prompt toast and starts nothing.
        if (jwt == null) {
            jwt = "";
        }
        if (jwt.length() == 0) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            new Thread(new ProxyTask(hostId, jwt, activity, whiteList, alertDialog)).start();
        }
    }
}
