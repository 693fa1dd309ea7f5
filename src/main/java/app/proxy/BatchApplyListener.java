/*
 * Applies one dialog's form values to every proxy entry whose index is in the activity's
 * checkedIndices, then saves and redraws the list. A text field replaces the matching ProxyItem
 * field only when it is non-empty. A radio group takes effect only when one of its two known
 * buttons is checked. The interval takes effect only when it parses as an integer. In every other
 * case the entry keeps its old value. The activity's proxyList is rewritten in place, one slot per
 * checked index.
 */
package app.proxy;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.Iterator;

import kotlin.text.StringsKt;

import util.InputUtil;

public final class BatchApplyListener implements DialogInterface.OnClickListener {

    public final EditText remarkField;
    public final EditText hostField;
    public final EditText portField;
    public final EditText userField;
    public final EditText passField;
    public final EditText expireDateField;
    public final EditText apiUrlField;
    public final EditText intervalField;
    public final RadioGroup protocolGroup;
    public final RadioButton httpRadio;
    public final RadioButton socksRadio;
    public final RadioGroup typeGroup;
    public final RadioButton tunnelRadio;
    public final RadioButton apiRadio;
    /**
     * Owns proxyList and checkedIndices, which onClick reads and rewrites, and the save and
     * refresh calls that finish the batch.
     */
    public final MainActivity activity;

    public BatchApplyListener(EditText remarkField, EditText hostField, EditText portField, EditText userField,
                       EditText passField, EditText expireDateField, EditText apiUrlField, EditText intervalField,
                       RadioGroup protocolGroup, RadioButton httpRadio, RadioButton socksRadio,
                       RadioGroup typeGroup, RadioButton tunnelRadio, RadioButton apiRadio,
                       MainActivity activity) {
        this.remarkField = remarkField;
        this.hostField = hostField;
        this.portField = portField;
        this.userField = userField;
        this.passField = passField;
        this.expireDateField = expireDateField;
        this.apiUrlField = apiUrlField;
        this.intervalField = intervalField;
        this.protocolGroup = protocolGroup;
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
        // The password is read raw, without textOf, so its surrounding whitespace is kept. Any
        // non-empty text, even spaces, replaces the old password.
        String pass = passField.getText().toString();
        String expireDate = InputUtil.textOf(expireDateField);
        String apiUrl = InputUtil.textOf(apiUrlField);
        // The interval text is trimmed before parsing, so " 30 " gives 30. An empty field or text
        // like "abc" makes toIntOrNull return null, which keeps each entry's own interval.
        String intervalStr = StringsKt.trim(intervalField.getText().toString()).toString();
        Integer newInterval = StringsKt.toIntOrNull(intervalStr);

        int protocolId = protocolGroup.getCheckedRadioButtonId();
        // If neither known button is checked, getCheckedRadioButtonId returns -1 and newType stays
        // null, so each entry keeps its own type. The mode mapping below works the same way.
        String newType = (protocolId == httpRadio.getId()) ? "HTTP" : (protocolId == socksRadio.getId()) ? "SOCKS5" : null;

        int typeId = typeGroup.getCheckedRadioButtonId();
        String newMode = (typeId == tunnelRadio.getId()) ? "TUNNEL" : (typeId == apiRadio.getId()) ? "API" : null;

        // Indices are used exactly as stored. One at or past the list size is skipped rather than
        // throwing: index 5 in a 3-item list changes nothing.
        Iterator it = activity.checkedIndices.iterator();
        while (it.hasNext()) {
            int idx = ((Number) it.next()).intValue();
            if (idx < activity.proxyList.size()) {
                ProxyItem old = activity.proxyList.get(idx);
                // The expireDate field feeds expireDate and the apiUrl field feeds apiUrl. The trailing
                // arguments are always passed as these fixed values.
                activity.proxyList.set(idx, ProxyItem.copy(
                        old,
                        remark.length() == 0 ? old.name : remark,
                        newMode != null ? newMode : old.mode,
                        newType != null ? newType : old.type,
                        host.length() == 0 ? old.host : host,
                        port.length() == 0 ? old.port : port,
                        user.length() == 0 ? old.username : user,
                        pass.length() > 0 ? pass : old.password,
                        expireDate.length() == 0 ? old.expireDate : expireDate,
                        apiUrl.length() == 0 ? old.apiUrl : apiUrl,
                        newInterval != null ? newInterval.intValue() : old.extractInterval,
                        0, null, null, 0, 15360));
            }
        }
        // Saving comes before refreshing, so the stored list and the shown list both hold the
        // batch result. This also runs when no index matched.
        activity.saveProxyList();
        activity.refreshProxyList();
    }
}
