package app.proxy;

import android.view.View;
import android.widget.CompoundButton;

import com.youhu.vpnproxy.app.MainActivity;

/**
 * Keeps checkedIndices in step with each row's checkbox; index holds the row position.
 */
public final class SelectionListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final int index;

    public SelectionListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            this.activity.checkedIndices.add(this.index);
        } else {
            this.activity.checkedIndices.remove(this.index);
        }
        View view = this.activity.batchActionBar;
        // The batch bar is shown while any row is checked and hidden when none is.
        view.setVisibility(this.activity.checkedIndices.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
