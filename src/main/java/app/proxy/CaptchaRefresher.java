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
    public final ObjectRef imageRef;

    public CaptchaRefresher(MainActivity activity, ImageView imageView, ObjectRef imageRef) {
        this.activity = activity;
        this.imageView = imageView;
        this.imageRef = imageRef;
    }

    public final Object refresh() {
        activity.runInBackground(new CaptchaCallback(activity, imageView, imageRef));
        return Unit.INSTANCE;
    }
}
