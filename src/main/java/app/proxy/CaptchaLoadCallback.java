/*
 * Handles a captcha fetch and reports both outcomes on the ImageView held in a shared ObjectRef. A
 * bitmap is shown and the view made visible. A null bitmap hides the view with GONE, so it takes
 * no layout space, and shows a short toast on the activity. Unlike CaptchaImageCallback, a failure
 * is visible to the user.
 */
package app.proxy;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import callbacks.ImageCallback;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class CaptchaLoadCallback implements ImageCallback {
    public final ObjectRef imageRef;
    public final MainActivity activity;

    public CaptchaLoadCallback(ObjectRef imageRef, MainActivity activity) {
        this.imageRef = imageRef;
        this.activity = activity;
    }

    @Override
    public final void onResult(Object bitmap, Object token, String error) {
        Bitmap img = (Bitmap) bitmap;
        String tokenText = (String) token;
        // Throws if the token is null, before either branch runs, even though the token is not
        // used afterwards.
        Intrinsics.checkNotNullParameter(tokenText, "<unused var>");
        if (img != null) {
            Object imgCaptcha = imageRef.element;
            if (imgCaptcha == null) Intrinsics.throwUninitializedPropertyAccessException("imgCaptcha");
            ((ImageView) imgCaptcha).setImageBitmap(img);
            imgCaptcha = imageRef.element;
            if (imgCaptcha == null) Intrinsics.throwUninitializedPropertyAccessException("imgCaptcha");
            ((ImageView) imgCaptcha).setVisibility(View.VISIBLE);
        } else {
            Object imgCaptcha = imageRef.element;
            if (imgCaptcha == null) Intrinsics.throwUninitializedPropertyAccessException("imgCaptcha");
            ((ImageView) imgCaptcha).setVisibility(View.GONE);
            Toast.makeText(activity, "验证码加载失败", Toast.LENGTH_SHORT).show();
        }
    }
}
