/*
 * Reacts to clicks in three ways chosen by kind. Kinds 0 and 1 switch an EditText between hidden
 * and visible password text, tint the eye icon and keep the cursor at the end. Any other kind
 * reads a phone number from the field and, if one is present, builds a captcha dialog with an
 * image, a refresh link and a code field. The dialog loads the first captcha and sends the phone,
 * the code field and a shared captcha holder to SmsSendClickListener on confirm.
 */
package app.proxy;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.jvm.internal.Ref;

import util.InputUtil;

/**
 * kind selects the action: 0 and 1 toggle password visibility, other values open the captcha
 * dialog; target is an ImageView in the first two and a MainActivity in the last.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final EditText input;
    /**
     * Typed as KeyEvent.Callback so either a view or the activity fits, and each case casts it as
     * needed.
     */
    public final KeyEvent.Callback target;

    public ViewClickListener(EditText input, KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.input = input;
        this.target = target;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0:
                // The test is exact equality. Any input type other than hidden text-password,
                // including the visible one, falls to the else branch and becomes hidden.
                if (this.input.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    // Blue tint marks the password as shown, and grey marks it hidden.
                    this.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((ImageView) this.target).setColorFilter(Color.parseColor("#1976D2"));
                } else {
                    this.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((ImageView) this.target).setColorFilter(Color.parseColor("#888888"));
                }
                EditText editText = this.input;
                // Puts the cursor back at the end of the text after the input type changes.
                editText.setSelection(editText.getText().length());
                return;
            case 1:
                if (this.input.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    this.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((ImageView) this.target).setColorFilter(Color.parseColor("#1976D2"));
                } else {
                    this.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((ImageView) this.target).setColorFilter(Color.parseColor("#888888"));
                }
                EditText editText2 = this.input;
                editText2.setSelection(editText2.getText().length());
                return;
            default:
                // With an empty phone field the user gets a toast and no dialog opens.
                String phone = InputUtil.textOf(this.input);
                if (phone.length() == 0) {
                    Toast.makeText((MainActivity) this.target, "请先输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainActivity mainActivity = (MainActivity) this.target;
                LinearLayout layout = new LinearLayout(mainActivity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Padding is 24, 20, 24 and 16 dp converted to pixels for this screen.
                layout.setPadding(mainActivity.dpToPx(24), mainActivity.dpToPx(20), mainActivity.dpToPx(24), mainActivity.dpToPx(16));
                ImageView imageView = new ImageView(mainActivity);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAdjustViewBounds(true);
                // The captcha image is capped at 48 dp high and scaled to fit inside it.
                imageView.setMaxHeight(mainActivity.dpToPx(48));
                imageView.setBackgroundColor(Color.parseColor("#F0F0F0"));
                TextView textView = new TextView(mainActivity);
                textView.setText("看不清？换一张");
                textView.setTextSize(12.0f);
                textView.setTextColor(Color.parseColor("#6B9FFF"));
                textView.setPadding(0, mainActivity.dpToPx(8), 0, mainActivity.dpToPx(12));
                EditText etCode = new EditText(mainActivity);
                etCode.setHint("请输入图形验证码");
                etCode.setTextSize(14.0f);
                etCode.setPadding(mainActivity.dpToPx(12), mainActivity.dpToPx(10), mainActivity.dpToPx(12), mainActivity.dpToPx(10));
                etCode.setBackgroundColor(Color.WHITE);
                etCode.setTextColor(Color.parseColor("#333333"));
                etCode.setHintTextColor(Color.parseColor("#C0C0C0"));
                layout.addView(imageView);
                layout.addView(textView);
                layout.addView(etCode);
                // One holder starting as "" is given to both CaptchaRefresher and
                // SmsSendClickListener, so a value set through one is what the other reads.
                Ref.ObjectRef<String> captcha = new Ref.ObjectRef<>();
                captcha.element = "";
                CaptchaRefresher refreshCaptcha = new CaptchaRefresher(mainActivity, imageView, captcha);
                // The first captcha is requested before the dialog is shown.
                refreshCaptcha.refresh();
                // Tapping the text runs ClickActions with the image, the code field and the same
                // refresher.
                textView.setOnClickListener(new ClickActions(imageView, etCode, refreshCaptcha));
                // Confirm passes the code field, the phone read above and the captcha holder on.
                // Cancel has no listener and only closes the dialog.
                new AlertDialog.Builder(mainActivity).setTitle("图形验证码").setView(layout).setPositiveButton("确认", new SmsSendClickListener(etCode, mainActivity, phone, captcha)).setNegativeButton("取消", null).create().show();
                return;
        }
    }
}
