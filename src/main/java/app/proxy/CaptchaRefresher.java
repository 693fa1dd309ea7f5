package app.proxy;

import android.widget.ImageView;

import com.youhu.vpnproxy.app.MainActivity;

import callbacks.Producer;
import state.CoroutineState;
import support.ObjectRef;

/**
 * Starts a captcha reload in the background. It reports itself suspended, because the result
 * arrives later through CaptchaCallback.
 */
public final class CaptchaRefresher implements Producer {
    public final MainActivity activity;
    public final ImageView imageView;
    public final ObjectRef imageRef;

    public CaptchaRefresher(MainActivity activity, ImageView imageView, ObjectRef imageRef) {
        this.activity = activity;
        this.imageView = imageView;
        this.imageRef = imageRef;
    }

    @Override
    public final Object produce() {
        activity.runInBackground(new CaptchaCallback(activity, imageView, imageRef));
        return CoroutineState.SUSPENDED;
    }
}
