/*
 * Shows a container only while a given radio button is the group's checked one, and hides it with
 * GONE otherwise, so it then takes no layout space.
 */
package app.proxy;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class CheckedVisibilityListener implements RadioGroup.OnCheckedChangeListener {
    public final LinearLayout container;
    public final RadioButton button;

    public CheckedVisibilityListener(LinearLayout container, RadioButton button) {
        this.container = container;
        this.button = button;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // A cleared group reports -1, which hides the container unless the button itself has no
        // id.
        container.setVisibility(checkedId == button.getId() ? View.VISIBLE : View.GONE);
    }
}
