/*
 * Posts a connection-test result back to the screen. It re-enables the test button, restores its
 * label for the API or the proxy test, and shows the message in green when it contains the success
 * word and in red otherwise.
 */
package app.proxy;

import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import kotlin.text.StringsKt;

public final class ConnectionTestTask implements Runnable {
    public final Button button;
    public final boolean apiMode;
    public final String message;
    public final TextView resultView;

    public ConnectionTestTask(Button button, boolean apiMode, String message, TextView resultView) {
        this.button = button;
        this.apiMode = apiMode;
        this.message = message;
        this.resultView = resultView;
    }

    @Override
    public final void run() {
        Button testBtn = button;
        testBtn.setEnabled(true);
        testBtn.setText(apiMode ? "测试提取" : "测试代理");
        String text = message;
        // A case-sensitive substring match (ignoreCase is false). Any message without the word,
        // including an empty one, is shown as a failure.
        boolean isSuccess = StringsKt.contains(text, "成功", false);
        TextView resultView = this.resultView;
        if (isSuccess) {
            resultView.setTextColor(Color.parseColor("#4CAF50"));
        } else {
            resultView.setTextColor(Color.parseColor("#F44336"));
        }
        resultView.setText(text);
    }
}
