/*
 * Handles a click on the SMS-code login tab. It records "code" in the shared mode ref that
 * LoginClickListener reads, highlights the code tab and dims the password tab. It then swaps the
 * form: the password fields and the captcha row are hidden, and the code row and get-code button
 * are shown. Captcha views are reached through ObjectRefs read at click time, so they may be
 * assigned after this listener is created; a ref that is still null throws
 * UninitializedPropertyAccessException. PasswordModeListener sets the opposite state for most of
 * these views.
 */
package app.proxy;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class CodeModeListener implements View.OnClickListener {
    public final ObjectRef modeRef;
    public final TextView codeTab;
    public final TextView passwordTab;
    public final EditText phoneInput;
    public final TextView passwordLabel;
    public final EditText passwordInput;
    public final View passwordSpacer;
    public final LinearLayout codeRow;
    public final View codeSpacer;
    public final MainActivity activity;
    public final ObjectRef captchaLabelRef;
    public final ObjectRef captchaRowRef;
    public final ObjectRef captchaSpacerRef;

    public CodeModeListener(ObjectRef modeRef, TextView codeTab, TextView passwordTab,
                            EditText phoneInput, TextView passwordLabel, EditText passwordInput,
                            View passwordSpacer, LinearLayout codeRow, View codeSpacer,
                            MainActivity activity, ObjectRef captchaLabelRef,
                            ObjectRef captchaRowRef, ObjectRef captchaSpacerRef,
                            BooleanRef modeInitRef) {
        this.modeRef = modeRef;
        this.codeTab = codeTab;
        this.passwordTab = passwordTab;
        this.phoneInput = phoneInput;
        this.passwordLabel = passwordLabel;
        this.passwordInput = passwordInput;
        this.passwordSpacer = passwordSpacer;
        this.codeRow = codeRow;
        this.codeSpacer = codeSpacer;
        this.activity = activity;
        this.captchaLabelRef = captchaLabelRef;
        this.captchaRowRef = captchaRowRef;
        this.captchaSpacerRef = captchaSpacerRef;
    }

    @Override
    public final void onClick(View v) {
        // Must be the exact string "code": LoginClickListener compares the ref against it to
        // choose the SMS flow and the captcha source.
        modeRef.element = "code";
        codeTab.setBackgroundColor(Color.parseColor("#6B9FFF"));
        passwordTab.setBackgroundColor(Color.parseColor("#3A3F5A"));
        phoneInput.setHint("请输入手机号");
        passwordLabel.setVisibility(View.GONE);
        passwordInput.setVisibility(View.GONE);
        passwordSpacer.setVisibility(View.GONE);
        codeRow.setVisibility(View.VISIBLE);
        codeSpacer.setVisibility(View.VISIBLE);
        View btnGetCode = activity.btnGetCode;
        if (btnGetCode == null) Intrinsics.throwUninitializedPropertyAccessException("btnGetCode");
        btnGetCode.setVisibility(View.VISIBLE);
        // Resets the label and enables the button. This restores it after a send that left it
        // disabled with a sending label, as SmsSendClickListener does.
        TextView btnGetCodeText = activity.btnGetCode;
        if (btnGetCodeText == null) Intrinsics.throwUninitializedPropertyAccessException("btnGetCode");
        btnGetCodeText.setText("获取验证码");
        View btnGetCodeView = activity.btnGetCode;
        if (btnGetCodeView == null) Intrinsics.throwUninitializedPropertyAccessException("btnGetCode");
        btnGetCodeView.setEnabled(true);
        // The SMS code field stays hidden after switching tabs, even though LoginClickListener in
        // code mode refuses to log in while that field is empty.
        View edtSmsCode = activity.edtSmsCode;
        if (edtSmsCode == null) Intrinsics.throwUninitializedPropertyAccessException("edtSmsCode");
        edtSmsCode.setVisibility(View.GONE);
        // Hides the captcha label, row and spacer. In code mode, LoginClickListener takes the
        // captcha from activity.smsCaptcha instead of this row's input.
        Object captchaLabel = captchaLabelRef.element;
        if (captchaLabel == null) Intrinsics.throwUninitializedPropertyAccessException("lblCaptcha");
        ((TextView) captchaLabel).setVisibility(View.GONE);
        Object captchaRow = captchaRowRef.element;
        if (captchaRow == null) Intrinsics.throwUninitializedPropertyAccessException("captchaRow");
        ((LinearLayout) captchaRow).setVisibility(View.GONE);
        Object captchaSpacer = captchaSpacerRef.element;
        if (captchaSpacer == null) Intrinsics.throwUninitializedPropertyAccessException("captchaSpacer");
        ((View) captchaSpacer).setVisibility(View.GONE);
    }
}
