/*
 * Applies a finished login to the UI. The login button is restored on both paths. On success the
 * activity's dialog is dismissed and cleared, the account is remembered and the login button state
 * is refreshed. On failure an error toast is shown, the captcha image and input are cleared, and a
 * new image is requested in the background.
 */
package app.proxy;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.jvm.internal.Ref.ObjectRef;

public final class LoginResultHandler implements Runnable {
    public final Button loginButton;
    public final boolean success;
    public final MainActivity activity;
    public final String account;
    public final String errorMessage;
    public final ObjectRef captchaImage;
    public final ObjectRef captchaInput;

    public LoginResultHandler(Button button, boolean success, MainActivity activity, String account, String errorMessage, ObjectRef captchaImage, ObjectRef captchaInput) {
        this.loginButton = button;
        this.success = success;
        this.activity = activity;
        this.account = account;
        this.errorMessage = errorMessage;
        this.captchaImage = captchaImage;
        this.captchaInput = captchaInput;
    }

    @Override
    public final void run() {
        Button button = this.loginButton;
        // Done before branching, so the button is usable again whatever the outcome.
        button.setEnabled(true);
        button.setText("登 录");
        if (this.success) {
            Dialog dialog = this.activity.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            // Cleared even when it was already null, so later code sees no open dialog.
            this.activity.dialog = null;
            Toast.makeText(this.activity, "登录成功", Toast.LENGTH_SHORT).show();
            SharedPreferences sharedPreferences = this.activity.prefs;
            // Only the account is kept: the jwt stands for the login, and a password saved by an
            // earlier version is removed
            sharedPreferences.edit().putString("youhu_account", this.account).remove("youhu_password").apply();
            this.activity.updateLoginButton();
            return;
        }
        // A null errorMessage falls back to the generic failure text.
        Toast.makeText(this.activity, this.errorMessage != null ? this.errorMessage : "登录失败", Toast.LENGTH_SHORT).show();
        ObjectRef captchaImage = this.captchaImage;
        Object object = captchaImage.element;
        ((ImageView) object).setImageBitmap(null);
        Object input = this.captchaInput.element;
        ((EditText) input).setText("");
        // The new image is loaded on a background thread through CaptchaImageCallback, which
        // shares the same captchaImage reference that was just cleared.
        this.activity.runInBackground(new CaptchaImageCallback(captchaImage, 1));
    }
}
