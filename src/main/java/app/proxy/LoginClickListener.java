/*
 * Handles the login button. It reads the account, password, SMS code and captcha, checks the
 * fields the current mode needs, then disables the button and runs LoginTask on a new thread. The
 * mode comes from the shared ref set by the tab listeners, either "password" or "code".
 * LoginResultCallback receives the outcome, together with the button, the account and the captcha
 * image and input refs.
 */
package app.proxy;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import util.InputUtil;

public final class LoginClickListener implements View.OnClickListener {
    public final EditText accountInput;
    public final EditText passwordInput;
    public final MainActivity activity;
    public final ObjectRef modeRef;
    public final ObjectRef captchaInputRef;
    public final Button loginButton;
    public final ObjectRef captchaImageRef;

    public LoginClickListener(EditText accountInput, EditText passwordInput,
                              MainActivity activity, ObjectRef modeRef,
                              ObjectRef captchaInputRef, Button loginButton,
                              ObjectRef captchaImageRef) {
        this.accountInput = accountInput;
        this.passwordInput = passwordInput;
        this.activity = activity;
        this.modeRef = modeRef;
        this.captchaInputRef = captchaInputRef;
        this.loginButton = loginButton;
        this.captchaImageRef = captchaImageRef;
    }

    @Override
    public final void onClick(View v) {
        String account = InputUtil.textOf(accountInput);
        String password = InputUtil.textOf(passwordInput);
        EditText edtSmsCode = activity.edtSmsCode;
        if (edtSmsCode == null) Intrinsics.throwUninitializedPropertyAccessException("edtSmsCode");
        String smsCode = InputUtil.textOf(edtSmsCode);
        String captcha;
        // In code mode the captcha is the one the SMS code was requested with, not the text in
        // the captcha input.
        if (Intrinsics.areEqual(modeRef.element, "code")) {
            captcha = activity.smsCaptcha;
        } else {
            Object captchaInput = captchaInputRef.element;
            if (captchaInput == null) Intrinsics.throwUninitializedPropertyAccessException("edtCaptcha");
            captcha = InputUtil.textOf((EditText) captchaInput);
        }
        // Checks run in order and stop at the first failure, with one toast. The order is the
        // account, then the password (password mode only), then the SMS code (code mode only),
        // then the captcha in both modes. The wording of the account prompt follows the mode.
        if (account.length() == 0) {
            Toast.makeText(activity,
                    Intrinsics.areEqual(modeRef.element, "password") ? "请输入账号" : "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Intrinsics.areEqual(modeRef.element, "password") && password.length() == 0) {
            Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Intrinsics.areEqual(modeRef.element, "code") && smsCode.length() == 0) {
            Toast.makeText(activity, "请输入短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (captcha.length() == 0) {
            Toast.makeText(activity, "请输入图形验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling the button before the thread starts stops a second tap from launching a
        // parallel login while this one runs.
        loginButton.setEnabled(false);
        loginButton.setText("登录中…");
        // The mode and activity.captchaToken are read now on the UI thread and passed to the task
        // as values, so later changes to the ref or the field do not reach it.
        String mode = (String) modeRef.element;
        String token = activity.captchaToken;
        LoginResultCallback callback = new LoginResultCallback(activity, loginButton, account,
                captchaImageRef, captchaInputRef);
        new Thread(new LoginTask(activity, callback, mode, account, password, smsCode, captcha, token)).start();
    }
}
