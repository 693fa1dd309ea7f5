/*
 * Handles the delete action in the proxy dialog. It closes the current dialog, then asks for
 * confirmation, naming the proxy at index. Only the positive button runs RemoveProxyListener for
 * that index; cancel does nothing.
 */
package app.proxy;

import android.app.AlertDialog;
import android.view.View;

import com.youhu.vpnproxy.app.MainActivity;

public final class ProxyDeleteListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final MainActivity context;
    public final MainActivity activity;
    public final int index;

    public ProxyDeleteListener(AlertDialog dialog, MainActivity context,
                               MainActivity activity, int index) {
        this.dialog = dialog;
        this.context = context;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        new AlertDialog.Builder(context)
                .setTitle("删除代理")
                .setMessage("确定要删除「" + activity.proxyList.get(index).name + "」吗？")
                .setPositiveButton("删除", new RemoveProxyListener(activity, index, 1))
                .setNegativeButton("取消", null)
                .show();
    }
}
