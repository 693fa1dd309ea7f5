/*
 * Shows a short toast with the response's msg field, with the fallback picked by kind. Kinds 0 and
 * 1 show msg, or a fetch-failed default, as is. Any other kind adds a save-failed prefix and uses
 * an unknown-error default.
 */
package app.proxy;

import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import org.json.JSONObject;

public final class ToastMessageRunnable implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final JSONObject response;

    public ToastMessageRunnable(MainActivity activity, JSONObject response, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.response = response;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                JSONObject json = response;
                MainActivity owner = activity;
                // optString falls back only when msg is missing; an empty msg string gives an
                // empty toast.
                Toast.makeText(owner, json.optString("msg", "获取失败"), Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                JSONObject json = response;
                MainActivity owner = activity;
                Toast.makeText(owner, json.optString("msg", "获取失败"), Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                JSONObject json = response;
                MainActivity owner = activity;
                Toast.makeText(owner, "保存失败: " + json.optString("msg", "未知错误"), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
