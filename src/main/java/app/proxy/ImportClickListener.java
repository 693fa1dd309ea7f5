/*
 * Turns the API extraction dialog's inputs into a stored proxy entry when the dialog's confirm
 * button is pressed. onClick validates the count, reads the authentication and de-duplication
 * choices, and builds the get_proxy URL. It then either replaces the first "API" entry with the
 * same name in activity2's proxyList or appends a new one, and finally saves and refreshes that
 * list. activity is used only for toasts.
 */
package app.proxy;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import kotlin.Pair;
import kotlin.text.StringsKt;

public final class ImportClickListener implements DialogInterface.OnClickListener {
    public final EditText countField;
    public final MainActivity activity;
    public final RadioGroup authGroup;
    public final RadioButton passwordRadio;
    public final RadioGroup dedupGroup;
    public final RadioButton timeRadio;
    public final EditText hoursField;
    public final String user;
    public final String packMark;
    public final String host;
    public final String apiKey;
    public final MainActivity activity2;
    public final TimestampFormatter formatter;
    public final long expiryTime;
    public final String proxyName;

    public ImportClickListener(EditText countField, MainActivity activity, RadioGroup authGroup, RadioButton passwordRadio, RadioGroup dedupGroup, RadioButton timeRadio, EditText hoursField, String user, String packMark, String host, String apiKey, MainActivity activity2, TimestampFormatter formatter, long expiryTime, String proxyName) {
        this.countField = countField;
        this.activity = activity;
        this.authGroup = authGroup;
        this.passwordRadio = passwordRadio;
        this.dedupGroup = dedupGroup;
        this.timeRadio = timeRadio;
        this.hoursField = hoursField;
        this.user = user;
        this.packMark = packMark;
        this.host = host;
        this.apiKey = apiKey;
        this.activity2 = activity2;
        this.formatter = formatter;
        this.expiryTime = expiryTime;
        this.proxyName = proxyName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Parses the trimmed count. Text that is not an int, such as "abc" or "", yields null and
        // is rejected by the range check below.
        Integer count = StringsKt.toIntOrNull(StringsKt.trim(countField.getText().toString()).toString());
        if (count == null || count.intValue() < 1 || count.intValue() > 200) {
            Toast.makeText(activity, "提取数量需为1-200", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any selection other than the password button, including none (-1), means whitelist
        // authentication.
        String authType = authGroup.getCheckedRadioButtonId() == passwordRadio.getId() ? "password" : "whitelist";
        String dedupMode = dedupGroup.getCheckedRadioButtonId() == timeRadio.getId() ? "time" : "smart";
        // Hours are read only in time mode. In smart mode, or when the field does not parse,
        // dedupHours falls back to 1. The value is stored on the entry, not sent in the URL.
        Integer hoursValue = dedupMode.equals("time") ? StringsKt.toIntOrNull(StringsKt.trim(hoursField.getText().toString()).toString()) : null;
        int dedupHours = hoursValue != null ? hoursValue.intValue() : 1;
        // Whitelist entries store an empty user and password; password entries use user and
        // packMark.
        Pair credentials = authType.equals("password") ? new Pair(user, packMark) : new Pair("", "");
        String authUser = (String) credentials.getFirst();
        String authPassword = (String) credentials.getSecond();
        String authParam = authType.equals("password") ? "user&showpwd=2" : "ip";
        // Example: host "h", apiKey "k", packMark "m", count 5 and whitelist give
        // h/api/get_proxy?api_key=k&pack_mark=m&count=5&isp=&return_type=txt&sep=1&auth_type=ip.
        // Password mode ends in auth_type=user&showpwd=2 instead.
        String baseUrl = "http://" + host + "/api/get_proxy?api_key=" + apiKey + "&pack_mark=" + packMark + "&count=" + count
                + "&isp=&return_type=txt&sep=1&auth_type=" + authParam;
        // Time mode adds &unique=1; smart mode leaves the URL as built.
        String apiUrl = dedupMode.equals("time") ? baseUrl.concat("&unique=1") : baseUrl;
        ArrayList proxyList = activity2.proxyList;
        String name = proxyName;
        // Linear search for the first entry whose name equals proxyName and whose mode is "API".
        // index ends as -1 when none matches.
        Iterator it = proxyList.iterator();
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                index = -1;
                break;
            }
            ProxyItem item = (ProxyItem) it.next();
            if (Objects.equals(item.name, name) && Objects.equals(item.mode, "API")) {
                break;
            } else {
                index++;
            }
        }
        // An existing match is replaced at the same index, so the list order is kept; otherwise a
        // new entry is appended at the end.
        if (index >= 0) {
            ArrayList list = activity2.proxyList;
            list.set(index, ProxyItem.copy((ProxyItem) list.get(index), null, null, null, null, null, authUser, authPassword, (String) formatter.invoke(Long.valueOf(expiryTime)), apiUrl, 0, count, authType, dedupMode, dedupHours, 543));
        } else {
            // The expiry goes through formatter, so an expiryTime of 0 stores an empty string.
            String expiry = (String) formatter.invoke(Long.valueOf(expiryTime));
            activity2.proxyList.add(new ProxyItem(name, "API", "SOCKS5", "", "", authUser, authPassword, expiry, apiUrl, 60, count.intValue(), authType, dedupMode, dedupHours));
        }
        // The list is saved before it is redrawn; both calls act on activity2.
        activity2.saveProxyList();
        activity2.refreshProxyList();
        Toast.makeText(activity, "已导入API代理「" + name + "」", Toast.LENGTH_SHORT).show();
    }
}
