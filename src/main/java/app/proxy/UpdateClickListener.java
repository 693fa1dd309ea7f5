/*
 * Handles two dialog buttons, with the branch fixed by the constructor used. The map constructor
 * sets kind 0: checked package names go into the activity's package field, then filter settings
 * are saved. The URL constructor sets kind 1: a non-cancelable 0–100 progress dialog appears and a
 * background FetchTask starts for the URL.
 */
package app.proxy;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.youhu.vpnproxy.app.MainActivity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UpdateClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    /**
     * Holds the LinkedHashMap for kind 0 or the URL string for kind 1, and onClick casts it back
     * by kind.
     */
    public final Serializable payload;

    public UpdateClickListener(MainActivity activity, String downloadUrl) {
        this.kind = 1;
        this.activity = activity;
        this.payload = downloadUrl;
    }

    public UpdateClickListener(LinkedHashMap selection, MainActivity activity) {
        this.kind = 0;
        this.payload = selection;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // Only entries whose value is true are kept, in the map's insertion order:
                // {a=true, b=false, c=true} keeps a and c.
                LinkedHashMap<String, Boolean> filteredSelection = new LinkedHashMap<>();
                for (Map.Entry<String, Boolean> e : ((LinkedHashMap<String, Boolean>) payload).entrySet()) {
                    if (e.getValue().booleanValue()) {
                        filteredSelection.put(e.getKey(), e.getValue());
                    }
                }
                // Names are joined with a comma and newline, so that example becomes "a,\nc". An
                // empty selection writes an empty string.
                String selected = String.join(",\n", filteredSelection.keySet());
                activity.etPackageNames.setText(selected);
                activity.saveFilterSettings();
                break;
            }
            default: {
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setTitle("正在下载更新");
                progress.setMessage("请稍候...");
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setIndeterminate(false);
                progress.setMax(100);
                progress.setCancelable(false);
                progress.show();
                // The download runs on a new thread, so the click handler returns at once. The
                // progress dialog and the activity are handed to FetchTask with code 3.
                new Thread(new FetchTask((String) payload, activity, progress, 3)).start();
                break;
            }
        }
    }
}
