package app.proxy;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.youhu.vpnproxy.app.MainActivity;

/**
 * Holds the proxy form's views and starts a connection test from their values on a background
 * thread.
 */
public final class TestButtonListener implements View.OnClickListener {
    public final Button tvTestStatus;
    public final TextView tvTestResult;
    public final RadioGroup radioProtocol;
    public final RadioButton radioHttp;
    public final EditText etProxyhost;
    public final MainActivity activity;
    public final EditText etPort;
    public final RadioGroup authGroup;
    public final EditText etProxyUsername;
    public final RadioButton radioAuth;
    public final EditText etProxyPassword;
    public final EditText etIp;

    public TestButtonListener(Button button, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, RadioButton radioButton, RadioButton radioButton2, RadioGroup radioGroup, RadioGroup radioGroup2, TextView textView, MainActivity mainActivity) {
        this.tvTestStatus = button;
        this.etProxyhost = editText;
        this.etPort = editText2;
        this.etProxyUsername = editText3;
        this.etProxyPassword = editText4;
        this.etIp = editText5;
        this.radioHttp = radioButton;
        this.radioAuth = radioButton2;
        this.radioProtocol = radioGroup;
        this.authGroup = radioGroup2;
        this.tvTestResult = textView;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View it) {
        // The button is disabled and relabelled before the thread starts so a second tap cannot
        // start a parallel test; nothing in this class enables it again.
        this.tvTestStatus.setEnabled(false);
        this.tvTestStatus.setText("测试中...");
        this.tvTestResult.setText("");
        // The old result is cleared and set to grey so a stale outcome is not shown during the
        // test.
        this.tvTestResult.setTextColor(Color.parseColor("#888888"));
        // The test runs on a new thread because the network work must stay off the UI thread; the
        // views are passed so the task can read the form and report back.
        new Thread(new ProxyTestTask(this.tvTestStatus, this.etProxyhost, this.etPort, this.etProxyUsername, this.etProxyPassword, this.etIp, this.radioHttp, this.radioAuth, this.radioProtocol, this.authGroup, this.tvTestResult, this.activity)).start();
    }
}
