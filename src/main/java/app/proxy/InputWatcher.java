/*
 * Saves the activity's filter settings after each edit in the watched input field. kind selects a
 * branch, but 0, 1 and every other value reach the same saveFilterSettings call.
 */
package app.proxy;

import android.text.Editable;
import android.text.TextWatcher;

import com.youhu.vpnproxy.app.MainActivity;

/**
 * 输入框的文本变化监听器，文本改变后保存过滤设置。
 */
public final class InputWatcher implements TextWatcher {

    public final int kind;
    public final MainActivity activity;

    public InputWatcher(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // The save runs once for each completed change, so typing a word triggers one save per
        // keystroke.
        switch (this.kind) {
            case 0:
                this.activity.saveFilterSettings();
                return;
            case 1:
            default:
                this.activity.saveFilterSettings();
                return;
        }
    }
}
