/*
 * Applies the outcome of a verification-code request to the activity's UI. On success it stores
 * the captcha and token on the activity, shows the code input and relabels the button. On failure
 * it re-enables the button, restores its label and shows a short toast with the error.
 */
package app.proxy;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * UI 更新任务：处理验证码发送成功或失败的结果。
 */
public final class SmsCodeResultTask implements Runnable {

    public final boolean success;
    public final MainActivity activity;
    public final String captcha;
    public final Ref.ObjectRef tokenRef;
    public final String errorMessage;

    public SmsCodeResultTask(boolean success, MainActivity activity,
                             String captcha, Ref.ObjectRef tokenRef,
                             String errorMessage) {
        this.success = success;
        this.activity = activity;
        this.captcha = captcha;
        this.tokenRef = tokenRef;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        if (this.success) {
            // State is stored before any view is touched, so it is kept even if a view below turns
            // out to be unassigned.
            this.activity.smsCaptcha = this.captcha;
            // Assumes tokenRef and its field element are set, and that element is a String; otherwise the cast
            // or the access throws.
            this.activity.captchaToken = (String) this.tokenRef.element;
            View smsCodeInput = this.activity.edtSmsCode;
            if (smsCodeInput == null) {
                // This call always throws, naming the unassigned view, so the following throw null
                // is never reached.
                Intrinsics.throwUninitializedPropertyAccessException("edtSmsCode");
                throw null;
            }
            smsCodeInput.setVisibility(View.VISIBLE);
            TextView sendSmsBtn = this.activity.btnGetCode;
            if (sendSmsBtn == null) {
                Intrinsics.throwUninitializedPropertyAccessException("btnGetCode");
                throw null;
            }
            // The success path leaves the button's enabled state as it was and only changes its
            // label.
            sendSmsBtn.setText("已发送");
            return;
        }
        View sendSmsBtn2 = this.activity.btnGetCode;
        if (sendSmsBtn2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnGetCode");
            throw null;
        }
        sendSmsBtn2.setEnabled(true);
        TextView sendSmsBtn3 = this.activity.btnGetCode;
        if (sendSmsBtn3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnGetCode");
            throw null;
        }
        sendSmsBtn3.setText("获取验证码");
        String msg = this.errorMessage;
        // A null error message falls back to "发送失败".
        if (msg == null) {
            msg = "发送失败";
        }
        Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show();
    }
}
