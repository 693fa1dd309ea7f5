/*
 * Handles the positive button of the SMS captcha dialog. With a non-empty captcha, it disables the
 * get-code button and shows a sending label. It then starts SendSmsCodeTask on a new thread with
 * the phone, the current captcha token and the typed captcha, and CaptchaCallback receives the
 * outcome.
 */
package app.proxy;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import util.InputUtil;

public final class SmsSendClickListener implements DialogInterface.OnClickListener {
    public final EditText captchaInput;
    public final MainActivity activity;
    public final String phone;
    public final ObjectRef tokenRef;

    public SmsSendClickListener(EditText captchaInput, MainActivity activity, String phone,
                                ObjectRef tokenRef) {
        this.captchaInput = captchaInput;
        this.activity = activity;
        this.phone = phone;
        this.tokenRef = tokenRef;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String captcha = InputUtil.textOf(captchaInput);
        // An empty captcha returns silently, with no toast, and leaves the button as it was.
        if (captcha.length() == 0) return;
        View btnGetCode = activity.btnGetCode;
        if (btnGetCode == null) Intrinsics.throwUninitializedPropertyAccessException("btnGetCode");
        btnGetCode.setEnabled(false);
        TextView btnGetCodeText = activity.btnGetCode;
        if (btnGetCodeText == null) Intrinsics.throwUninitializedPropertyAccessException("btnGetCode");
        btnGetCodeText.setText("发送中…");
        // The token is read from the ref now, not at construction, so any value written to the ref
        // after this listener was built is the one sent.
        String token = (String) tokenRef.element;
        CaptchaCallback callback = new CaptchaCallback(activity, captcha, tokenRef);
        new Thread(new SendSmsCodeTask(activity, callback, phone, token, captcha)).start();
    }
}
