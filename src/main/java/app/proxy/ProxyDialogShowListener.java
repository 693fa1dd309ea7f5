/*
 * Attaches click handlers to the proxy edit dialog's buttons when the dialog is shown. Save gets a
 * ProxySaveListener built from every form input plus isEdit, position and dialog. Close gets a
 * DialogButtonListener with code 4. Delete, when present, gets a ProxyDeleteListener for the same
 * position. All three handlers are made fresh on each show and share one dialog reference, so they
 * act on the same entry.
 */
package app.proxy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.youhu.vpnproxy.app.MainActivity;

public final class ProxyDialogShowListener implements DialogInterface.OnShowListener {

    /**
     * saveButton saves the form. It takes every input and radio group, plus isEdit and position,
     * so the save handler can either create an entry or overwrite the one at position.
     */
    public final Button saveButton;
    public final Button closeButton;
    public final Button deleteButton;
    public final RadioGroup typeGroup;
    public final RadioButton apiRadio;
    public final RadioGroup protocolGroup;
    public final RadioButton httpRadio;
    public final EditText etPort;
    public final EditText etName;
    public final EditText etHost;
    public final EditText etUser;
    public final EditText etPass;
    public final EditText etExpire;
    public final EditText etApiUrl;
    public final EditText etInterval;
    public final boolean isEdit;
    /**
     * Passed to the save and the delete handler. The delete handler also receives owner, a second
     * MainActivity reference, ahead of this one.
     */
    public final MainActivity activity;
    public final int position;
    public final AlertDialog dialog;
    /**
     * Used only by the delete handler.
     */
    public final MainActivity owner;

    public ProxyDialogShowListener(Button saveButton, Button closeButton, Button deleteButton,
                            RadioGroup typeGroup, RadioButton apiRadio, RadioGroup protocolGroup, RadioButton httpRadio,
                            EditText etPort, EditText etName, EditText etHost, EditText etUser, EditText etPass,
                            EditText etExpire, EditText etApiUrl, EditText etInterval,
                            boolean isEdit, MainActivity activity, int position, AlertDialog dialog, MainActivity owner) {
        this.saveButton = saveButton;
        this.closeButton = closeButton;
        this.deleteButton = deleteButton;
        this.typeGroup = typeGroup;
        this.apiRadio = apiRadio;
        this.protocolGroup = protocolGroup;
        this.httpRadio = httpRadio;
        this.etPort = etPort;
        this.etName = etName;
        this.etHost = etHost;
        this.etUser = etUser;
        this.etPass = etPass;
        this.etExpire = etExpire;
        this.etApiUrl = etApiUrl;
        this.etInterval = etInterval;
        this.isEdit = isEdit;
        this.activity = activity;
        this.position = position;
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Nothing here dismisses the dialog; each handler receives the dialog reference and acts
        // on it itself.
        saveButton.setOnClickListener(new ProxySaveListener(typeGroup, apiRadio, protocolGroup, httpRadio,
                etPort, etName, etHost, etUser, etPass, etExpire, etApiUrl, etInterval,
                isEdit, activity, position, dialog));
        // The close handler is chosen by code 4 and holds only the dialog.
        closeButton.setOnClickListener(new dialogs.DialogButtonListener(4, dialog));
        // deleteButton may be null, for example when the dialog layout has no such button. In that
        // case no delete handler is attached.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new ProxyDeleteListener(dialog, owner, activity, position));
        }
    }
}
