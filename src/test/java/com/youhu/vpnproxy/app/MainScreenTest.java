/*
 * Exercises the main screen through its own buttons, dialogs and broadcasts under Robolectric. The
 * jobs covered are loading saved proxies, adding, editing and deleting them singly or in batches,
 * testing a proxy against a local SOCKS server, the app and domain filter settings, and starting,
 * following and stopping the VPN. Proxies are seeded as single-quoted JSON-like entries before an
 * activity opens, and opening a second activity afterwards shows what was saved. The service is
 * not run; the status and traffic broadcasts it would send are sent by hand, so screen state is
 * checked without a VPN.
 */
package com.youhu.vpnproxy.app;

import static com.youhu.vpnproxy.app.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.model.DomainFilterMode;
import app.model.PackageFilterMode;
import app.model.ProxyConfig;
import app.proxy.ProxyItem;

import com.youhu.vpnproxy.VpnProxyManager;
import com.youhu.vpnproxy.VpnProxyService;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendor.VendorServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** One test per main-screen job, through the screen's own buttons and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @After
    public void clearServer() {
        // Clears the youhu.server property after each test, so a value left by one test cannot
        // reach the next.
        System.clearProperty("youhu.server");
    }

    /**
     * Seed entries; B carries a username and password, while A and C have none.
     */
    static final String A = "{name:'A',type:'SOCKS5',host:'1.1.1.1',port:'1080'}";
    static final String B = "{name:'B',type:'HTTP',host:'2.2.2.2',port:'8080',username:'u',password:'p'}";
    static final String C = "{name:'C',type:'SOCKS5',host:'3.3.3.3',port:'1081'}";

    private static List<String> names(MainActivity a) {
        // Names in list order, for comparing the whole list after deletes.
        return a.proxyList.stream().map(p -> p.name).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void opensWithSavedProxies() {
        MainActivity empty = open();
        // With no saved proxies the list is empty and Edit opens nothing.
        assertEquals(0, empty.rgProxyList.getChildCount());
        click(empty, "编辑");
        assertNull(dialog());

        // The first argument is the selected index, so B opens checked and A does not.
        saveProxies(1, A, B);
        MainActivity a = open();
        assertEquals(2, a.rgProxyList.getChildCount());
        assertFalse(find(a, RadioButton.class, "A").isChecked());
        assertTrue(find(a, RadioButton.class, "B").isChecked());
        // A row shows the name, two spaces, the type and host:port.
        assertTrue(text(a).contains("B  HTTP 2.2.2.2:8080"));
    }

    @Test
    public void addsTunnelAndApiProxies() {
        MainActivity a = open();
        click(a, "添加");
        AlertDialog d = dialog();
        click(d, "保存");
        // Saving with no host is refused and the dialog stays open.
        assertTrue("empty host keeps the dialog open", d.isShowing());
        type(d, "服务器地址", "10.0.0.1");
        type(d, "端口", "3128");
        click(d, "HTTP");
        click(d, "保存");
        assertFalse(d.isShowing());

        click(a, "添加");
        d = dialog();
        click(d, "API");
        click(d, "保存");
        // In API mode the URL is the field that must be filled instead.
        assertTrue("empty URL keeps the dialog open", d.isShowing());
        type(d, "API地址", "http://127.0.0.1:9/get");
        type(d, "提取间隔(秒)", "45");
        click(d, "保存");
        assertFalse(d.isShowing());

        ProxyItem t = a.proxyList.get(0), api = a.proxyList.get(1);
        // Unnamed entries are numbered in order; the first is a TUNNEL-mode entry with the typed
        // fields.
        assertEquals(Arrays.asList("代理1", "TUNNEL", "HTTP", "10.0.0.1", "3128"), Arrays.asList(t.name, t.mode, t.type, t.host, t.port));
        assertEquals(Arrays.asList("代理2", "API", "http://127.0.0.1:9/get"), Arrays.asList(api.name, api.mode, api.apiUrl));
        assertEquals(45, api.extractInterval);
        // Adding selects the newest entry, at index 1.
        assertEquals(1, a.selectedIndex);
        // A fresh activity loads both entries, so each save was written out.
        assertEquals(2, open().proxyList.size());
    }

    @Test
    public void editsAndDeletesFromTheDialog() {
        saveProxies(0, A, B);
        MainActivity a = open();
        click(a, "编辑");
        AlertDialog d = dialog();
        // The edit dialog opens on the selected entry, A, filled with its values.
        assertEquals("1.1.1.1", find(d, EditText.class, "服务器地址").getText().toString());
        type(d, "端口", "9090");
        type(d, "用户名（可选）", "neo");
        click(d, "保存");
        assertEquals("9090", a.proxyList.get(0).port);
        assertEquals("neo", a.proxyList.get(0).username);
        // Fields left alone, such as the name, keep their values.
        assertEquals("A", a.proxyList.get(0).name);

        click(a, "编辑");
        click(dialog(), "删除");
        AlertDialog confirm = dialog();
        // Deleting from the dialog asks again and names the entry.
        assertTrue(text(confirm).contains("确定要删除「A」吗？"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("B"), names(a));
    }

    @Test
    public void selectionIsLockedWhileConnected() {
        saveProxies(0, A, B, C);
        MainActivity a = open();
        click(a, "B");
        assertEquals(1, a.selectedIndex);
        // A click selects the entry and also saves its index under selected_index.
        assertEquals(1, prefs().getInt("selected_index", -1));

        // A connected status locks the list, so the next click must change nothing.
        a.sendBroadcast(new Intent(VpnProxyService.ACTION_STATUS).setPackage(a.getPackageName())
                .putExtra("message", "VPN 已连接").putExtra("connected", true));
        idle();
        click(a, "C");
        assertEquals(1, a.selectedIndex);
        assertTrue(find(a, RadioButton.class, "B").isChecked());
        assertFalse(find(a, RadioButton.class, "C").isChecked());
    }

    @Test
    public void deletesByLongPress() {
        // C, at index 2, is selected; deleting A shifts it to index 1, so the selection stays on
        // C.
        saveProxies(2, A, B, C);
        MainActivity a = open();
        find(a, RadioButton.class, "A").performLongClick();
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("B", "C"), names(a));
        assertEquals(1, a.selectedIndex);
        assertEquals(2, a.rgProxyList.getChildCount());
    }

    @Test
    public void testsAProxyFromTheDialog() throws Exception {
        VendorServer server = vendor();
        // microsocks runs as a separate process on this free port and is destroyed in finally.
        int port = freePort();
        Process socks = microsocks(port);
        try {
            MainActivity a = open();
            click(a, "添加");
            AlertDialog d = dialog();
            type(d, "服务器地址", "127.0.0.1");
            type(d, "端口", String.valueOf(port));
            Button test = find(d, Button.class, "测试代理");
            test.performClick();
            // The button is disabled while a test runs, so its return to enabled marks the end.
            waitFor(() -> test.isEnabled());
            // Success shows the exit IP, loopback here, in green.
            assertTrue(text(d).contains("出口IP: 127.0.0.1"));
            assertEquals(Color.parseColor("#4CAF50"), resultView(d, test).getCurrentTextColor());

            // A second free port has nothing listening on it, so this test fails.
            type(d, "端口", String.valueOf(freePort()));
            test.performClick();
            // Right after the click, before any result, the button shows the testing text.
            assertEquals("测试中...", test.getText().toString());
            waitFor(() -> test.isEnabled());
            assertTrue(resultView(d, test).getText().toString().startsWith("失败"));
            // The failure text begins with the failure word and is shown in red.
            assertEquals(Color.parseColor("#F44336"), resultView(d, test).getCurrentTextColor());
        } finally {
            socks.destroy();
            server.close();
        }
    }

    private static TextView resultView(AlertDialog d, Button test) {
        // The result view is the one right after the test button in view order.
        List<View> all = views(root(d));
        return (TextView) all.get(all.indexOf(test) + 1);
    }
    @Test
    public void multiSelectAndBatchDelete() {
        saveProxies(0, A, B, C);
        MainActivity a = open();
        click(a, "多选");
        // Multi-select hides Edit.
        assertEquals(View.GONE, a.btnEdit.getVisibility());
        click(a, "A");
        click(a, "C");
        // The batch action bar appears once entries are checked.
        assertEquals(View.VISIBLE, a.batchActionBar.getVisibility());
        click(a, "批量删除");
        AlertDialog confirm = dialog();
        // The confirmation counts the two checked entries.
        assertTrue(text(confirm).contains("确定要删除选中的 2 个代理吗？"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("B"), names(a));
        // Batch delete leaves multi-select mode and resets the button label; a fresh activity sees
        // one entry.
        assertFalse(a.multiSelectMode);
        assertEquals("多选", a.btnMultiSelect.getText().toString());
        assertEquals(1, open().proxyList.size());
    }

    @Test
    public void batchEditChangesOnlyFilledFields() {
        saveProxies(0, A, B, C);
        MainActivity a = open();
        click(a, "多选");
        click(a, "A");
        click(a, "B");
        click(a, "批量修改");
        AlertDialog d = dialog();
        List<View> fields = new java.util.ArrayList<>();
        for (View v : views(root(d))) {
            if (v instanceof EditText) {
                fields.add(v);
            }
        }
        ((EditText) fields.get(2)).setText("9999");
        click(d, "HTTP");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ProxyItem pa = a.proxyList.get(0), pb = a.proxyList.get(1), pc = a.proxyList.get(2);
        // Only filled fields change: A keeps its name, host and empty username, and B keeps its
        // credentials, while both take port 9999 and type HTTP.
        assertEquals(Arrays.asList("A", "1.1.1.1", "9999", "HTTP", ""), Arrays.asList(pa.name, pa.host, pa.port, pa.type, pa.username));
        assertEquals(Arrays.asList("B", "2.2.2.2", "9999", "HTTP", "u", "p"), Arrays.asList(pb.name, pb.host, pb.port, pb.type, pb.username, pb.password));
        // C was not checked and is untouched.
        assertEquals(Arrays.asList("1081", "SOCKS5"), Arrays.asList(pc.port, pc.type));
    }

    @Test
    public void batchTestsCheckedProxies() throws Exception {
        VendorServer server = vendor();
        int port = freePort();
        Process socks = microsocks(port);
        try {
            // Both entries are on loopback, one at the SOCKS server's port and one at a free port;
            // C stays unchecked and outside the count.
            saveProxies(0, "{name:'live',host:'127.0.0.1',port:'" + port + "'}", "{name:'dead',host:'127.0.0.1',port:'" + freePort() + "'}", C);
            MainActivity a = open();
            click(a, "多选");
            click(a, "live");
            click(a, "dead");
            click(a, "批量测试");
            AlertDialog d = dialog();
            // The dialog log ends with a summary of successes out of tested entries, 1 of 2 here.
            waitFor(() -> text(d).contains("测试完成：成功 1/2"));
            String log = text(d);
            assertTrue(log, log.contains("live  成功"));
            assertTrue(log, log.contains("dead  失败"));
            // Closing the results dialog also leaves multi-select mode.
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(a.multiSelectMode);
        } finally {
            socks.destroy();
            server.close();
        }
    }

    @Test
    public void helpShowsTheAssetText() {
        MainActivity a = open();
        click(a, "使用说明");
        String shown = text(dialog());
        assertTrue(shown.contains("示例代理-使用说明"));
        assertTrue(shown.contains("添加代理"));
        assertTrue(shown.contains("批量导入"));
        // Markdown heading marks are removed from the asset text before it is shown.
        assertFalse(shown.contains("## "));
    }

    @Test
    public void filterSettingsSurviveARestartAndReachTheConfig() {
        // Installs two labelled packages, so the app chooser has entries to list and search.
        for (String pkg : new String[]{"com.example.alpha", "com.example.beta"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = pkg.endsWith("alpha") ? "Alpha" : "Beta";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        saveProxies(0, A);
        MainActivity a = open();
        click(a, "▶ 应用过滤设置（点击展开）");
        assertEquals(View.VISIBLE, a.filterContent.getVisibility());
        click(a, "仅选中应用走代理");
        click(a, "选择应用");
        AlertDialog chooser = dialog();
        // Searching for alp narrows the list, and beta drops out.
        type(chooser, "搜索应用…", "alp");
        idle();
        assertFalse(text(chooser).contains("com.example.beta"));
        // The checkbox label is the app label and package name on two lines.
        find(chooser, CheckBox.class, "Alpha\ncom.example.alpha").performClick();
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming writes the chosen package into the package field.
        assertEquals("com.example.alpha", a.etPackageNames.getText().toString());
        click(a, "列出的域名直连");
        // Domains separated by a newline.
        type(a, "域名，用逗号或换行分隔", "a.com\nb.com");
        click(a, "▼ 应用过滤设置（点击折叠）");
        // Tapping the header again collapses the section.
        assertEquals(View.GONE, a.filterContent.getVisibility());

        // A new activity restores both radio choices from what was saved.
        MainActivity again = open();
        assertTrue(find(again, RadioButton.class, "仅选中应用走代理").isChecked());
        assertTrue(find(again, RadioButton.class, "列出的域名直连").isChecked());
        // The started config holds both modes and both sets, with the two domains split at the
        // newline.
        ProxyConfig cfg = startWithConsent(again);
        assertEquals(PackageFilterMode.WHITELIST, cfg.filterMode);
        assertEquals(new LinkedHashSet<>(Arrays.asList("com.example.alpha")), cfg.packageNames);
        assertEquals(DomainFilterMode.BLACKLIST, cfg.domainFilterMode);
        assertEquals(new LinkedHashSet<>(Arrays.asList("a.com", "b.com")), cfg.domainNames);
    }

    // Start asks for VPN consent (request 100) first; the service starts once it is given
    private static ProxyConfig startWithConsent(MainActivity a) {
        click(a, "启动");
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(100, consent.requestCode);
        // No service is started before consent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // Granting consent with RESULT_OK and idling the looper starts the service.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
        idle();
        return startedConfig();
    }

    private static ProxyConfig startedConfig() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VpnProxyService.class.getName(), started.getComponent().getClassName());
        // The config travels as a Serializable extra under EXTRA_CONFIG.
        return (ProxyConfig) started.getSerializableExtra(VpnProxyManager.EXTRA_CONFIG);
    }

    private static void status(MainActivity a, String message, boolean connected, int interval) {
        Intent i = new Intent(VpnProxyService.ACTION_STATUS).setPackage(a.getPackageName())
                .putExtra("message", message).putExtra("connected", connected);
        // The interval extra is added only when positive, so 0 sends a status with no interval.
        if (interval > 0) {
            i.putExtra("extractInterval", interval);
        }
        a.sendBroadcast(i);
        idle();
    }

    private static void traffic(MainActivity a, long down, long up) {
        a.sendBroadcast(new Intent(VpnProxyService.ACTION_TRAFFIC).setPackage(a.getPackageName())
                .putExtra("downBytes", down).putExtra("upBytes", up));
        idle();
    }

    @Test
    public void startsTheVpnAfterConsentAndFollowsTheService() {
        // An API entry with a 60-second interval; the config takes its URL and interval.
        saveProxies(0, "{name:'api',mode:'API',apiUrl:'http://127.0.0.1:9/get',extractInterval:60}");
        MainActivity a = open();
        ProxyConfig cfg = startWithConsent(a);
        assertEquals("http://127.0.0.1:9/get", cfg.apiUrl);
        assertEquals(60, cfg.extractInterval);
        // No credentials reach the config as null, so Socks5Client offers no user/password auth
        assertNull(cfg.username);
        // Before any status arrives, the screen shows that it is connecting.
        assertTrue(text(a).contains("正在连接..."));

        status(a, "正在验证代理...", true, 0);
        assertTrue(text(a).contains("正在验证代理..."));
        status(a, "API 代理已连接: 10.1.2.3:1080", true, 30);
        // A connected status with interval 30 shows the address and a 30-second countdown.
        assertTrue(text(a), text(a).contains("已连接: 10.1.2.3:1080  30秒后换IP"));
        // Two seconds of main-looper time bring the countdown down to 28.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(a), text(a).contains("28秒后换IP"));
        // A failed status shows the failure and drops the countdown task.
        status(a, "代理验证失败", false, 0);
        assertTrue(text(a).contains("连接失败"));
        assertNull(a.extractTimerTask);
    }

    @Test
    public void showsTrafficOnlyWhileConnected() {
        saveProxies(0, A);
        MainActivity a = open();
        // Traffic that arrives before a connected status is not shown.
        traffic(a, 100, 50);
        assertEquals(View.GONE, a.tvTraffic.getVisibility());
        status(a, "VPN 已连接", true, 0);
        traffic(a, 2048, 1024);
        assertEquals(View.VISIBLE, a.tvTraffic.getVisibility());
        // 2048 bytes down and 1024 up are shown as 2.0 KB and 1.0 KB.
        assertTrue(a.tvTraffic.getText().toString(), a.tvTraffic.getText().toString().contains("总计 ↓ 2.0 KB  ↑ 1.0 KB"));
        // The address shown is the selected entry's host and port, since the status message names
        // none.
        assertTrue(text(a).contains("已连接: 1.1.1.1:1080"));
        status(a, "代理连接断开", false, 0);
        traffic(a, 4096, 2048);
        // After a disconnect status, traffic is hidden again.
        assertEquals(View.GONE, a.tvTraffic.getVisibility());
    }

    @Test
    public void stopsTheVpn() {
        saveProxies(0, "{name:'api',mode:'API',apiUrl:'http://127.0.0.1:9/get'}");
        MainActivity a = open();
        status(a, "API 代理已连接: 10.1.2.3:1080", true, 30);
        traffic(a, 2048, 1024);
        click(a, "停止");
        // Stop sends the service an intent with the STOP action.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.youhu.vpnproxy.STOP", stop.getAction());
        assertEquals(VpnProxyService.class.getName(), stop.getComponent().getClassName());
        // The screen resets at once without waiting for the service: not connected, traffic hidden
        // and counters at zero.
        assertTrue(text(a).contains("未连接"));
        assertEquals(View.GONE, a.tvTraffic.getVisibility());
        assertEquals(0, a.bytesIn + a.bytesOut + a.lastTrafficTick);
        // The stopped status that follows leaves the countdown cleared.
        status(a, "VPN 已停止", false, 0);
        assertNull(a.extractTimerTask);
        assertEquals(0, a.extractCountdown);
        assertTrue(text(a).contains("未连接"));
    }
}
