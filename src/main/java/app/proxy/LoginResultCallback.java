/*
 * Serves as the two-argument function given to LoginTask, called with a Boolean success flag and a
 * message. It casts both and, through runOnUiThread, hands them to LoginResultHandler with the
 * button, the account and the captcha refs. The task runs off the UI thread, and views may only be
 * touched on that thread.
 */
package app.proxy;

import android.widget.Button;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class LoginResultCallback implements Function2 {
    public final MainActivity activity;
    public final Button button;
    public final String account;
    public final ObjectRef captchaImageRef;
    public final ObjectRef captchaInputRef;

    public LoginResultCallback(MainActivity activity, Button button, String account,
                               ObjectRef captchaImageRef, ObjectRef captchaInputRef) {
        this.activity = activity;
        this.button = button;
        this.account = account;
        this.captchaImageRef = captchaImageRef;
        this.captchaInputRef = captchaInputRef;
    }

    @Override
    public final Object invoke(Object success, Object msg) {
        boolean ok = (Boolean) success;
        String message = (String) msg;
        activity.runOnUiThread(
                new LoginResultHandler(button, ok, activity, account, message, captchaImageRef,
                        captchaInputRef));
        return Unit.INSTANCE;
    }
}
