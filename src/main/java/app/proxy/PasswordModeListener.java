/*
 * Handles a click on the password login tab. It stores "password" in the shared mode ref and
 * highlights the password tab. It shows the password and captcha fields and hides the code row,
 * the get-code button and the SMS input. It then clears the captcha and fetches a fresh one in the
 * background. Views that may be created later are reached through ObjectRefs read at click time; a
 * ref that is still null throws UninitializedPropertyAccessException. It is the counterpart of
 * CodeModeListener and shares the same mode ref and tab views.
 */
package app.proxy;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class PasswordModeListener implements View.OnClickListener {
    public final ObjectRef modeRef;
    public final TextView passwordTab;
    public final TextView codeTab;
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
    public final ObjectRef captchaInputRef;
    public final ObjectRef captchaRefreshLabelRef;
    public final ObjectRef captchaImageRef;

    public PasswordModeListener(ObjectRef modeRef, TextView passwordTab, TextView codeTab,
                                EditText phoneInput, TextView passwordLabel, EditText passwordInput,
                                View passwordSpacer, LinearLayout codeRow, View codeSpacer,
                                MainActivity activity, ObjectRef captchaLabelRef,
                                ObjectRef captchaRowRef, ObjectRef captchaSpacerRef,
                                ObjectRef captchaInputRef, ObjectRef captchaRefreshLabelRef,
                                BooleanRef modeInitRef, ObjectRef captchaImageRef) {
        this.modeRef = modeRef;
        this.passwordTab = passwordTab;
        this.codeTab = codeTab;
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
        this.captchaInputRef = captchaInputRef;
        this.captchaRefreshLabelRef = captchaRefreshLabelRef;
        this.captchaImageRef = captchaImageRef;
    }

    @Override
    public final void onClick(View v) {
        // LoginClickListener compares the ref against this exact string to require a password and
        // to read the captcha from the form's input.
        modeRef.element = "password";
        passwordTab.setBackgroundColor(Color.parseColor("#6B9FFF"));
        codeTab.setBackgroundColor(Color.parseColor("#3A3F5A"));
        // The same field holds the account in this mode and the phone number in code mode. Only
        // its hint changes, and any text already typed is kept.
        phoneInput.setHint("请输入账号");
        passwordLabel.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        passwordSpacer.setVisibility(View.VISIBLE);
        codeRow.setVisibility(View.GONE);
        codeSpacer.setVisibility(View.GONE);
        View btnGetCode = activity.btnGetCode;
        if (btnGetCode == null) Intrinsics.throwUninitializedPropertyAccessException("btnGetCode");
        // Hides the get-code button but leaves its label and enabled state as they are;
        // CodeModeListener resets both when the code tab is chosen again.
        btnGetCode.setVisibility(View.GONE);
        View edtSmsCode = activity.edtSmsCode;
        if (edtSmsCode == null) Intrinsics.throwUninitializedPropertyAccessException("edtSmsCode");
        edtSmsCode.setVisibility(View.GONE);
        Object captchaLabel = captchaLabelRef.element;
        if (captchaLabel == null) Intrinsics.throwUninitializedPropertyAccessException("lblCaptcha");
        ((TextView) captchaLabel).setVisibility(View.VISIBLE);
        Object captchaRow = captchaRowRef.element;
        if (captchaRow == null) Intrinsics.throwUninitializedPropertyAccessException("captchaRow");
        ((LinearLayout) captchaRow).setVisibility(View.VISIBLE);
        Object captchaSpacer = captchaSpacerRef.element;
        if (captchaSpacer == null) Intrinsics.throwUninitializedPropertyAccessException("captchaSpacer");
        ((View) captchaSpacer).setVisibility(View.VISIBLE);
        // The captcha input and refresh label are made visible here. CodeModeListener does not
        // hide them itself; it hides only the captcha label, row and spacer.
        Object captchaInput = captchaInputRef.element;
        if (captchaInput == null) Intrinsics.throwUninitializedPropertyAccessException("edtCaptcha");
        ((EditText) captchaInput).setVisibility(View.VISIBLE);
        Object captchaRefresh = captchaRefreshLabelRef.element;
        if (captchaRefresh == null) Intrinsics.throwUninitializedPropertyAccessException("lblCaptchaRefresh");
        ((TextView) captchaRefresh).setVisibility(View.VISIBLE);
        // The old bitmap and the typed text are cleared first, so an answer for an earlier image
        // never sits next to a new one. The view stays visible and empty until the fetch below
        // completes.
        Object captchaImage = captchaImageRef.element;
        if (captchaImage == null) Intrinsics.throwUninitializedPropertyAccessException("imgCaptcha");
        ((ImageView) captchaImage).setImageBitmap(null);
        captchaInput = captchaInputRef.element;
        if (captchaInput == null) Intrinsics.throwUninitializedPropertyAccessException("edtCaptcha");
        ((EditText) captchaInput).setText("");
        captchaImage = captchaImageRef.element;
        if (captchaImage == null) Intrinsics.throwUninitializedPropertyAccessException("imgCaptcha");
        ((ImageView) captchaImage).setVisibility(View.VISIBLE);
        // Mode 0 only sets the bitmap, since visibility was already set just above. A failed fetch
        // leaves the view blank, with no toast.
        activity.runInBackground(new CaptchaImageCallback(captchaImageRef, 0));
    }
}
