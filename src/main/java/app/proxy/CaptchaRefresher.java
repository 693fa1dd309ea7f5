/*
 * Holds the activity, the captcha view and the token ref, so a captcha reload can be started later
 * on demand. refresh returns Unit.INSTANCE, following Kotlin's convention for a function with no
 * result.
 */
package app.proxy;

import android.widget.ImageView;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Starts a captcha reload in the background; the result arrives later through CaptchaCallback.
 */
public final class CaptchaRefresher {
    public final MainActivity activity;
    public final ImageView imageView;
    public final ObjectRef tokenRef;

    public CaptchaRefresher(MainActivity activity, ImageView imageView, ObjectRef tokenRef) {
        this.activity = activity;
        this.imageView = imageView;
        this.tokenRef = tokenRef;
    }

    public final Object refresh() {
        activity.runInBackground(new CaptchaCallback(activity, imageView, tokenRef));
        return Unit.INSTANCE;
    }
}
