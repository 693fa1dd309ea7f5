package app.proxy;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.text.StringsKt;

import util.InputUtil;

/**
 * Click handler for the proxy dialog's save button. It builds a proxy from the form, then either
 * replaces the entry at editIndex or appends a new one.
 */
public final class ProxySaveListener implements View.OnClickListener {
    public final RadioGroup typeGroup;
    public final RadioButton apiRadio;
    public final RadioGroup protocolGroup;
    public final RadioButton httpRadio;
    public final EditText portInput;
    public final EditText nameInput;
    public final EditText hostInput;
    public final EditText userInput;
    public final EditText passwordInput;
    public final EditText expireInput;
    public final EditText apiUrlInput;
    public final EditText intervalInput;
    public final boolean editing;
    public final MainActivity activity;
    public final int editIndex;
    public final AlertDialog dialog;

    public ProxySaveListener(RadioGroup typeGroup, RadioButton apiRadio, RadioGroup protocolGroup,
                             RadioButton httpRadio, EditText portInput, EditText nameInput,
                             EditText hostInput, EditText userInput, EditText passwordInput,
                             EditText expireInput, EditText apiUrlInput, EditText intervalInput,
                             boolean editing, MainActivity activity, int editIndex,
                             AlertDialog dialog) {
        this.typeGroup = typeGroup;
        this.apiRadio = apiRadio;
        this.protocolGroup = protocolGroup;
        this.httpRadio = httpRadio;
        this.portInput = portInput;
        this.nameInput = nameInput;
        this.hostInput = hostInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.expireInput = expireInput;
        this.apiUrlInput = apiUrlInput;
        this.intervalInput = intervalInput;
        this.editing = editing;
        this.activity = activity;
        this.editIndex = editIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The mode is API only when the API radio is the checked one. Any other choice, including
        // none, counts as TUNNEL.
        boolean isApi = typeGroup.getCheckedRadioButtonId() == apiRadio.getId();
        String mode = isApi ? "API" : "TUNNEL";
        String protocol = protocolGroup.getCheckedRadioButtonId() == httpRadio.getId() ? "HTTP" : "SOCKS5";
        // Port and host are blanked in API mode, and the API URL is blanked otherwise. A stale
        // value from the hidden mode is therefore never saved.
        String port = isApi ? "" : InputUtil.textOf(portInput);
        String name = InputUtil.textOf(nameInput);
        String host = isApi ? "" : InputUtil.textOf(hostInput);
        String user = InputUtil.textOf(userInput);
        String password = passwordInput.getText().toString();
        String expireDate = InputUtil.textOf(expireInput);
        String apiUrl = isApi ? InputUtil.textOf(apiUrlInput) : "";

        // The interval defaults to 30. It is read only in API mode.
        int interval = 30;
        if (isApi) {
            String intervalText = StringsKt.trim(intervalInput.getText().toString()).toString();
            // If the text is empty or not an integer, the result is null and the default of 30
            // stays.
            Integer intervalValue = StringsKt.toIntOrNull(intervalText);
            if (intervalValue != null) {
                interval = intervalValue;
            }
        }

        // 15360: the four parameters after the interval keep their defaults
        ProxyItem proxy = new ProxyItem(name, mode, protocol, host, port, user, password, expireDate, apiUrl,
                interval, 15360);

        // A required field is missing: the API URL in API mode, or the host otherwise. Returning
        // here leaves the dialog open and the list unchanged.
        if (isApi ? proxy.apiUrl.length() == 0 : host.length() == 0) {
            return;
        }

        // The name serves as the display name. An empty name falls back to a numbered default.
        String displayName = name;
        if (displayName.length() == 0) {
            // The number is 1-based. Editing index 2 gives 3. Adding to a list of 4 gives 5.
            displayName = InputUtil.defaultName("代理", editing ? editIndex + 1 : activity.proxyList.size() + 1);
        }
        // 16382: every field except the name is taken over unchanged
        ProxyItem savedProxy = ProxyItem.copy(proxy, displayName, null, null, null, null, null, null, null, null,
                0, 0, null, null, 0, 16382);

        // editIndex must be a valid position in proxyList when editing, or set() throws.
        if (editing) {
            activity.proxyList.set(editIndex, savedProxy);
            activity.selectedIndex = editIndex;
        } else {
            activity.proxyList.add(savedProxy);
            // The new entry is appended last, so its index is size - 1.
            activity.selectedIndex = activity.proxyList.size() - 1;
        }

        // The list and selection are saved before the UI is refreshed and the dialog closes.
        activity.saveProxyList();
        activity.saveSelectedIndex();
        activity.refreshProxyList();
        dialog.dismiss();
    }
}
