/*
 * Runnable carrying UI work for two cases chosen by kind: showing a freshly loaded captcha image,
 * or showing the update dialog. Each constructor packs its arguments into the shared owner,
 * target, extra and text fields, and run casts them back according to kind.
 */
package app.proxy;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.youhu.vpnproxy.app.MainActivity;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class UiUpdateTask implements Runnable {
    public final int kind;

    public final Object owner;

    public final Serializable extra;

    public final Object target;

    public final String text;

    public UiUpdateTask(MainActivity activity, String version, String notes, String url) {
        this.kind = 1;
        this.owner = activity;
        this.text = version;
        this.target = notes;
        this.extra = url;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                Bitmap bitmap = (Bitmap) this.owner;
                // A null bitmap leaves both the previous image and the stored captcha id
                // untouched. On success, the id is written to the shared holder after the image is
                // set.
                if (bitmap != null) {
                    ((ImageView) this.target).setImageBitmap(bitmap);
                    ((ObjectRef) this.extra).element = this.text;
                    return;
                }
                return;
            }
            default: {
                // Kind 1 builds the update dialog. The title is the fixed prefix plus the version,
                // and the message is the notes, or a default when the notes are empty. The
                // positive button hands url to UpdateClickListener; the negative button has no
                // listener and just closes the dialog.
                Intrinsics.checkNotNull(this.text);
                String notes = (String) this.target;
                Intrinsics.checkNotNull(notes);
                final String url = (String) this.extra;
                final MainActivity activity = (MainActivity) this.owner;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                StringBuilder title = new StringBuilder("发现新版本 v");
                title.append(this.text);
                String message = "发现新版本，是否立即更新？";
                if (notes.length() != 0) {
                    message = notes;
                }
                builder.setTitle(title.toString()).setMessage(message).setPositiveButton("立即更新", new UpdateClickListener(activity, url)).setNegativeButton("稍后再说", null).show();
                return;
            }
        }
    }

    public UiUpdateTask(Bitmap bitmap, ImageView imageView, ObjectRef tokenRef, String captchaId) {
        this.kind = 0;
        this.owner = bitmap;
        this.target = imageView;
        this.extra = tokenRef;
        this.text = captchaId;
    }
}
