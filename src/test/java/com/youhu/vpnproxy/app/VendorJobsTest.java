/*
 * Robolectric tests of MainActivity's vendor features against a VendorServer. The server starts
 * fresh for each test with the single account alice. The tests cover password and SMS login with
 * captchas, logout and the register link, long and short product lists with import, whitelist
 * editing, API proxy generation, and the update download and install. startVendor and stopVendor
 * bracket every test, so neither the server nor the youhu.server property outlives it. The tests
 * read the captcha answers, SMS codes, whitelists and hit counts straight from the server, and use
 * waitFor-based helpers to wait for results that arrive off the main thread.
 */
package com.youhu.vpnproxy.app;

import static com.youhu.vpnproxy.app.Ui.click;
import static com.youhu.vpnproxy.app.Ui.dialog;
import static com.youhu.vpnproxy.app.Ui.find;
import static com.youhu.vpnproxy.app.Ui.idle;
import static com.youhu.vpnproxy.app.Ui.open;
import static com.youhu.vpnproxy.app.Ui.prefs;
import static com.youhu.vpnproxy.app.Ui.text;
import static com.youhu.vpnproxy.app.Ui.type;
import static com.youhu.vpnproxy.app.Ui.vendor;
import static com.youhu.vpnproxy.app.Ui.views;
import static com.youhu.vpnproxy.app.Ui.root;
import static com.youhu.vpnproxy.app.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.proxy.ProxyItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;


import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vendor.VendorServer;

/** The account, product, IP whitelist, API proxy and update jobs, against the vendor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VendorJobsTest {
    /**
     * Phone number bound to alice's account; the SMS login sends its code here.
     */
    private static final String PHONE = "13800000000";
    private VendorServer server;

    @Before
    public void startVendor() throws Exception {
        server = vendor();
        server.addAccount("alice", "secret1", PHONE);
    }

    @After
    public void stopVendor() {
        // Clears the property before closing, so nothing later points at a closed server.
        System.clearProperty("youhu.server");
        server.close();
    }

    private static void toast(String text) throws InterruptedException {
        // Polls, because the toast appears only after the app's request to the server has
        // returned.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String title(Dialog d) {
        // String.valueOf turns a missing title into "null", so a startsWith check fails and
        // retries instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) d).getTitle());
    }

    /** Waits for the latest alert dialog whose title starts with the text. */
    private static AlertDialog dialogTitled(String text) throws InterruptedException {
        // Re-reads the latest dialog on each poll, because the dialog is created only after the
        // server's answer arrives.
        waitFor(() -> dialog() != null && title(dialog()).startsWith(text));
        return dialog();
    }

    private static void positive(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private MainActivity openLoggedIn() {
        // Stores a jwt issued by the server plus the logged-in flag before opening, which skips
        // the login dialog.
        prefs().edit().putString("youhu_jwt", server.login("alice")).putBoolean("youhu_logged_in", true).commit();
        return open();
    }

    private AlertDialog shortList(MainActivity a) throws InterruptedException {
        click(a, "国内短效");
        return dialogTitled("国内短效");
    }

    @Test
    public void passwordLoginWithCaptchaThenLogoutAndRegisterLink() throws Exception {
        // A stored password that the later assertNull expects a successful login to remove.
        prefs().edit().putString("youhu_password", "saved earlier").commit();
        MainActivity a = open();
        // a jwt cookie left from an earlier login makes no rejected login a success
        HttpUrl panel = HttpUrl.get("https://www.panel.example/");
        a.cookieStore.saveFromResponse(panel, Collections.singletonList(Cookie.parse(panel, "jwt=stale")));
        click(a, "登录");
        Dialog d = a.dialog;
        waitFor(() -> server.captchaAnswer(a.captchaToken) != null);
        // The captcha image has been loaded into an ImageView by the time the server knows the
        // token's answer.
        assertTrue(views(root(d)).stream().anyMatch(v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
        type(d, "请输入账号", "alice");
        type(d, "请输入密码", "secret1");
        // The "x" prefix guarantees a wrong captcha answer.
        type(d, "请输入图形验证码", "x" + server.captchaAnswer(a.captchaToken));
        String shown = a.captchaToken;
        click(d, "登 录");
        toast("图形验证码错误");
        // the captcha was reloaded with a new token and the typed answer cleared
        waitFor(() -> !a.captchaToken.equals(shown) && server.captchaAnswer(a.captchaToken) != null);
        assertEquals("", find(d, EditText.class, "请输入图形验证码").getText().toString());
        type(d, "请输入密码", "wrong");
        type(d, "请输入图形验证码", server.captchaAnswer(a.captchaToken));
        click(d, "登 录");
        toast("账号或密码错误");
        // Even with jwt=stale in the cookie store, the rejected login stores no jwt.
        assertEquals("", prefs().getString("youhu_jwt", ""));
        waitFor(() -> server.captchaAnswer(a.captchaToken) != null);
        type(d, "请输入密码", "secret1");
        type(d, "请输入图形验证码", server.captchaAnswer(a.captchaToken));
        click(d, "登 录");
        // A successful login sets a.dialog to null and closes the dialog.
        waitFor(() -> a.dialog == null);
        assertFalse(d.isShowing());
        assertEquals("alice", prefs().getString("youhu_account", ""));
        assertNull(prefs().getString("youhu_password", null));
        assertFalse(prefs().getString("youhu_jwt", "").isEmpty());
        // Logout clears the stored jwt.
        click(a, "退出登录");
        assertEquals("", prefs().getString("youhu_jwt", ""));
        click(a, "登录");
        // The register link starts an ACTION_VIEW intent for the register page.
        click(a.dialog, "没有会员？立即注册");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vendor.example/regist.htm", browser.getDataString());
    }

    @Test
    public void smsCodeLogin() throws Exception {
        MainActivity a = open();
        click(a, "登录");
        Dialog d = a.dialog;
        click(d, "验证码登录");
        click(d, "获取验证码");
        // With no phone number typed, the app only shows a toast, and no captcha dialog is opened.
        assertEquals("请先输入手机号", ShadowToast.getTextOfLatestToast());
        type(d, "请输入手机号", PHONE);
        click(d, "获取验证码");
        AlertDialog captcha = dialogTitled("图形验证码");
        waitFor(() -> server.captchaAnswer(a.captchaToken) != null);
        assertTrue(views(root(captcha)).stream().anyMatch(v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
        type(captcha, "请输入图形验证码", server.captchaAnswer(a.captchaToken));
        captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the button's own message only, not the answer
        // After that one task the button is disabled and reads 发送中…; it reads 已发送 only once the
        // send has finished.
        assertFalse(a.btnGetCode.isEnabled());
        assertEquals("发送中…", a.btnGetCode.getText().toString());
        waitFor(() -> "已发送".equals(a.btnGetCode.getText().toString()));
        String code = server.lastSmsCode(PHONE);
        // Picks a six-digit code that must differ from the real one: 000000, or 111111 when the
        // real code is 000000.
        a.edtSmsCode.setText(code.equals("000000") ? "111111" : "000000");
        click(d, "登 录");
        toast("短信验证码错误");
        a.edtSmsCode.setText(code);
        click(d, "登 录");
        waitFor(() -> a.dialog == null);
        assertTrue(a.loggedIn);
        assertEquals("退出登录", find(a, TextView.class, "退出登录").getText().toString());
    }

    @Test
    public void domesticLongProductsListAndImport() throws Exception {
        MainActivity a = open();
        click(a, "国内长效");
        // While logged out, the list is refused with 请先登录.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        Map<String, Object> product = server.addLongProduct("alice", "L1", "10.0.0.1:1080", "10.0.0.2:1080");
        // An expired product and another account's product are both added, so the title count of
        // (1) shows that both are filtered out.
        server.addLongProduct("alice", "old", "10.0.0.3:1080").put("status", "Expired");
        server.addLongProduct("bob", "other", "10.0.0.4:1080");
        prefs().edit().putString("youhu_jwt", server.login("alice")).commit();
        click(a, "国内长效");
        AlertDialog list = dialogTitled("国内长效");
        assertEquals("国内长效 (1)", title(list));
        String rows = text(list);
        assertTrue(rows, rows.contains("L1") && rows.contains("10.0.0.2:1080") && !rows.contains("old"));
        find(list, Button.class, "导入").performClick();
        ProxyItem item = a.proxyList.get(0);
        assertEquals(Arrays.asList("L1", "TUNNEL", "10.0.0.1", "1080", product.get("user_name"), product.get("password")),
                Arrays.asList(item.name, item.mode, item.host, item.port, item.username, item.password));
        assertEquals("已导入「L1」到代理列表", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void domesticShortProductsListWithDueDateAndCopyName() throws Exception {
        // due_time 1767268800 is in seconds and falls at noon UTC on 2026-01-01, so the row reads
        // 2026-01-01 in nearly every time zone.
        server.addShortProduct("alice", "S1").put("due_time", 1767268800L);
        server.addShortProduct("alice", "gone").put("status", "Expired");
        MainActivity a = openLoggedIn();
        AlertDialog list = shortList(a);
        assertEquals("国内短效 (1)", title(list));
        String rows = text(list);
        assertTrue(rows, rows.contains("2026-01-01") && !rows.contains("gone"));
        // A long press on the name copies it to the clipboard and confirms with a toast.
        find(list, TextView.class, "S1").performLongClick();
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals("S1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制: S1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ipWhitelistViewAddOwnIpSaveAndServerError() throws Exception {
        // The product id is the key under which the server stores and checks the whitelist.
        int id = (Integer) server.addShortProduct("alice", "S1").get("id");
        server.setWhitelist(id, "1.2.3.4");
        MainActivity a = openLoggedIn();
        AlertDialog list = shortList(a);
        click(list, "修改");
        AlertDialog edit = dialogTitled("管理IP白名单 - S1");
        EditText ips = views(root(edit)).stream().filter(v -> v instanceof EditText).map(v -> (EditText) v).findFirst().get();
        assertEquals("1.2.3.4", ips.getText().toString());
        click(edit, "一键添加本机IP");
        waitFor(() -> ips.getText().toString().equals("1.2.3.4\n127.0.0.1"));
        positive(edit);
        toast("白名单保存成功");
        assertEquals("1.2.3.4\n127.0.0.1", server.whitelist(id));
        click(list, "修改");
        // Waits for a dialog other than the first, because the old edit dialog can still be the
        // latest one until the new one appears.
        waitFor(() -> dialog() != edit && title(dialog()).startsWith("管理IP白名单"));
        AlertDialog again = dialog();
        views(root(again)).stream().filter(v -> v instanceof EditText).map(v -> (EditText) v).findFirst().get().setText("1.2.3.999");
        positive(again);
        toast("保存失败: IP格式错误: 1.2.3.999");
        assertEquals("1.2.3.4\n127.0.0.1", server.whitelist(id));
    }

    @Test
    public void generateApiProxyFromShortProduct() throws Exception {
        Map<String, Object> product = server.addShortProduct("alice", "S1");
        MainActivity a = openLoggedIn();
        AlertDialog list = shortList(a);
        click(list, "生成API");
        AlertDialog config = dialogTitled("API提取配置 - S1");
        // A count of 0 is outside 1-200, so only a toast appears and no item is added.
        type(config, "1-200", "0");
        positive(config);
        assertEquals("提取数量需为1-200", ShadowToast.getTextOfLatestToast());
        assertTrue(a.proxyList.isEmpty());
        click(list, "生成API");
        config = dialogTitled("API提取配置 - S1");
        type(config, "1-200", "3");
        // User/password authentication with time-based dedup adds
        // auth_type=user&showpwd=2&unique=1 to the URL, and choosing time dedup reveals the hours
        // field.
        find(config, RadioButton.class, "账密认证").performClick();
        find(config, RadioButton.class, "按时去重").performClick();
        assertTrue(find(config, EditText.class, "小时").isShown());
        positive(config);
        assertEquals(1, a.proxyList.size());
        ProxyItem item = a.proxyList.get(0);
        // The item's credentials come from the product's pur_auth_user and pur_auth_passwd.
        assertEquals(Arrays.asList("S1", "API", product.get("pur_auth_user"), product.get("pur_auth_passwd")),
                Arrays.asList(item.name, item.mode, item.username, item.password));
        assertTrue(item.apiUrl, item.apiUrl.endsWith("&count=3&isp=&return_type=txt&sep=1&auth_type=user&showpwd=2&unique=1"));
        // again, whitelist auth and smart dedup: the same item is updated
        click(list, "生成API");
        config = dialogTitled("API提取配置 - S1");
        type(config, "1-200", "2");
        // The list size stays at 1 because the same item is replaced. With whitelist
        // authentication the credentials are empty, extractCount is 2, and the URL ends at
        // auth_type=ip with no unique part.
        positive(config);
        assertEquals(1, a.proxyList.size());
        item = a.proxyList.get(0);
        assertEquals(Arrays.asList("", "", 2), Arrays.asList(item.username, item.password, item.extractCount));
        assertTrue(item.apiUrl, item.apiUrl.endsWith("&count=2&isp=&return_type=txt&sep=1&auth_type=ip"));
    }

    @Test
    public void updateCheckDownloadAndInstall() throws Exception {
        open();
        // On the first open no update is published. After exactly one check, the sleep and the
        // idle give a late prompt the chance to show, and none does.
        waitFor(() -> server.hits("/update.json") == 1);
        Thread.sleep(300);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Seed 1 makes the 50,000 bytes the same on every run.
        byte[] apk = new byte[50_000];
        new java.util.Random(1).nextBytes(apk);
        // Once an update is published, a new open shows a prompt titled with the version name and
        // carrying its message.
        server.setUpdate(2, "1.1", "修复若干问题", apk);
        MainActivity a = open();
        AlertDialog prompt = dialogTitled("发现新版本 v1.1");
        assertEquals("修复若干问题", String.valueOf(shadowOf(prompt).getMessage()));
        positive(prompt);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在下载更新", String.valueOf(shadowOf(progress).getTitle()));
        // The progress dialog closes when the download ends, at 100.
        waitFor(() -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(a.getCacheDir(), "update.apk").toPath())));
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        // Installation goes through a PackageInstaller session, and no activity has started yet.
        assertNull(shadowOf(a).getNextStartedActivity());
        // the system asks for the user's confirmation: its screen is started
        int id = installer.getAllSessions().get(0).getSessionId();
        // Reads the status receiver from Robolectric's shadow session and sends it a
        // pending-user-action status carrying the confirm intent. The app must then start that
        // intent.
        IntentSender status = ReflectionHelpers.getField(Shadow.extract(installer.openSession(id)), "statusReceiver");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status.sendIntent(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        idle();
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction());
    }
}
