package app.proxy;

import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.text.StringsKt;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import util.InputUtil;

/**
 * The proxy dialog's test, run off the UI thread: tunnel mode connects through the proxy, API mode
 * fetches the API URL and reports the first proxy it answers; the result goes to ConnectionTestTask.
 */
public final class ProxyTestTask implements Runnable {
    public final Button button;
    public final EditText hostInput;
    public final EditText portInput;
    public final EditText userInput;
    public final EditText passInput;
    public final EditText apiUrlInput;
    public final RadioButton httpRadio;
    public final RadioButton apiRadio;
    public final RadioGroup protocolGroup;
    public final RadioGroup typeGroup;
    public final TextView resultView;
    public final MainActivity activity;

    public ProxyTestTask(Button button, EditText hostInput, EditText portInput, EditText userInput, EditText passInput, EditText apiUrlInput, RadioButton httpRadio, RadioButton apiRadio, RadioGroup protocolGroup, RadioGroup typeGroup, TextView resultView, MainActivity activity) {
        this.button = button;
        this.hostInput = hostInput;
        this.portInput = portInput;
        this.userInput = userInput;
        this.passInput = passInput;
        this.apiUrlInput = apiUrlInput;
        this.httpRadio = httpRadio;
        this.apiRadio = apiRadio;
        this.protocolGroup = protocolGroup;
        this.typeGroup = typeGroup;
        this.resultView = resultView;
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean apiMode = typeGroup.getCheckedRadioButtonId() == apiRadio.getId();
        String message;
        if (apiMode) {
            message = fetchFirstProxy(InputUtil.textOf(apiUrlInput));
        } else {
            Integer port = StringsKt.toIntOrNull(InputUtil.textOf(portInput));
            boolean isHttp = protocolGroup.getCheckedRadioButtonId() == httpRadio.getId();
            message = MainActivity.testProxyConnection(InputUtil.textOf(hostInput), port != null ? port : 0, isHttp,
                    InputUtil.textOf(userInput), passInput.getText().toString());
        }
        activity.runOnUiThread(new ConnectionTestTask(button, apiMode, message, resultView));
    }

    private String fetchFirstProxy(String apiUrl) {
        if (apiUrl.length() == 0) {
            return "提取失败: API地址为空";
        }
        try (Response response = activity.httpClient.newCall(new Request.Builder().url(apiUrl).build()).execute()) {
            ResponseBody body = response.body();
            String text = body != null ? body.string() : "";
            for (String line : text.split("\n")) {
                if (line.trim().length() > 0) {
                    // The service takes the first line as host:port; anything else is the API's error
                    return (line.trim().matches("[\\w.-]+:\\d+(:.*)?") ? "提取成功: " : "提取失败: ") + line.trim();
                }
            }
            return "提取失败: 返回为空 (HTTP " + response.code() + ")";
        } catch (Exception e) {
            return "提取失败: " + e.getMessage();
        }
    }
}
