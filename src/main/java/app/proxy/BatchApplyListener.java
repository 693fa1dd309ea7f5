package app.proxy;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.Iterator;

import kotlin.text.StringsKt;

import util.InputUtil;

/**
 * Applies one set of form values to every checked proxy. An empty field or unchecked radio means
 * "keep the old value", so only the filled-in parts change.
 */
public final class BatchApplyListener implements DialogInterface.OnClickListener {

    public final EditText remarkField;
    public final EditText hostField;
    public final EditText portField;
    public final EditText userField;
    public final EditText passField;
    public final EditText tagField;
    public final EditText noteField;
    public final EditText expireField;
    public final RadioGroup modeGroup;
    public final RadioButton httpRadio;
    public final RadioButton socksRadio;
    public final RadioGroup typeGroup;
    public final RadioButton tunnelRadio;
    public final RadioButton apiRadio;
    public final MainActivity activity;

    public BatchApplyListener(EditText remarkField, EditText hostField, EditText portField, EditText userField,
                       EditText passField, EditText tagField, EditText noteField, EditText expireField,
                       RadioGroup modeGroup, RadioButton httpRadio, RadioButton socksRadio,
                       RadioGroup typeGroup, RadioButton tunnelRadio, RadioButton apiRadio,
                       MainActivity activity) {
        this.remarkField = remarkField;
        this.hostField = hostField;
        this.portField = portField;
        this.userField = userField;
        this.passField = passField;
        this.tagField = tagField;
        this.noteField = noteField;
        this.expireField = expireField;
        this.modeGroup = modeGroup;
        this.httpRadio = httpRadio;
        this.socksRadio = socksRadio;
        this.typeGroup = typeGroup;
        this.tunnelRadio = tunnelRadio;
        this.apiRadio = apiRadio;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String remark = InputUtil.textOf(remarkField);
        String host = InputUtil.textOf(hostField);
        String port = InputUtil.textOf(portField);
        String user = InputUtil.textOf(userField);
        // The password is read raw, without readText, so its surrounding whitespace is kept. Any
        // non-empty text, even spaces, replaces the old password.
        String pass = passField.getText().toString();
        String tag = InputUtil.textOf(tagField);
        String note = InputUtil.textOf(noteField);
        String expireStr = StringsKt.trim(expireField.getText().toString()).toString();
        // Text that is not a number gives null, and the old extractInterval is kept. For example,
        // "30" sets 30, while "" or "abc" leaves it unchanged.
        Integer newExpire = StringsKt.toIntOrNull(expireStr);

        int modeId = modeGroup.getCheckedRadioButtonId();
        // If neither radio is checked, the value is null and each item keeps its own type. The
        // same rule applies to the mode below.
        String newIpType = (modeId == httpRadio.getId()) ? "HTTP" : (modeId == socksRadio.getId()) ? "SOCKS5" : null;

        int typeId = typeGroup.getCheckedRadioButtonId();
        String newApiType = (typeId == tunnelRadio.getId()) ? "TUNNEL" : (typeId == apiRadio.getId()) ? "API" : null;

        Iterator it = activity.checkedIndices.iterator();
        while (it.hasNext()) {
            int idx = ((Number) it.next()).intValue();
            // Checked indices that are past the end of the list are skipped, not treated as
            // errors.
            if (idx < activity.proxyList.size()) {
                ProxyItem old = (ProxyItem) activity.proxyList.get(idx);
                // The tag field feeds expireDate and the note field feeds apiUrl. The trailing
                // arguments are always passed as these fixed values.
                activity.proxyList.set(idx, ProxyItem.copy(
                        old,
                        remark.length() == 0 ? old.name : remark,
                        newApiType != null ? newApiType : old.mode,
                        newIpType != null ? newIpType : old.type,
                        host.length() == 0 ? old.host : host,
                        port.length() == 0 ? old.port : port,
                        user.length() == 0 ? old.username : user,
                        pass.length() > 0 ? pass : old.password,
                        tag.length() == 0 ? old.expireDate : tag,
                        note.length() == 0 ? old.apiUrl : note,
                        newExpire != null ? newExpire.intValue() : old.extractInterval,
                        0, null, null, 0, 15360));
            }
        }
        // Changes are saved before the list view is refreshed.
        activity.saveProxyList();
        activity.refreshProxyList();
    }
}
