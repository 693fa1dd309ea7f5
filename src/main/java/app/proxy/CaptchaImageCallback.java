/*
 * Puts a loaded captcha bitmap into the ImageView held in a shared ObjectRef, which is read on
 * each result, so the view can be assigned after this callback is built. Mode 0 only swaps the
 * bitmap, as when PasswordModeListener starts a reload on a view it has already made visible; any
 * other mode also sets the view VISIBLE. A null bitmap leaves the view untouched in both modes.
 */
package app.proxy;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import callbacks.ImageCallback;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class CaptchaImageCallback implements ImageCallback {
    public final int mode;
    public final ObjectRef imageRef;

    public CaptchaImageCallback(ObjectRef imageRef, int mode) {
        this.mode = mode;
        this.imageRef = imageRef;
    }

    @Override
    public final void onResult(Object bitmap, Object token, String error) {
        Bitmap img = (Bitmap) bitmap;
        String tokenText = (String) token;
        switch (mode) {
            case 0: {
                // The token argument must be non-null in both modes, even though it is unused.
                Intrinsics.checkNotNullParameter(tokenText, "<unused var>");
                if (img != null) {
                    // The ref is read on every call, not at construction; if the view has not been
                    // assigned yet, the Kotlin helper throws UninitializedPropertyAccessException
                    // naming imgCaptcha.
                    Object imgCaptcha = imageRef.element;
                    if (imgCaptcha == null) Intrinsics.throwUninitializedPropertyAccessException("imgCaptcha");
                    ((ImageView) imgCaptcha).setImageBitmap(img);
                }
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(tokenText, "<unused var>");
                if (img != null) {
                    Object imgCaptcha = imageRef.element;
                    if (imgCaptcha == null) Intrinsics.throwUninitializedPropertyAccessException("imgCaptcha");
                    ((ImageView) imgCaptcha).setImageBitmap(img);
                    imgCaptcha = imageRef.element;
                    if (imgCaptcha == null) Intrinsics.throwUninitializedPropertyAccessException("imgCaptcha");
                    ((ImageView) imgCaptcha).setVisibility(View.VISIBLE);
                }
                return;
            }
        }
    }
}
