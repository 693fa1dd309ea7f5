package app.proxy;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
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

    public ProxyClickListener(MainActivity mainActivity, DomesticShortProduct domesticShortProduct) {
        this.mode = 0;
        this.activity = mainActivity;
        this.product = domesticShortProduct;
    }

    public ProxyClickListener(DomesticShortProduct domesticShortProduct, MainActivity mainActivity) {
        this.mode = 1;
        this.product = domesticShortProduct;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                String string = this.activity.prefs.getString("youhu_jwt", "");
                if (string == null) {
                    string = "";
                }
                if (string.length() == 0) {
                    Toast.makeText(this.activity, "请先登录", 0).show();
                    return;
                } else {
                    new Thread(new IpWhitelistTask(this.product.id, string, this.activity, this.product.name)).start();
                    return;
                }
            default:
                if (this.product.apiKey.length() <= 0 || this.product.apiUrl.length() <= 0) {
                    return;
                }
                MainActivity mainActivity = this.activity;
                DomesticShortProduct domesticShortProduct = this.product;
                String str = domesticShortProduct.apiKey;
                String str2 = domesticShortProduct.apiUrl;
                TimestampFormatter formatter = new TimestampFormatter();
                EditText editText = new EditText(mainActivity);
                editText.setText("1");
                editText.setHint("1-200");
                editText.setInputType(2);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.bottomMargin = mainActivity.dpToPx(8);
                editText.setLayoutParams(layoutParams);
                TextView textView = new TextView(mainActivity);
                textView.setText("提取数量");
                textView.setTextSize(14.0f);
                textView.setTextColor(Color.parseColor("#333333"));
                textView.setPadding(0, 0, 0, mainActivity.dpToPx(4));
                RadioButton radioButton = new RadioButton(mainActivity);
                radioButton.setText("白名单认证");
                radioButton.setTextSize(14.0f);
                radioButton.setId(View.generateViewId());
                RadioButton radioButton2 = new RadioButton(mainActivity);
                radioButton2.setText("账密认证");
                radioButton2.setTextSize(14.0f);
                radioButton2.setId(View.generateViewId());
                RadioGroup radioGroup = new RadioGroup(mainActivity);
                radioGroup.setOrientation(0);
                radioGroup.addView(radioButton);
                radioGroup.addView(radioButton2);
                radioGroup.check(radioButton.getId());
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams2.bottomMargin = mainActivity.dpToPx(8);
                radioGroup.setLayoutParams(layoutParams2);
                TextView textView2 = new TextView(mainActivity);
                textView2.setText("认证方式");
                textView2.setTextSize(14.0f);
                textView2.setTextColor(Color.parseColor("#333333"));
                textView2.setPadding(0, 0, 0, mainActivity.dpToPx(4));
                RadioButton radioButton3 = new RadioButton(mainActivity);
                radioButton3.setText("智能去重");
                radioButton3.setTextSize(14.0f);
                radioButton3.setId(View.generateViewId());
                RadioButton radioButton4 = new RadioButton(mainActivity);
                radioButton4.setText("按时去重");
                radioButton4.setTextSize(14.0f);
                radioButton4.setId(View.generateViewId());
                EditText editText2 = new EditText(mainActivity);
                editText2.setText("1");
                editText2.setHint("小时");
                editText2.setInputType(2);
                editText2.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                TextView textView3 = new TextView(mainActivity);
                textView3.setText("小时");
                textView3.setTextSize(14.0f);
                textView3.setTextColor(Color.parseColor("#333333"));
                textView3.setPadding(mainActivity.dpToPx(6), 0, 0, 0);
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(0);
                linearLayout.addView(editText2);
                linearLayout.addView(textView3);
                linearLayout.setVisibility(8);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams3.topMargin = mainActivity.dpToPx(4);
                linearLayout.setLayoutParams(layoutParams3);
                RadioGroup radioGroup2 = new RadioGroup(mainActivity);
                radioGroup2.setOrientation(0);
                radioGroup2.addView(radioButton3);
                radioGroup2.addView(radioButton4);
                radioGroup2.check(radioButton3.getId());
                radioGroup2.setOnCheckedChangeListener(new CheckedVisibilityListener(linearLayout, radioButton4));
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams4.bottomMargin = mainActivity.dpToPx(8);
                radioGroup2.setLayoutParams(layoutParams4);
                TextView textView4 = new TextView(mainActivity);
                textView4.setText("去重方式");
                textView4.setTextSize(14.0f);
                textView4.setTextColor(Color.parseColor("#333333"));
                textView4.setPadding(0, 0, 0, mainActivity.dpToPx(4));
                LinearLayout linearLayout2 = new LinearLayout(mainActivity);
                linearLayout2.setOrientation(1);
                linearLayout2.setPadding(mainActivity.dpToPx(16), mainActivity.dpToPx(12), mainActivity.dpToPx(16), mainActivity.dpToPx(4));
                linearLayout2.addView(textView);
                linearLayout2.addView(editText);
                linearLayout2.addView(textView2);
                linearLayout2.addView(radioGroup);
                linearLayout2.addView(textView4);
                linearLayout2.addView(radioGroup2);
                linearLayout2.addView(linearLayout);
                AlertDialog create = new AlertDialog.Builder(mainActivity).setTitle("API提取配置 - ".concat(domesticShortProduct.name)).setView(linearLayout2).setNegativeButton("取消", null).create();
                create.setButton(-1, "导入", new ImportClickListener(editText, mainActivity, radioGroup, radioButton2, radioGroup2, radioButton4, editText2, domesticShortProduct.purAuthUser, domesticShortProduct.purAuthPasswd, str2, str, mainActivity, formatter, domesticShortProduct.dueTime, domesticShortProduct.name));
                create.show();
                return;
        }
    }
}
