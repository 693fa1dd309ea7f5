/*
 * Starts a proxy test from the edit form without blocking the UI. A click disables the test
 * button, shows a testing label and clears the previous result in grey. It then hands every
 * captured form view and the activity to a ProxyTestTask on a new thread.
 */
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
 * Holds the form's views so the worker task can read the inputs and write the outcome.
 */
public final class TestButtonListener implements View.OnClickListener {
    public final Button testButton;
    public final TextView tvTestResult;
    public final RadioGroup radioProtocol;
    public final RadioButton radioHttp;
    public final EditText etProxyHost;
    public final MainActivity activity;
    public final EditText etPort;
    public final RadioGroup typeGroup;
    public final EditText etProxyUsername;
    public final RadioButton radioApi;
    public final EditText etProxyPassword;
    public final EditText etApiUrl;

    public TestButtonListener(Button testButton, EditText etProxyHost, EditText etPort, EditText etProxyUsername, EditText etProxyPassword, EditText etApiUrl, RadioButton radioHttp, RadioButton radioApi, RadioGroup radioProtocol, RadioGroup typeGroup, TextView tvTestResult, MainActivity activity) {
        this.testButton = testButton;
        this.etProxyHost = etProxyHost;
        this.etPort = etPort;
        this.etProxyUsername = etProxyUsername;
        this.etProxyPassword = etProxyPassword;
        this.etApiUrl = etApiUrl;
        this.radioHttp = radioHttp;
        this.radioApi = radioApi;
        this.radioProtocol = radioProtocol;
        this.typeGroup = typeGroup;
        this.tvTestResult = tvTestResult;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        // Disabling the button stops a second test from starting while this one runs. The button
        // is passed to the task along with the other views.
        this.testButton.setEnabled(false);
        this.testButton.setText("测试中...");
        this.tvTestResult.setText("");
        // The result area is reset to grey, so an earlier pass or fail colour doesn't carry over.
        this.tvTestResult.setTextColor(Color.parseColor("#888888"));
        // A fresh thread per click lets onClick return at once while the test runs.
        new Thread(new ProxyTestTask(this.testButton, this.etProxyHost, this.etPort, this.etProxyUsername, this.etProxyPassword, this.etApiUrl, this.radioHttp, this.radioApi, this.radioProtocol, this.typeGroup, this.tvTestResult, this.activity)).start();
    }
}
