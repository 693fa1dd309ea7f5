/*
 * Bridges background results to the main thread. Each onResult casts its untyped arguments and
 * posts a UI task through the activity's runOnUiThread: one for an image with its token, one for a
 * success flag with a message.
 */
package app.proxy;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.youhu.vpnproxy.app.MainActivity;

import callbacks.ImageCallback;
import kotlin.Unit;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class CaptchaCallback implements ImageCallback {
    public final MainActivity activity;
    /**
     * Cast to ImageView by the three-argument onResult and to String by the two-argument one. An
     * instance therefore serves only the callback whose type matches; any other use throws
     * ClassCastException.
     */
    public final Object target;
    public final ObjectRef tokenRef;

    public CaptchaCallback(MainActivity activity, Object target, ObjectRef tokenRef) {
        this.activity = activity;
        this.target = target;
        this.tokenRef = tokenRef;
    }

    @Override
    public void onResult(Object bitmap, Object token, String error) {
        Bitmap bmp = (Bitmap) bitmap;
        String tkn = (String) token;
        this.activity.runOnUiThread(new UiUpdateTask(bmp, (ImageView) this.target, this.tokenRef, tkn));
    }

    public Object onResult(Object success, Object message) {
        boolean booleanValue = (Boolean) success;
        String msg = (String) message;
        ObjectRef tokenRef = this.tokenRef;
        MainActivity activity = this.activity;
        String target = (String) this.target;
        activity.runOnUiThread(new SmsCodeResultTask(booleanValue, activity, target, tokenRef, msg));
        // Returns Unit.INSTANCE so the method can serve as a Kotlin function result.
        return Unit.INSTANCE;
    }
}
