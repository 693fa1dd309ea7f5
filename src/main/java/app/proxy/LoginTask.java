/*
 * Performs a blocking login request and reports the outcome through callback as (success,
 * message). run builds a JSON body for either a password login, with the password passed through
 * MainActivity.encryptAes, or a code login, and posts it to the panel's login endpoint. It takes a
 * JWT from the response or, failing that, from the cookie store. A non-empty JWT is saved in prefs
 * with a logged-in flag and sets activity.loggedIn. The callback is invoked on whichever thread
 * runs this task.
 */
package app.proxy;

import android.content.SharedPreferences;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.Iterator;

import cookies.CookieStore;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class LoginTask implements Runnable {
    public final MainActivity activity;
    public final String account;
    public final LoginResultCallback callback;
    public final String captcha;
    public final String code;
    public final String loginType;
    public final String password;
    public final String token;

    public LoginTask(MainActivity activity, LoginResultCallback callback, String loginType, String account, String password, String code, String captcha, String token) {
        this.activity = activity;
        this.callback = callback;
        this.loginType = loginType;
        this.account = account;
        this.password = password;
        this.code = code;
        this.captcha = captcha;
        this.token = token;
    }

    @Override
    public final void run() {
        LoginResultCallback callback = this.callback;
        String loginType = this.loginType;
        String password = this.password;
        String code = this.code;
        String captcha = this.captcha;
        String token = this.token;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("type", loginType);
            MainActivity activity = this.activity;
            String account = this.account;
            String responseText = "";
            // Only the exact type "password" sends the encrypted password; any other type sends
            // code and an empty password.
            if ("password".equals(loginType)) {
                requestJson.put("account", account);
                requestJson.put("password", MainActivity.encryptAes(password));
                requestJson.put("phone_code", "86");
                requestJson.put("code", "");
            } else {
                requestJson.put("account", account);
                requestJson.put("phone_code", "86");
                requestJson.put("code", code);
                requestJson.put("password", "");
            }
            // The remaining keys are always sent, empty when unused, alongside the captcha answer
            // and its token.
            requestJson.put("remember_password", "0");
            requestJson.put("captcha", captcha);
            requestJson.put("token", token);
            requestJson.put("security_verify_method", "");
            requestJson.put("security_verify_value", "");
            requestJson.put("certify_id", "");
            requestJson.put("security_verify_token", "");
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://www.panel.example/console/v1/login");
            requestBuilder.header("Content-Type", "application/json");
            MediaType contentType = MediaType.get("application/json");
            String requestText = requestJson.toString();
            requestBuilder.method("POST", RequestBody.create(contentType, requestText));
            Request request = requestBuilder.build();
            OkHttpClient httpClient = activity.httpClient;
            Response response = httpClient.newCall(request).execute();
            // The response is closed even if reading the body throws; that exception still reaches
            // the outer catch.
            try {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    responseText = responseBody.string();
                }
            } finally {
                response.close();
            }
            String jwt;
            String message;
            // Status 200 with a data object gives optString("jwt"), which is "" rather than null
            // when the key is absent. Any other status gives the server's msg, defaulting to the
            // generic failure text.
            try {
                JSONObject result = new JSONObject(responseText);
                if (result.optInt("status", -1) == 200) {
                    JSONObject data = result.optJSONObject("data");
                    jwt = data != null ? data.optString("jwt") : null;
                    message = null;
                } else {
                    message = result.optString("msg", "登录失败");
                    jwt = null;
                }
            } catch (Exception ignored) {
                jwt = null;
                message = null;
            }
            // Reached when the body did not parse, or when a 200 status came without data. A 200
            // with data but no jwt key has jwt "" and skips this search.
            if (jwt == null && message == null) {
                // Fall back to a "jwt" or "token" cookie of the panel's site, unless the server
                // rejected the login.
                CookieStore cookieStore = activity.cookieStore;
                HttpUrl siteUrl = HttpUrl.get("https://www.panel.example");
                Iterator it = cookieStore.loadForRequest(siteUrl).iterator();
                Cookie cookie = null;
                while (it.hasNext()) {
                    Cookie next = (Cookie) it.next();
                    // Cookie names match case-insensitively, and the first matching cookie wins.
                    if (next.name().equalsIgnoreCase("jwt") || next.name().equalsIgnoreCase("token")) {
                        cookie = next;
                        break;
                    }
                }
                jwt = cookie != null ? cookie.value() : null;
            }
            // Both the token and the flag are written before the callback, so code reacting to
            // success can read them.
            if (jwt != null && jwt.length() != 0) {
                SharedPreferences sharedPreferences = activity.prefs;
                sharedPreferences.edit().putString("youhu_jwt", jwt).apply();
                SharedPreferences sharedPreferences2 = activity.prefs;
                sharedPreferences2.edit().putBoolean("youhu_logged_in", true).apply();
                activity.loggedIn = true;
                callback.invoke(Boolean.TRUE, null);
                return;
            }
            // Example: a body "<html>" that does not parse, with no matching cookie, yields
            // "登录失败：<html>".
            if (message == null) {
                message = "登录失败：" + responseText;
            }
            callback.invoke(Boolean.FALSE, message);
        } catch (Exception e) {
            String message = e.getMessage();
            callback.invoke(Boolean.FALSE, message == null ? "网络错误" : message);
        }
    }
}
