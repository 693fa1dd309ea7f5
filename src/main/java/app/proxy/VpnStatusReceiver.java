/*
 * Two broadcast handlers for the VPN service, picked by kind. Kind 0 turns a status broadcast into
 * the activity's vpnState, lastError and currentProxyIp, restarts or stops the extract countdown,
 * redraws the status and toasts the message. Any other kind reads cumulative traffic counters,
 * derives per-second rates from the previous broadcast, shows or hides the traffic line, and
 * resynchronises the countdown from the service's last extract time.
 */
package app.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class VpnStatusReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public VpnStatusReceiver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                boolean hasMessage = false;
                // A null intent counts as disconnected with an empty message, so it lands in the
                // failed branch and shows no toast.
                boolean connected = intent != null ? intent.getBooleanExtra("connected", false) : false;
                String proxyAddress = "";
                String message;
                if (intent == null || (message = intent.getStringExtra("message")) == null) {
                    message = "";
                }
                // While connected, progress messages either keep vpnState 'connected' or switch it
                // to 'verifying', and they record the phase in lastError. Only a message matching
                // none of them is treated as the final connected report.
                if (connected) {
                    mainActivity.vpnState = "connected";
                    if (message.equals("正在验证代理...")) {
                        mainActivity.vpnState = "verifying";
                    } else if (message.equals("正在提取新IP...")) {
                        mainActivity.lastError = "extracting";
                    } else if (StringsKt.startsWith(message, "正在验证新代理: ", false)) {
                        mainActivity.lastError = "verifying";
                        // The text after the prefix is taken as the address being checked.
                        mainActivity.currentProxyIp = StringsKt.removePrefix(message, "正在验证新代理: ");
                    } else if (message.equals("提取失败，重新提取...")) {
                        mainActivity.lastError = "retrying";
                    } else {
                        mainActivity.lastError = "";
                        Pattern pattern = Pattern.compile("API 代理已连接: ([^ ]+:\\d+)");
                        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                        Matcher matcher = pattern.matcher(message);
                        Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                        String group = !matcher.find(0) ? null : matcher.group(1);
                        if (group != null) {
                            proxyAddress = group;
                        }
                        mainActivity.currentProxyIp = proxyAddress;
                        // intent cannot be null here, because connected was read as true from it.
                        // A missing interval defaults to 30 seconds.
                        mainActivity.extractCountdown = intent.getIntExtra("extractInterval", 30);
                        Runnable runnable = mainActivity.extractTimerTask;
                        Handler handler = mainActivity.mainHandler;
                        // Any earlier countdown is removed first so that two chains never tick the
                        // same counter. A fresh kind-0 task then starts one second later.
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                        }
                        CountdownTask countdownTask = new CountdownTask(mainActivity, 0);
                        mainActivity.extractTimerTask = countdownTask;
                        handler.postDelayed(countdownTask, 1000L);
                    }
                } else if (StringsKt.contains(message, "VPN 已停止", false) || StringsKt.contains(message, "停止代理", false)) {
                    mainActivity.vpnState = "idle";
                    mainActivity.lastError = "";
                    mainActivity.currentProxyIp = "";
                    mainActivity.stopExtractTimer();
                } else {
                    mainActivity.vpnState = "failed";
                    mainActivity.lastError = "";
                    mainActivity.currentProxyIp = "";
                    mainActivity.stopExtractTimer();
                }
                mainActivity.updateStatusView();
                // The status is redrawn before the toast, and an empty message gives no toast.
                if (message.length() > 0) {
                    hasMessage = true;
                }
                if (hasMessage) {
                    Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            default: {
                long upBytes = -1;
                // Both counters are cumulative totals. If either is missing (-1), or the intent is
                // null, the broadcast is ignored entirely and rates and countdown stay untouched.
                long downBytes = intent != null ? intent.getLongExtra("downBytes", -1L) : -1L;
                if (intent != null) {
                    upBytes = intent.getLongExtra("upBytes", -1L);
                }
                if (downBytes < 0 || upBytes < 0) {
                    return;
                }
                MainActivity mainActivity = this.activity;
                long currentTimeMillis = System.currentTimeMillis();
                long lastTick = mainActivity.lastTrafficTick;
                // No rate is computed while lastTrafficTick is not positive, or if the clock went
                // backwards; the totals still become the baseline below. Example: bytesIn going
                // from 10000 to 30000 over 2000 ms gives 10000 bytes per second.
                if (lastTick > 0 && currentTimeMillis > lastTick) {
                    float elapsedMs = (float) (currentTimeMillis - lastTick);
                    float seconds = elapsedMs / 1000.0f;
                    if (seconds > 0.0f) {
                        mainActivity.lastBytesIn = (long) (((float) (downBytes - mainActivity.bytesIn)) / seconds);
                        // A total smaller than last time would give a negative rate, so the rate
                        // is clamped to 0.
                        if (mainActivity.lastBytesIn < 0) {
                            mainActivity.lastBytesIn = 0L;
                        }
                        mainActivity.lastBytesOut = (long) (((float) (upBytes - mainActivity.bytesOut)) / seconds);
                        if (mainActivity.lastBytesOut < 0) {
                            mainActivity.lastBytesOut = 0L;
                        }
                    }
                }
                mainActivity.bytesIn = downBytes;
                mainActivity.bytesOut = upBytes;
                mainActivity.lastTrafficTick = currentTimeMillis;
                // The speed and total line is shown only in the 'connected' state. In 'verifying'
                // or any other state it is hidden.
                if (Intrinsics.areEqual(mainActivity.vpnState, "connected")) {
                    TextView trafficView = mainActivity.tvTraffic;
                    if (trafficView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvTraffic");
                        throw null;
                    }
                    trafficView.setVisibility(View.VISIBLE);
                    TextView trafficText = mainActivity.tvTraffic;
                    if (trafficText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvTraffic");
                        throw null;
                    }
                    trafficText.setText("↓ " + MainActivity.formatSpeed(mainActivity.lastBytesIn) + "  ↑ " + MainActivity.formatSpeed(mainActivity.lastBytesOut) + "  |  总计 ↓ " + MainActivity.formatBytes(mainActivity.bytesIn) + "  ↑ " + MainActivity.formatBytes(mainActivity.bytesOut));
                } else {
                    TextView trafficView = mainActivity.tvTraffic;
                    if (trafficView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvTraffic");
                        throw null;
                    }
                    trafficView.setVisibility(View.GONE);
                }
                int interval = intent != null ? intent.getIntExtra("extractInterval", -1) : -1;
                long lastExtractMs = intent != null ? intent.getLongExtra("lastExtractTimeMs", -1L) : -1L;
                // Without a positive interval and a positive extract time, the method returns here
                // and skips the status redraw at the end.
                if (interval <= 0 || lastExtractMs <= 0) {
                    return;
                }
                // Remaining seconds are computed from the service's extract time, with elapsed
                // time truncated to whole seconds. Example: interval 60 with an extract 25.4 s ago
                // gives 60 - 25 = 35. A past deadline clamps to 0.
                int remaining = interval - ((int) ((System.currentTimeMillis() - lastExtractMs) / 1000));
                if (remaining < 0) {
                    remaining = 0;
                }
                mainActivity.extractCountdown = remaining;
                // A new countdown starts only when none is registered. A chain that is already
                // running is left alone and continues from the corrected value on its next tick.
                if (remaining > 0 && mainActivity.extractTimerTask == null) {
                    Runnable runnable = mainActivity.extractTimerTask;
                    Handler handler = mainActivity.mainHandler;
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    CountdownTask countdownTask = new CountdownTask(mainActivity, 1);
                    mainActivity.extractTimerTask = countdownTask;
                    handler.postDelayed(countdownTask, 1000L);
                }
                mainActivity.updateStatusView();
                return;
            }
        }
    }
}
