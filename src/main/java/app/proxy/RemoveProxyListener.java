/*
 * Deletes one proxy entry when a dialog button is pressed. It removes the entry at the stored
 * position and shifts selectedIndex to match. It then saves the list and the selection and
 * rebuilds the list view. Kind 0 also clears the radio-id map, and any other kind keeps it.
 */
package app.proxy;

import android.content.DialogInterface;

import com.youhu.vpnproxy.app.MainActivity;

public final class RemoveProxyListener implements DialogInterface.OnClickListener {
    /**
     * Kind 0, used by the delete dialog, also clears radioIdToIndex.
     */
    public final int kind;
    public final MainActivity activity;
    public final int index;

    public RemoveProxyListener(MainActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                MainActivity activity2 = this.activity;
                // remove(int) deletes by position, so a position past the end throws
                // IndexOutOfBoundsException.
                activity2.proxyList.remove(this.index);
                // Every later position has shifted down by one, so the old id-to-position pairs no
                // longer hold.
                activity2.radioIdToIndex.clear();
                // Removing the selected entry moves the selection to the first entry, or to -1
                // when the list is now empty.
                if (activity2.selectedIndex == this.index) {
                    activity2.selectedIndex = activity2.proxyList.isEmpty() ? -1 : 0;
                } else if (activity2.selectedIndex > this.index) {
                    activity2.selectedIndex--;
                }
                // The list is saved before the index, then the view is rebuilt from the updated
                // state.
                activity2.saveProxyList();
                activity2.saveSelectedIndex();
                activity2.refreshProxyList();
                return;
            default:
                MainActivity activity3 = this.activity;
                activity3.proxyList.remove(this.index);
                if (activity3.selectedIndex == this.index) {
                    activity3.selectedIndex = activity3.proxyList.isEmpty() ? -1 : 0;
                } else if (activity3.selectedIndex > this.index) {
                    activity3.selectedIndex--;
                }
                activity3.saveProxyList();
                activity3.saveSelectedIndex();
                activity3.refreshProxyList();
                return;
        }
    }
}
