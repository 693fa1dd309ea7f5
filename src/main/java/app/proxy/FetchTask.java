package app.proxy;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.EditText;
import android.widget.Toast;

import com.youhu.vpnproxy.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Background work started by the whitelist and update dialogs. kind 1 (subject and activity: the
 * activity, target: the whitelist EditText): learns this device's public IP and adds it to the
 * whitelist text. kind 3 (subject: the update's url, activity, target: a ProgressDialog): downloads
 * the update with progress and hands it to the installer.
 */
public final class FetchTask implements Runnable {
    public final Object subject;
    public final Object activity;
    public final Object target;
    public final int kind;

    public FetchTask(Object subject, Object activity, Object target, int kind) {
        this.subject = subject;
        this.activity = activity;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            addOwnIp((MainActivity) subject, (EditText) target);
        } else {
            downloadUpdate((String) subject, (MainActivity) activity, (ProgressDialog) target);
        }
    }

    private static void addOwnIp(MainActivity activity, EditText whitelist) {
        String ip;
        try (Response response = activity.httpClient.newCall(new Request.Builder().url(MainActivity.IP_URL).build()).execute()) {
            ResponseBody body = response.body();
            ip = response.isSuccessful() && body != null ? body.string().trim() : "";
        } catch (Exception e) {
            ip = "";
        }
        if (ip.length() == 0) {
            activity.runOnUiThread(new UpdateTask(activity, 1));
            return;
        }
        final String own = ip;
        activity.runOnUiThread(() -> {
            String text = whitelist.getText().toString().trim();
            for (String line : text.split("[,\\s]+")) {
                if (line.equals(own)) {
                    return;
                }
            }
            whitelist.setText(text.length() == 0 ? own : text + "\n" + own);
        });
    }

    private static void downloadUpdate(String url, MainActivity activity, ProgressDialog progress) {
        File file = new File(activity.getCacheDir(), "update.apk");
        try (Response response = activity.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            long total = body.contentLength();
            long done = 0;
            int shown = -1;
            byte[] buf = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != shown) {
                        shown = percent;
                        activity.runOnUiThread(() -> progress.setProgress(percent));
                    }
                }
            }
            install(activity, file);
            activity.runOnUiThread(() -> {
                progress.setProgress(100);
                progress.dismiss();
            });
        } catch (Exception e) {
            activity.runOnUiThread(() -> {
                progress.dismiss();
                Toast.makeText(activity, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    // Writes the file into a PackageInstaller session and commits it. The session's status comes back to
    // a receiver: when it needs the user's confirmation, the system's screen in EXTRA_INTENT is started.
    private static void install(MainActivity activity, File file) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("update.apk", 0, file.length())) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                session.fsync(out);
            }
            String action = activity.getPackageName() + ".INSTALL_STATUS." + id;
            activity.register(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent status) {
                    if (status.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        activity.unregisterReceiver(this);
                        activity.startActivity(status.getParcelableExtra(Intent.EXTRA_INTENT));
                    }
                }
            }, action);
            Intent intent = new Intent(action).setPackage(activity.getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(activity, id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(pending.getIntentSender());
        }
    }
}
