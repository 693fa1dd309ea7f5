/*
 * Click handler for a DomesticShortProduct, with two behaviours chosen by constructor argument
 * order. Mode 0 requires a saved youhu_jwt and starts IpWhitelistTask on a new thread to fetch and
 * edit the product's IP whitelist. Mode 1 builds an extraction settings dialog in code: a count
 * field, authentication and de-duplication radio groups, and an hours row shown only for time
 * de-duplication. Its import button hands these views and the product's fields to
 * ImportClickListener, which reads them when it is clicked.
 */
package app.proxy;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

public final class ProxyClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final DomesticShortProduct product;

    /**
     * Mode 0 constructor (activity first): the whitelist action.
     */
    public ProxyClickListener(MainActivity activity, DomesticShortProduct product) {
        this.mode = 0;
        this.activity = activity;
        this.product = product;
    }

    /**
     * Mode 1 constructor (product first): the API extraction dialog.
     */
    public ProxyClickListener(DomesticShortProduct product, MainActivity activity) {
        this.mode = 1;
        this.product = product;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                String jwt = this.activity.prefs.getString("youhu_jwt", "");
                if (jwt == null) {
                    jwt = "";
                }
                // A missing or empty token stops here with a toast, and no thread is started.
                if (jwt.length() == 0) {
                    Toast.makeText(this.activity, "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The network call runs on its own thread; IpWhitelistTask posts the dialog
                    // back to the UI thread.
                    new Thread(new IpWhitelistTask(this.product.id, jwt, this.activity, this.product.name)).start();
                    return;
                }
            default:
                // Without both an API key and an API URL the click does nothing, not even a toast.
                if (this.product.apiKey.length() <= 0 || this.product.apiUrl.length() <= 0) {
                    return;
                }
                MainActivity activity = this.activity;
                DomesticShortProduct product = this.product;
                String apiKey = product.apiKey;
                String apiUrl = product.apiUrl;
                // One formatter is created per dialog and is used only when the import button is
                // pressed.
                TimestampFormatter formatter = new TimestampFormatter();
                EditText countInput = new EditText(activity);
                // The count defaults to 1; the 1-200 range is checked only when importing.
                countInput.setText("1");
                countInput.setHint("1-200");
                countInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = activity.dpToPx(8);
                countInput.setLayoutParams(layoutParams);
                TextView countLabel = new TextView(activity);
                countLabel.setText("提取数量");
                countLabel.setTextSize(14.0f);
                countLabel.setTextColor(Color.parseColor("#333333"));
                countLabel.setPadding(0, 0, 0, activity.dpToPx(4));
                RadioButton whitelistRadio = new RadioButton(activity);
                whitelistRadio.setText("白名单认证");
                whitelistRadio.setTextSize(14.0f);
                // Ids are assigned before the buttons are added, so check() and
                // ImportClickListener's id comparisons use these values.
                whitelistRadio.setId(View.generateViewId());
                RadioButton passwordRadio = new RadioButton(activity);
                passwordRadio.setText("账密认证");
                passwordRadio.setTextSize(14.0f);
                passwordRadio.setId(View.generateViewId());
                RadioGroup authGroup = new RadioGroup(activity);
                authGroup.setOrientation(LinearLayout.HORIZONTAL);
                authGroup.addView(whitelistRadio);
                authGroup.addView(passwordRadio);
                // Whitelist is the default authentication choice.
                authGroup.check(whitelistRadio.getId());
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams2.bottomMargin = activity.dpToPx(8);
                authGroup.setLayoutParams(layoutParams2);
                TextView authLabel = new TextView(activity);
                authLabel.setText("认证方式");
                authLabel.setTextSize(14.0f);
                authLabel.setTextColor(Color.parseColor("#333333"));
                authLabel.setPadding(0, 0, 0, activity.dpToPx(4));
                RadioButton smartRadio = new RadioButton(activity);
                smartRadio.setText("智能去重");
                smartRadio.setTextSize(14.0f);
                smartRadio.setId(View.generateViewId());
                RadioButton timeRadio = new RadioButton(activity);
                timeRadio.setText("按时去重");
                timeRadio.setTextSize(14.0f);
                timeRadio.setId(View.generateViewId());
                EditText hoursInput = new EditText(activity);
                hoursInput.setText("1");
                hoursInput.setHint("小时");
                hoursInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                hoursInput.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                TextView hoursUnit = new TextView(activity);
                hoursUnit.setText("小时");
                hoursUnit.setTextSize(14.0f);
                hoursUnit.setTextColor(Color.parseColor("#333333"));
                hoursUnit.setPadding(activity.dpToPx(6), 0, 0, 0);
                LinearLayout hoursRow = new LinearLayout(activity);
                hoursRow.setOrientation(LinearLayout.HORIZONTAL);
                hoursRow.addView(hoursInput);
                hoursRow.addView(hoursUnit);
                // Hidden to match the default smart selection made below.
                hoursRow.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams3.topMargin = activity.dpToPx(4);
                hoursRow.setLayoutParams(layoutParams3);
                RadioGroup dedupGroup = new RadioGroup(activity);
                dedupGroup.setOrientation(LinearLayout.HORIZONTAL);
                dedupGroup.addView(smartRadio);
                dedupGroup.addView(timeRadio);
                // check() runs before the listener is set, so the listener does not fire for the
                // default; the explicit GONE above provides the initial state.
                dedupGroup.check(smartRadio.getId());
                // From here on, choosing the time button shows the hours row and choosing smart
                // hides it.
                dedupGroup.setOnCheckedChangeListener(new CheckedVisibilityListener(hoursRow, timeRadio));
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams4.bottomMargin = activity.dpToPx(8);
                dedupGroup.setLayoutParams(layoutParams4);
                TextView dedupLabel = new TextView(activity);
                dedupLabel.setText("去重方式");
                dedupLabel.setTextSize(14.0f);
                dedupLabel.setTextColor(Color.parseColor("#333333"));
                dedupLabel.setPadding(0, 0, 0, activity.dpToPx(4));
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dpToPx(16), activity.dpToPx(12), activity.dpToPx(16), activity.dpToPx(4));
                layout.addView(countLabel);
                layout.addView(countInput);
                layout.addView(authLabel);
                layout.addView(authGroup);
                layout.addView(dedupLabel);
                layout.addView(dedupGroup);
                layout.addView(hoursRow);
                // The title shows the product name after a fixed prefix; the cancel button just
                // closes the dialog.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("API提取配置 - ".concat(product.name)).setView(layout).setNegativeButton("取消", null).create();
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "导入", new ImportClickListener(countInput, activity, authGroup, passwordRadio, dedupGroup, timeRadio, hoursInput, product.purAuthUser, product.purAuthPasswd, apiUrl, apiKey, activity, formatter, product.dueTime, product.name));
                dialog.show();
                return;
        }
    }
}
