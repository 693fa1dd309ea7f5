/*
 * Runs a two-step whitelist editor. In mode 0, run performs a blocking GET of a host's ip_white
 * value with a bearer token, so it must run off the main thread; it then posts a mode 1 instance
 * to the UI thread. Mode 1 builds and shows an editing dialog holding the fetched text, an extra
 * button wired to ClickActions, and a save button handled by ExtractClickListener. Failures in
 * mode 0 are reported through ErrorToastRunnable instead of opening the dialog.
 */
package app.proxy;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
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

    /**
     * Mode 0 constructor: token is the JWT and whiteListText the product name. Only the parameter
     * order tells the two constructors apart.
     */
    public IpWhitelistTask(int hostId, String token, MainActivity activity, String whiteListText) {
        this.mode = 0;
        this.hostId = hostId;
        this.token = token;
        this.activity = activity;
        this.whiteListText = whiteListText;
    }

    /**
     * Mode 1 constructor, used by mode 0 itself once the fetch finishes.
     */
    public IpWhitelistTask(MainActivity activity, int hostId, String token, String whiteListText) {
        this.mode = 1;
        this.activity = activity;
        this.hostId = hostId;
        this.token = token;
        this.whiteListText = whiteListText;
    }

    @Override
    public final void run() {
        int hostId = this.hostId;
        String token = this.token;
        String whiteListText = this.whiteListText;
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    // The host id appears both in the path and as the id query parameter.
                    requestBuilder.url("https://www.panel.example/console/v1/yh_proxy_ip/host/" + hostId + "/ip_white?id=" + hostId);
                    requestBuilder.header("Authorization", "Bearer ".concat(token));
                    requestBuilder.method("GET", null);
                    Request request = requestBuilder.build();
                    OkHttpClient httpClient = mainActivity.httpClient;
                    Response response = httpClient.newCall(request).execute();
                    ResponseBody responseBody = response.body();
                    // A missing body becomes "", which makes the JSONObject constructor throw and
                    // lands in the catch below.
                    String responseText = responseBody != null ? responseBody.string() : "";
                    response.close();
                    JSONObject data = new JSONObject(responseText).optJSONObject("data");
                    // A missing data object or ip_white key leaves the editor empty rather than
                    // failing.
                    String ipWhite = data != null ? data.optString("ip_white", "") : null;
                    if (ipWhite == null) {
                        ipWhite = "";
                    }
                    // The product name moves into the token slot, where mode 1 uses it as the
                    // dialog title, and ipWhite becomes the editor text.
                    mainActivity.runOnUiThread(new IpWhitelistTask(mainActivity, hostId, whiteListText, ipWhite));
                    return;
                } catch (Exception e) {
                    // Any exception, network or JSON, is shown on the UI thread and no dialog
                    // opens.
                    mainActivity.runOnUiThread(new ErrorToastRunnable(mainActivity, e, 3));
                    return;
                }
            default:
                // Mode 1 creates views, so it must run on the UI thread, which the runOnUiThread
                // post in mode 0 provides.
                EditText editText = new EditText(mainActivity);
                editText.setText(whiteListText);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setMinLines(5);
                editText.setGravity(Gravity.TOP | Gravity.START);
                // Turning off horizontal scrolling lets long lines wrap inside the five-line
                // editor.
                editText.setHorizontallyScrolling(false);
                Button button = new Button(mainActivity);
                button.setText("一键添加本机IP");
                button.setTextSize(12.0f);
                button.setPadding(mainActivity.dpToPx(8), mainActivity.dpToPx(8), mainActivity.dpToPx(8), mainActivity.dpToPx(8));
                button.setTextColor(Color.parseColor("#FFFFFF"));
                button.setBackgroundColor(Color.parseColor("#6B9FFF"));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = mainActivity.dpToPx(8);
                button.setLayoutParams(layoutParams);
                button.setOnClickListener(new ClickActions(mainActivity, mainActivity, editText));
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(editText);
                linearLayout.addView(button);
                AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle("管理IP白名单 - ".concat(token)).setView(linearLayout).setNegativeButton("取消", null).create();
                // The save button is attached after create() because ExtractClickListener is
                // constructed with the dialog instance itself.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "保存", new ExtractClickListener(editText, mainActivity, hostId, dialog));
                dialog.show();
                return;
        }
    }
}
