/*
 * Re-renders the app list each time the search box text changes by passing the current query to
 * MainActivity.populateAppList. The constructor captures the container, app list, package manager,
 * two activity references and the checked-apps map. Every call hands those same objects back
 * unchanged, so this watcher holds no state of its own beyond them.
 */
package app.proxy;

import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 搜索框的 {@code TextWatcher}：搜索框文本变化时重新渲染应用列表。
 */
public final class AppSearchWatcher implements TextWatcher {

    public final LinearLayout container;
    public final List apps;
    public final PackageManager packageManager;
    public final MainActivity activity;
    public final MainActivity hostActivity;
    public final LinkedHashMap checkedApps;

    public AppSearchWatcher(LinearLayout container, List apps,
                            PackageManager packageManager,
                            MainActivity activity,
                            MainActivity hostActivity,
                            LinkedHashMap checkedApps) {
        this.container = container;
        this.apps = apps;
        this.packageManager = packageManager;
        this.activity = activity;
        this.hostActivity = hostActivity;
        this.checkedApps = checkedApps;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String query;
        // Runs once per completed edit, and a null Editable becomes an empty query, so the list is
        // still rebuilt rather than skipped.
        if (s == null || (query = s.toString()) == null) {
            query = "";
        }
        MainActivity.populateAppList(this.container, this.apps, this.packageManager,
                this.activity, this.hostActivity, this.checkedApps,
                query);
    }
}
