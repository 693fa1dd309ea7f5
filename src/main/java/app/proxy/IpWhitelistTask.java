package app.proxy;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.youhu.vpnproxy.app.MainActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class IpWhitelistTask implements Runnable {
    public final MainActivity activity;
    public final int hostId;
    public final int mode;
    // Mode 0: the JWT; mode 1: the product name shown in the dialog title.
    public final String token;
    // Mode 0: the product name; mode 1: the current IP whitelist.
    public final String whiteListText;

    public IpWhitelistTask(int i, String str, MainActivity mainActivity, String str2) {
        this.mode = 0;
        this.hostId = i;
        this.token = str;
        this.activity = mainActivity;
        this.whiteListText = str2;
    }

    public IpWhitelistTask(MainActivity mainActivity, int i, String str, String str2) {
        this.mode = 1;
        this.activity = mainActivity;
        this.hostId = i;
        this.token = str;
        this.whiteListText = str2;
    }

    @Override
    public final void run() {
        int i = this.hostId;
        String str = this.token;
        String str2 = this.whiteListText;
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url("https://www.panel.example/console/v1/yh_proxy_ip/host/" + i + "/ip_white?id=" + i);
                    requestBuilder.header("Authorization", "Bearer ".concat(str));
                    requestBuilder.method("GET", null);
                    Request request = requestBuilder.build();
                    OkHttpClient httpClient = mainActivity.httpClient;
                    Response response = httpClient.newCall(request).execute();
                    ResponseBody responseBody = response.body();
                    String str3 = responseBody != null ? responseBody.string() : "";
                    response.close();
                    JSONObject optJSONObject = new JSONObject(str3).optJSONObject("data");
                    String optString = optJSONObject != null ? optJSONObject.optString("ip_white", "") : null;
                    if (optString == null) {
                        optString = "";
                    }
                    mainActivity.runOnUiThread(new IpWhitelistTask(mainActivity, i, str2, optString));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new ErrorToastRunnable(mainActivity, e, 3));
                    return;
                }
            default:
                EditText editText = new EditText(mainActivity);
                editText.setText(str2);
                editText.setInputType(131073);
                editText.setMinLines(5);
                editText.setGravity(8388659);
                editText.setHorizontallyScrolling(false);
                Button button = new Button(mainActivity);
                button.setText("一键添加本机IP");
                button.setTextSize(12.0f);
                button.setPadding(mainActivity.dpToPx(8), mainActivity.dpToPx(8), mainActivity.dpToPx(8), mainActivity.dpToPx(8));
                button.setTextColor(Color.parseColor("#FFFFFF"));
                button.setBackgroundColor(Color.parseColor("#6B9FFF"));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.topMargin = mainActivity.dpToPx(8);
                button.setLayoutParams(layoutParams);
                button.setOnClickListener(new ClickActions(mainActivity, mainActivity, editText));
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(1);
                linearLayout.addView(editText);
                linearLayout.addView(button);
                AlertDialog create = new AlertDialog.Builder(mainActivity).setTitle("管理IP白名单 - ".concat(str)).setView(linearLayout).setNegativeButton("取消", null).create();
                create.setButton(-1, "保存", new ExtractClickListener(editText, mainActivity, i, create));
                create.show();
                return;
        }
    }
}
