package app.proxy;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * 构建并发送短信验证码请求，然后把结果交给回调。
 */
public final class SendSmsCodeTask implements Runnable {

    public final MainActivity activity;
    public final CaptchaCallback callback;
    public final String phone;
    public final String token;
    public final String captcha;

    public SendSmsCodeTask(MainActivity activity,
                           CaptchaCallback callback,
                           String phone, String token,
                           String captcha) {
        this.activity = activity;
        this.callback = callback;
        this.phone = phone;
        this.token = token;
        this.captcha = captcha;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        CaptchaCallback callback = this.callback;
        String phone = this.phone;
        String token = this.token;
        String captcha = this.captcha;
        int unused = MainActivity.DEFAULT_MODE;
        try {
            JSONObject requestJson = new JSONObject()
                    .put("action", "login")
                    .put("phone_code", 86)
                    .put("phone", phone)
                    .put("token", token)
                    .put("captcha", captcha);

            B.g_2 requestBuilder = new B.g_2();
            requestBuilder.d("https://www.sms-service.example/console/v1/phone/code");
            requestBuilder.b("Content-Type", "application/json");

            Pattern pattern = V0.s_2.c;
            V0.s_2 mediaType = d1.d_2.m("application/json");
            String requestText = requestJson.toString();
            Intrinsics.checkNotNullExpressionValue(requestText, "toString(...)");
            requestBuilder.c("POST", d1.d_2.i(mediaType, requestText));

            V0.w_2 request = requestBuilder.a();
            V0.u_2 httpClient = activity.httpClient;
            httpClient.getClass();
            // Synchronous execute on the activity's shared client.
            V0.z httpResponse = new Z0.i_2(httpClient, request).c();
            V0.A_2 responseBody = httpResponse.g;
            // The body text is read before close, because it cannot be read after the response is
            // closed. A missing body becomes an empty string, which the JSON parse below rejects
            // and the catch reports.
            String responseText = responseBody != null ? responseBody.e() : "";
            httpResponse.close();
            JSONObject responseJson = new JSONObject(responseText);
            // Success is decided by the status field inside the JSON body, not by the HTTP code. A
            // missing field counts as -1 and is treated as failure.
            if (responseJson.optInt("status", -1) == 200) {
                callback.onResult(Boolean.TRUE, null);
            } else {
                callback.onResult(Boolean.FALSE, responseJson.optString("msg", "发送失败"));
            }
        } catch (Exception e) {
            // Network errors and bad JSON are both reported here; getMessage may be null.
            callback.onResult(Boolean.FALSE, e.getMessage());
        }
    }
}
