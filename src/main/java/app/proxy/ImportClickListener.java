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
    public final RadioButton passwordButton;
    public final RadioGroup dedupGroup;
    public final RadioButton timeButton;
    public final EditText hoursField;
    public final String user;
    public final String packMark;
    public final String host;
    public final String apiKey;
    public final MainActivity activity2;
    public final TimestampFormatter formatter;
    public final long expiryTime;
    public final String proxyName;

    public ImportClickListener(EditText countField, MainActivity activity, RadioGroup authGroup, RadioButton passwordButton, RadioGroup dedupGroup, RadioButton timeButton, EditText hoursField, String user, String packMark, String host, String apiKey, MainActivity activity2, TimestampFormatter formatter, long expiryTime, String proxyName) {
        this.countField = countField;
        this.activity = activity;
        this.authGroup = authGroup;
        this.passwordButton = passwordButton;
        this.dedupGroup = dedupGroup;
        this.timeButton = timeButton;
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
    public final void onClick(DialogInterface dialogInterface, int i) {
        Integer V = StringsKt.toIntOrNull(StringsKt.trim(countField.getText().toString()).toString());
        if (V == null || V.intValue() < 1 || V.intValue() > 200) {
            Toast.makeText(activity, "提取数量需为1-200", 0).show();
            return;
        }
        String str = authGroup.getCheckedRadioButtonId() == passwordButton.getId() ? "password" : "whitelist";
        String str2 = dedupGroup.getCheckedRadioButtonId() == timeButton.getId() ? "time" : "smart";
        Integer V2 = str2.equals("time") ? StringsKt.toIntOrNull(StringsKt.trim(hoursField.getText().toString()).toString()) : null;
        int intValue = V2 != null ? V2.intValue() : 1;
        Pair pair = str.equals("password") ? new Pair(user, packMark) : new Pair("", "");
        String str3 = (String) pair.getFirst();
        String str4 = (String) pair.getSecond();
        String str5 = str.equals("password") ? "user&showpwd=2" : "ip";
        String d = "http://" + host + "/api/get_proxy?api_key=" + apiKey + "&pack_mark=" + packMark + "&count=" + V
                + "&isp=&return_type=txt&sep=1&auth_type=" + str5;
        String d2 = str2.equals("time") ? d.concat("&unique=1") : d;
        ArrayList arrayList = activity2.proxyList;
        String str6 = proxyName;
        Iterator it = arrayList.iterator();
        int i3 = 0;
        while (true) {
            if (!it.hasNext()) {
                i3 = -1;
                break;
            }
            ProxyItem item = (ProxyItem) it.next();
            if (Objects.equals(item.name, str6) && Objects.equals(item.mode, "API")) {
                break;
            } else {
                i3++;
            }
        }
        if (i3 >= 0) {
            ArrayList arrayList2 = activity2.proxyList;
            arrayList2.set(i3, ProxyItem.copy((ProxyItem) arrayList2.get(i3), null, null, null, null, null, str3, str4, (String) formatter.invoke(Long.valueOf(expiryTime)), d2, 0, V, str, str2, intValue, 543));
        } else {
            String expiry = (String) formatter.invoke(Long.valueOf(expiryTime));
            activity2.proxyList.add(new ProxyItem(str6, "API", "SOCKS5", "", "", str3, str4, expiry, d2, 60, V.intValue(), str, str2, intValue));
        }
        activity2.saveProxyList();
        activity2.refreshProxyList();
        Toast.makeText(activity, "已导入API代理「" + str6 + "」", 0).show();
    }
}
