/*
 * Asks for confirmation before a proxy entry is deleted on long-press. The listener is bound to
 * one position in the activity's proxy list and shows a dialog naming the entry there. Its confirm
 * button hands the same position to RemoveProxyListener with kind 0.
 */
package app.proxy;

import android.app.AlertDialog;
import android.view.View;

import com.youhu.vpnproxy.app.MainActivity;

public final class DeleteLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final int index;

    public DeleteLongClickListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final boolean onLongClick(View it) {
        MainActivity mainActivity = this.activity;
        int position = this.index;
        // A stale position outside the current list shows no dialog.
        if (position >= 0) {
            if (position < mainActivity.proxyList.size()) {
                ProxyItem target = mainActivity.proxyList.get(position);
                new AlertDialog.Builder(mainActivity).setTitle("删除代理").setMessage("确定要删除「" + target.name + "」吗？").setPositiveButton("删除", new RemoveProxyListener(mainActivity, position, 0)).setNegativeButton("取消", null).show();
            }
        }
        // Returning true marks the long-press as consumed, whether or not a dialog opened.
        return true;
    }
}
