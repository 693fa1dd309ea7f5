/*
 * Click handler that dismisses the AlertDialog given at construction, whatever view was clicked.
 */
package dialogs;

import android.app.AlertDialog;
import android.view.View;

/** The proxy dialog's close button: dismisses the dialog. */
public final class DialogButtonListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;

    public DialogButtonListener(int kind, AlertDialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
