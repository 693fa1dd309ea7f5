package app.proxy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.youhu.vpnproxy.app.MainActivity;

/**
 * Replaces the positive button's click handling after the dialog is shown.
 */
public final class PositiveButtonShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;
    public final EditText tokenInput;
    public final MainActivity activity;

    public PositiveButtonShowListener(AlertDialog dialog, EditText tokenInput, MainActivity activity) {
        this.dialog = dialog;
        this.tokenInput = tokenInput;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dlg) {
        // The positive button only exists after show, and setting the
        // listener directly stops the dialog from closing automatically.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new ClickActions(tokenInput, activity, dialog, 2));
    }
}
