/*
 * Runs one of three jobs in one Runnable class, chosen by the constructor used. The five untyped
 * slots are cast differently in each case, so a constructor and its case must agree on what each
 * slot holds. Mode 0 posts an IP whitelist for a host, then posts a success, toast or error
 * runnable to the UI thread. Mode 1 runs on a worker thread and tests each chosen proxy in turn.
 * After every test it posts a mode 2 task that updates the progress and log views, and after the
 * loop it posts BatchDoneRunnable.
 */
package app.proxy;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import ui.BatchDoneRunnable;
import ui.SuccessRunnable;

public final class ProxyTask implements Runnable {
    // 0 = update IP whitelist, 1 = batch proxy test, 2 = progress update on the UI thread
    public final int type;
    public final KeyEvent.Callback callback;
    public final Object input;
    public final Object state;
    public final Object target;
    /**
     * Holds the host id in mode 0 and the total count in modes 1 and 2.
     */
    public final int number;

    /**
     * Builds mode 0: the host id goes to number, the token to input, the activity to callback, the
     * IP to state and the dialog to target.
     */
    public ProxyTask(int hostId, String token, MainActivity activity, String ip, AlertDialog dialog) {
        this.type = 0;
        this.number = hostId;
        this.input = token;
        this.callback = activity;
        this.state = ip;
        this.target = dialog;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                String token = (String) this.input;
                MainActivity activity = (MainActivity) this.callback;
                String ip = (String) this.state;
                AlertDialog dialog = (AlertDialog) this.target;
                try {
                    JSONObject body = new JSONObject();
                    body.put("ip_white", ip);
                    boolean statusOk = false;
                    // The whitelist is sent with every API access flag off and an empty
                    // whitelist-IP field.
                    body.put("api_status", false);
                    body.put("api_status_pwd", false);
                    body.put("api_status_white", false);
                    body.put("api_status_white_ip", "");
                    // number holds the host id here, used both in the body and in the URL
                    // path.
                    body.put("id", this.number);
                    String json = body.toString();
                    RequestBody requestBody = RequestBody.create(MediaType.get("application/json"), json);
                    Request.Builder requestBuilder = new Request.Builder();
                    // The host id becomes part of the path; hostId 42 gives
                    // ".../host/42/ip_white".
                    Request.Builder builder = requestBuilder.url("https://www.vendor.example/console/v1/yh_proxy_ip/host/" + this.number + "/ip_white");
                    builder.addHeader("Authorization", "Bearer " + token);
                    builder.addHeader("Content-Type", "application/json");
                    builder.method("POST", requestBody);
                    Response response = activity.httpClient.newCall(builder.build()).execute();
                    ResponseBody responseBody = response.body();
                    String string = responseBody != null ? responseBody.string() : "";
                    response.close();
                    JSONObject result = new JSONObject(string);
                    // optInt yields 0 for a missing status, which counts as failure and shows the
                    // server reply as a toast.
                    if (result.optInt("status") == 200) {
                        statusOk = true;
                    }
                    if (statusOk) {
                        // The dialog is passed along so the success handler on the UI thread can
                        // act on it.
                        activity.runOnUiThread(new SuccessRunnable(activity, dialog, 2));
                    } else {
                        activity.runOnUiThread(new ToastMessageRunnable(activity, result, 2));
                    }
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorToastRunnable(activity, e, 2));
                }
                return;
            case 1:
                Iterable iterable = (Iterable) this.input;
                MainActivity activity2 = (MainActivity) this.callback;
                TextView statusText = (TextView) this.state;
                // number carries the total count here, used only for the progress text.
                int totalCount = this.number;
                TextView logView = (TextView) this.target;
                // The counters are IntRef holders so the posted mode 2 tasks share them. Such a
                // task reads current.element when it runs, which may already be higher than when
                // it was posted.
                Ref.IntRef current = new Ref.IntRef();
                Ref.IntRef success = new Ref.IntRef();
                StringBuilder logBuilder = new StringBuilder();
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    int idx = ((Number) it.next()).intValue();
                    // Indices at or beyond the list size are skipped and not counted. The final
                    // progress can then stay below totalCount.
                    if (idx < activity2.proxyList.size()) {
                        ProxyItem item = activity2.proxyList.get(idx);
                        boolean isHttp = Intrinsics.areEqual(item.type, "HTTP");
                        String result;
                        try {
                            // A port that isn't a number is tested as port 0.
                            Integer intOrNull = StringsKt.toIntOrNull(item.port);
                            result = MainActivity.testProxyConnection(item.host, intOrNull != null ? intOrNull.intValue() : 0, isHttp, item.username, item.password);
                        } catch (Exception e2) {
                            // An exception becomes a failure line, so one bad proxy never stops
                            // the rest of the batch.
                            result = "失败: " + e2.getMessage();
                        }
                        current.element++;
                        // A proxy counts as passed only when the result text contains the success
                        // marker "成功".
                        if (StringsKt.contains(result, "成功", false)) {
                            success.element++;
                        }
                        String name = item.name;
                        if (name == null) {
                            name = item.host + ":" + item.port;
                        }
                        logBuilder.append(name + "  " + result + "\n");
                        // The UI thread gets a copy, as this loop keeps appending to logBuilder.
                        activity2.runOnUiThread(new ProxyTask(statusText, current, totalCount, logView, new StringBuilder(logBuilder)));
                    }
                }
                // Posted after the loop, so it reports the final success count against totalCount.
                activity2.runOnUiThread(new BatchDoneRunnable(statusText, success, totalCount));
                return;
            default:
                TextView tvProgress = (TextView) this.input;
                Ref.IntRef current2 = (Ref.IntRef) this.state;
                int total = this.number;
                TextView tvLog = (TextView) this.callback;
                StringBuilder logBuilder2 = (StringBuilder) this.target;
                // With current at 3 and total at 10 this shows the progress text with "3/10".
                tvProgress.setText("正在测试 " + current2.element + "/" + total + " ...");
                tvLog.setText(logBuilder2.toString());
                return;
        }
    }

    /**
     * Builds mode 2: the progress view goes to input, the counter to state, the total to number,
     * the log view to callback and the log snapshot to target.
     */
    public ProxyTask(TextView progressView, Ref.IntRef counter, int total, TextView logView, StringBuilder log) {
        this.type = 2;
        this.input = progressView;
        this.state = counter;
        this.number = total;
        this.callback = logView;
        this.target = log;
    }

    /**
     * Builds mode 1: the list of positions goes to input, the activity to callback, the status
     * view to state, the total to number and the log view to target.
     */
    public ProxyTask(List indices, MainActivity activity, TextView statusView, int total, TextView logView) {
        this.type = 1;
        this.input = indices;
        this.callback = activity;
        this.state = statusView;
        this.number = total;
        this.target = logView;
    }
}
