package app.proxy;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import kotlin.Unit;

/**
 * Toggles between two panels based on whether apiRadio is the checked radio button, and relabels
 * testButton to match. It is meant to run whenever the radio selection changes.
 */
public final class ProxyModeToggle {

    public final RadioGroup typeGroup;
    public final RadioButton apiRadio;
    public final LinearLayout tunnelPanel;
    public final LinearLayout apiPanel;
    public final Button testButton;

    public ProxyModeToggle(RadioGroup typeGroup, RadioButton apiRadio,
                    LinearLayout tunnelPanel, LinearLayout apiPanel, Button testButton) {
        this.typeGroup = typeGroup;
        this.apiRadio = apiRadio;
        this.tunnelPanel = tunnelPanel;
        this.apiPanel = apiPanel;
        this.testButton = testButton;
    }

    public final Object applyMode() {
        // With nothing checked, getCheckedRadioButtonId returns -1, so isApi is false and tunnelPanel
        // shows.
        boolean isApi = typeGroup.getCheckedRadioButtonId() == apiRadio.getId();
        tunnelPanel.setVisibility(isApi ? View.GONE : View.VISIBLE);
        apiPanel.setVisibility(isApi ? View.VISIBLE : View.GONE);
        testButton.setText(isApi ? "测试提取" : "测试代理");
        return Unit.INSTANCE;
    }
}
