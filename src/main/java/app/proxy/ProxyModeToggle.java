package app.proxy;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import kotlin.Unit;

/**
 * Toggles between two panels based on whether modeButton is the checked radio button, and relabels
 * actionButton to match. It is meant to run whenever the radio selection changes.
 */
public final class ProxyModeToggle {

    public final RadioGroup modeGroup;
    public final RadioButton modeButton;
    public final LinearLayout panelA;
    public final LinearLayout panelB;
    public final Button actionButton;

    public ProxyModeToggle(RadioGroup modeGroup, RadioButton modeButton,
                    LinearLayout panelA, LinearLayout panelB, Button actionButton) {
        this.modeGroup = modeGroup;
        this.modeButton = modeButton;
        this.panelA = panelA;
        this.panelB = panelB;
        this.actionButton = actionButton;
    }

    public final Object applyMode() {
        // With nothing checked, getCheckedRadioButtonId returns -1, so isNew is false and panelA
        // shows.
        boolean isNew = modeGroup.getCheckedRadioButtonId() == modeButton.getId();
        panelA.setVisibility(isNew ? View.GONE : View.VISIBLE);
        panelB.setVisibility(isNew ? View.VISIBLE : View.GONE);
        actionButton.setText(isNew ? "测试提取" : "测试代理");
        return Unit.INSTANCE;
    }
}
