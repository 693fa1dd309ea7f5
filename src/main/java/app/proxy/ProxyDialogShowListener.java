package app.proxy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.youhu.vpnproxy.app.MainActivity;

/**
 * Wires the dialog's buttons once it is shown. Buttons handed in from the dialog only get
 * listeners here, after show.
 */
public final class ProxyDialogShowListener implements DialogInterface.OnShowListener {

    /**
     * fetchButton saves the form. It takes every input and radio group, plus isEdit and position,
     * so the save handler can either create an entry or overwrite the one at position.
     */
    public final Button fetchButton;
    public final Button closeButton;
    public final Button importButton;
    public final RadioGroup typeGroup;
    public final RadioButton httpRadio;
    public final RadioGroup protocolGroup;
    public final RadioButton socksRadio;
    public final EditText remarkInput;
    public final EditText hostInput;
    public final EditText portInput;
    public final EditText userInput;
    public final EditText passInput;
    public final EditText tagInput;
    public final EditText noteInput;
    public final EditText expireInput;
    public final boolean isEdit;
    public final MainActivity activity;
    public final int position;
    public final AlertDialog dialog;
    /**
     * activity and owner are separate fields. The save handler gets activity, and the delete
     * handler gets both.
     */
    public final MainActivity owner;

    public ProxyDialogShowListener(Button fetchButton, Button closeButton, Button importButton,
                            RadioGroup typeGroup, RadioButton httpRadio, RadioGroup protocolGroup, RadioButton socksRadio,
                            EditText remarkInput, EditText hostInput, EditText portInput, EditText userInput, EditText passInput,
                            EditText tagInput, EditText noteInput, EditText expireInput,
                            boolean isEdit, MainActivity activity, int position, AlertDialog dialog, MainActivity owner) {
        this.fetchButton = fetchButton;
        this.closeButton = closeButton;
        this.importButton = importButton;
        this.typeGroup = typeGroup;
        this.httpRadio = httpRadio;
        this.protocolGroup = protocolGroup;
        this.socksRadio = socksRadio;
        this.remarkInput = remarkInput;
        this.hostInput = hostInput;
        this.portInput = portInput;
        this.userInput = userInput;
        this.passInput = passInput;
        this.tagInput = tagInput;
        this.noteInput = noteInput;
        this.expireInput = expireInput;
        this.isEdit = isEdit;
        this.activity = activity;
        this.position = position;
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The listener is built on each show, so it reads the fields' contents at click time, not
        // at show time.
        fetchButton.setOnClickListener(new ProxySaveListener(typeGroup, httpRadio, protocolGroup, socksRadio,
                remarkInput, hostInput, portInput, userInput, passInput, tagInput, noteInput, expireInput,
                isEdit, activity, position, dialog));
        closeButton.setOnClickListener(new dialogs.DialogButtonListener(4, dialog));
        // importButton may be null, for example when the dialog layout has no such button. In that
        // case no delete handler is attached.
        if (importButton != null) {
            importButton.setOnClickListener(new ProxyDeleteListener(dialog, owner, activity, position));
        }
    }
}
