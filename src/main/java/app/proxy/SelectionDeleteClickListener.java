/*
 * Confirms the multi-select prompt against the activity's proxyList and checkedIndices.
 */
package app.proxy;

import android.content.DialogInterface;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/** 多选删除的确认按钮：mode 为 0 时只退出多选，其它值删除选中的代理后退出多选。 */
public final class SelectionDeleteClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public SelectionDeleteClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                activity.exitMultiSelectMode();
                break;
            }
            default: {
                // Indices are removed from highest to lowest so no removal shifts one still
                // pending. Deleting 1 and 3 from five items removes 3 first, then 1. Ascending
                // order would remove 1 and then the item that started at 4.
                List sorted = CollectionsKt.sortedWith(
                        activity.checkedIndices, Collections.reverseOrder());
                Iterator it = sorted.iterator();
                while (it.hasNext()) {
                    int idx = ((Number) it.next()).intValue();
                    if (idx < activity.proxyList.size()) {
                        // idx is an int, so this calls remove by index, not remove by value.
                        activity.proxyList.remove(idx);
                    }
                }
                activity.checkedIndices.clear();
                // The old selected index may now point at another item or past the end. It resets
                // to 0, or to -1 when the list is empty.
                activity.selectedIndex = activity.proxyList.isEmpty() ? -1 : 0;
                // State is saved before the list is redrawn and multi-select mode is left.
                activity.saveProxyList();
                activity.saveSelectedIndex();
                activity.refreshProxyList();
                activity.exitMultiSelectMode();
                break;
            }
        }
    }
}
