/*
 * Either checks for an app update or shows a toast saying the local IP lookup failed, chosen by
 * kind. Kind 0 must run off the UI thread because it makes a blocking request. It fetches a JSON
 * update manifest and compares its versionCode with the installed one. A prompt is posted to the
 * UI thread only when the remote version is newer and a download URL is given. The toast kinds
 * must run on the UI thread, since Toast needs a Looper thread.
 */
package app.proxy;

import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * kind selects the job: 0 checks for an update off the UI thread, other values show the IP
 * lookup failure toast.
 */
public final class UpdateTask implements Runnable {
    /**
     * 0 runs the update check, and 1 or any other value shows the same IP-failure toast.
     */
    public final int kind;
    public final MainActivity activity;

    public UpdateTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity2;
        switch (this.kind) {
            case 0:
                activity2 = this.activity;
                // Any failure, from the network, the JSON or the package lookup, ends the check
                // with no message to the user.
                try {
                    // A client with 10 second timeouts, built from the activity's shared client, is
                    // used for the update check.
                    OkHttpClient updateClient = activity2.httpClient.newBuilder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
                    Request.Builder requestBuilder = new Request.Builder();
                    Request build = requestBuilder.url("https://down.vendor.example/update.json").build();
                    Response response = updateClient.newCall(build).execute();
                    ResponseBody responseBody = response.body();
                    // Unlike the host loaders, a missing body here means no update check at all.
                    String responseText = responseBody != null ? responseBody.string() : null;
                    if (responseText != null) {
                        response.close();
                        JSONObject updateInfo = new JSONObject(responseText);
                        // A manifest without versionCode reads as 0.
                        int remoteVersionCode = updateInfo.optInt("versionCode", 0);
                        String remoteVersionName = updateInfo.optString("versionName", "");
                        String downloadUrl = updateInfo.optString("downloadUrl", "");
                        String changelog = updateInfo.optString("changelog", "");
                        // The installed versionCode is read from the package manager. Remote 12
                        // against installed 11 prompts; an equal or lower code stays silent.
                        if (remoteVersionCode > activity2.getPackageManager().getPackageInfo(activity2.getPackageName(), 0).versionCode) {
                            // A newer version with an empty downloadUrl is ignored.
                            if (downloadUrl.length() > 0) {
                                activity2.runOnUiThread(new UiUpdateTask(activity2, remoteVersionName, changelog, downloadUrl));
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return;
            case 1:
                activity2 = this.activity;
                // Kind 1 and every other value run the same toast.
                Toast.makeText(activity2, "获取本机IP失败", Toast.LENGTH_SHORT).show();
                return;
            default:
                activity2 = this.activity;
                Toast.makeText(activity2, "获取本机IP失败", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
