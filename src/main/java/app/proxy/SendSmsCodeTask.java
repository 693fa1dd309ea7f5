/*
 * Sends a phone verification-code request to a fixed HTTPS endpoint and reports the outcome to a
 * CaptchaCallback. run builds a JSON body from the phone number, token and captcha and posts it
 * with the activity's OkHttpClient. It then maps the reply's status field to success or failure,
 * and any exception also becomes a failure.
 */
package app.proxy;

import com.youhu.vpnproxy.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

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

    /**
     * execute() blocks, so this must run off the Android main thread. The callback is invoked on
     * whichever thread runs this task.
     */
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        CaptchaCallback callback = this.callback;
        String phone = this.phone;
        String token = this.token;
        String captcha = this.captcha;
        try {
            // action is fixed to "login" and phone_code is always 86.
            JSONObject requestJson = new JSONObject()
                    .put("action", "login")
                    .put("phone_code", 86)
                    .put("phone", phone)
                    .put("token", token)
                    .put("captcha", captcha);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://www.sms-service.example/console/v1/phone/code");
            requestBuilder.header("Content-Type", "application/json");

            MediaType mediaType = MediaType.get("application/json");
            String requestText = requestJson.toString();
            Intrinsics.checkNotNullExpressionValue(requestText, "toString(...)");
            requestBuilder.method("POST", RequestBody.create(mediaType, requestText));

            Request request = requestBuilder.build();
            OkHttpClient httpClient = activity.httpClient;
            Response httpResponse = httpClient.newCall(request).execute();
            ResponseBody responseBody = httpResponse.body();
            // The body is read into a String before the response is closed. A missing body becomes
            // an empty string, which JSONObject rejects with an exception that ends in the catch.
            String responseText = responseBody != null ? responseBody.string() : "";
            httpResponse.close();
            JSONObject responseJson = new JSONObject(responseText);
            // Only status 200 counts as success, and a missing status reads as -1. The failure
            // text falls back to "发送失败" when msg is absent.
            if (responseJson.optInt("status", -1) == 200) {
                callback.onResult(Boolean.TRUE, null);
            } else {
                callback.onResult(Boolean.FALSE, responseJson.optString("msg", "发送失败"));
            }
        } catch (Exception e) {
            // Network, HTTP and JSON errors all land here. getMessage may be null, and the
            // callback receives it as is.
            callback.onResult(Boolean.FALSE, e.getMessage());
        }
    }
}
