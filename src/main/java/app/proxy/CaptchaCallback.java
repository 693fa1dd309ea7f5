package app.proxy;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.youhu.vpnproxy.app.MainActivity;

import callbacks.ImageCallback;
import kotlin.Unit;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class CaptchaCallback implements ImageCallback {
    public final MainActivity activity;
    public final Object target;
    public final ObjectRef ref;

    public CaptchaCallback(MainActivity mainActivity, Object obj, ObjectRef objectHolder) {
        this.activity = mainActivity;
        this.target = obj;
        this.ref = objectHolder;
    }

    @Override
    public void onResult(Object bitmap, Object token, String error) {
        Bitmap bmp = (Bitmap) bitmap;
        String tkn = (String) token;
        this.activity.runOnUiThread(new UiUpdateTask(bmp, (ImageView) this.target, this.ref, tkn));
    }

    public Object onResult(Object success, Object message) {
        boolean booleanValue = (Boolean) success;
        String msg = (String) message;
        ObjectRef ref = this.ref;
        MainActivity activity = this.activity;
        String target = (String) this.target;
        activity.runOnUiThread(new SmsCodeResultTask(booleanValue, activity, target, ref, msg));
        return Unit.INSTANCE;
    }
}
