package app.proxy;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.youhu.vpnproxy.app.MainActivity;

import base.UnitValue;
import fn.Fn2;
import fn.Fn3;
import support.ObjectHolder;

public final class CaptchaCallback implements Fn2, Fn3 {
    public final MainActivity activity;
    public final Object target;
    public final ObjectHolder ref;

    public CaptchaCallback(MainActivity mainActivity, Object obj, ObjectHolder objectHolder) {
        this.activity = mainActivity;
        this.target = obj;
        this.ref = objectHolder;
    }

    @Override
    public void apply(Object bitmap, Object token, String error) {
        Bitmap bmp = (Bitmap) bitmap;
        String tkn = (String) token;
        int i = MainActivity.DEFAULT_MODE;
        this.activity.runOnUiThread(new UiUpdateTask(bmp, (ImageView) this.target, this.ref, tkn));
    }

    @Override
    public Object apply(Object success, Object message) {
        boolean booleanValue = (Boolean) success;
        String msg = (String) message;
        int i = MainActivity.DEFAULT_MODE;
        ObjectHolder ref = this.ref;
        MainActivity activity = this.activity;
        String target = (String) this.target;
        activity.runOnUiThread(new ResultUiTask(booleanValue, activity, target, ref, msg));
        return UnitValue.INSTANCE;
    }
}
