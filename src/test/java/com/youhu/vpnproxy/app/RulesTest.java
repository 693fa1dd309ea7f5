/*
 * Robolectric tests that drive MainActivity through the Ui helpers. They check how the batch
 * import dialog parses proxy lines, how status broadcasts set the activity's connection fields and
 * screen text, and how the proxy test runs against local microsocks and tinyproxy processes plus a
 * VendorServer. The system property youhu.server is the state these tests share with Ui: vendor()
 * sets it, and Ui.open only sets its fallback when the property is absent. That is why clearServer
 * must remove it after each test.
 */
package com.youhu.vpnproxy.app;

import static com.youhu.vpnproxy.app.Ui.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.proxy.ProxyItem;


import java.io.File;
import java.net.Authenticator;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import com.youhu.vpnproxy.VpnProxyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendor.VendorServer;

/** The rules the main-screen jobs rest on: import formats, status texts, the proxy test's branches. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Runs after every test. If the property were left set, the next test's Ui.open would keep a
     * server origin that has already been closed instead of falling back to its own default.
     */
    @After
    public void clearServer() {
        System.clearProperty("youhu.server");
    }

    /**
     * Flattens the seven imported fields into one list, so a single assertEquals checks a whole
     * row and a failure prints every field at once.
     */
    private static List<String> fields(ProxyItem p) {
        return Arrays.asList(p.name, p.type, p.host, p.port, p.username, p.password, p.expireDate);
    }

    @Test
    public void batchImportReadsEachFormatAndSkipsBadPorts() {
        MainActivity a = open();
        click(a, "批量导入");
        AlertDialog d = dialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With the text box empty, OK must leave the dialog open; the later isShowing check shows
        // that a valid batch closes it.
        assertTrue("empty input keeps the dialog open", d.isShowing());
        // Eleven lines cover six separator styles: user:pass@host:port, pipes, commas, slashes,
        // spaces and all colons. Then come port 0, port 65536, a non-numeric port, a line with no
        // port and an empty line, all of which must be dropped.
        find(d, EditText.class, "").setText(String.join("\n",
                "u1:p1@1.1.1.1:1080", "2.2.2.2|8080|u2|p2|2026-6-29", "3.3.3.3:3128,u3,p3,2026-1-1",
                "4.4.4.4/1081/u4/p4", "5.5.5.5:1082 u5 p5 2026-2-2", "6.6.6.6:65535:u6:p6",
                "7.7.7.7:0", "8.8.8.8:65536", "9.9.9.9|x", "no port here", ""));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        // Six of the eleven lines survive, so ports 1 to 65535 are accepted, as the 65535 row
        // shows. Names run 导入_1 to 导入_6 in input order, the type is SOCKS5, and a missing date
        // stays "".
        assertEquals(6, a.proxyList.size());
        // In the "u1:p1@host:port" form the credentials come before the address, yet they land in
        // the same username and password fields.
        assertEquals(Arrays.asList("导入_1", "SOCKS5", "1.1.1.1", "1080", "u1", "p1", ""), fields(a.proxyList.get(0)));
        assertEquals(Arrays.asList("导入_2", "SOCKS5", "2.2.2.2", "8080", "u2", "p2", "2026-6-29"), fields(a.proxyList.get(1)));
        assertEquals(Arrays.asList("导入_3", "SOCKS5", "3.3.3.3", "3128", "u3", "p3", "2026-1-1"), fields(a.proxyList.get(2)));
        assertEquals(Arrays.asList("导入_4", "SOCKS5", "4.4.4.4", "1081", "u4", "p4", ""), fields(a.proxyList.get(3)));
        assertEquals(Arrays.asList("导入_5", "SOCKS5", "5.5.5.5", "1082", "u5", "p5", "2026-2-2"), fields(a.proxyList.get(4)));
        assertEquals(Arrays.asList("导入_6", "SOCKS5", "6.6.6.6", "65535", "u6", "p6", ""), fields(a.proxyList.get(5)));
        // A second, freshly opened activity sees the same six rows, so the import stored them
        // where a new activity loads its list.
        assertEquals(6, open().proxyList.size());
    }

    /**
     * Sends the same broadcast action the service uses, limited to this package. Idling afterwards
     * makes the activity's receiver run before the caller asserts.
     */
    private static void status(MainActivity a, String message, boolean connected) {
        a.sendBroadcast(new Intent(VpnProxyService.ACTION_STATUS).setPackage(a.getPackageName())
                .putExtra("message", message).putExtra("connected", connected));
        idle();
    }

    @Test
    public void statusTextsSetTheExtractionStates() {
        // Stores one API-mode item as selected index 0 before the activity opens, so the screen
        // works with that item.
        saveProxies(0, "{name:'api',mode:'API',apiUrl:'http://127.0.0.1:9/get'}");
        MainActivity a = open();
        status(a, "API 代理已连接: 10.1.2.3:1080", true);
        // The extracting message keeps the address from the earlier connected message and only
        // adds a bracketed suffix; lastError holds the state tag "extracting".
        status(a, "正在提取新IP...", true);
        assertEquals("extracting", a.lastError);
        assertTrue(text(a).contains("已连接: 10.1.2.3:1080（正在提取新IP）"));
        status(a, "正在验证新代理: 10.9.9.9:2080", true);
        assertEquals("10.9.9.9:2080", a.currentProxyIp);
        assertTrue(text(a).contains("（正在验证新代理）"));
        // A failed extraction sets lastError to "retrying" but leaves isConnected true.
        status(a, "提取失败，重新提取...", true);
        assertEquals("retrying", a.lastError);
        assertTrue(a.isConnected);
        // connected=false resets vpnState to "idle", clears currentProxyIp and shows 未连接.
        status(a, "VPN 已停止", false);
        assertEquals("idle", a.vpnState);
        assertEquals("", a.currentProxyIp);
        assertFalse(a.isConnected);
        assertTrue(text(a).contains("未连接"));
    }

    @Test
    public void proxyTestGivesSocksCredentialsToTheProxyOnly() throws Exception {
        VendorServer server = vendor();
        int port = freePort();
        // With -u and -P, microsocks demands a username and password, so a passing result proves
        // testProxyConnection sent them in the SOCKS handshake.
        Process socks = microsocks(port, "-u", "neo", "-P", "secret");
        try {
            String result = MainActivity.testProxyConnection("127.0.0.1", port, false, "neo", "secret");
            assertTrue(result, result.contains("出口IP: 127.0.0.1"));
            // a web server asking for a login gets none of them
            assertNull(Authenticator.requestPasswordAuthentication("www.vendor.example", null, 443, "https", "login", "basic",
                    null, Authenticator.RequestorType.SERVER));
        } finally {
            // Runs in finally so that a failed assertion does not leave the microsocks process or
            // the server running.
            socks.destroy();
            server.close();
        }
    }

    @Test
    public void proxyTestUsesHttpCredentialsAndApiMode() throws Exception {
        VendorServer server = vendor();
        int port = freePort();
        // Writes a tinyproxy config for the free port, accepting only loopback clients and
        // requiring BasicAuth neo/secret, so a wrong password must fail.
        File conf = File.createTempFile("tinyproxy", ".conf");
        Files.write(conf.toPath(), ("Port " + port + "\nListen 127.0.0.1\nTimeout 10\nAllow 127.0.0.1\nLogLevel Critical\n"
                + "BasicAuth neo secret\n").getBytes());
        // The -d option keeps tinyproxy in the foreground, so Process.destroy in finally stops it.
        Process tiny = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getAbsolutePath()).redirectErrorStream(true).start();
        try {
            // Waits until the port accepts a connection, within waitFor's 20-second limit, so the
            // first proxy test does not race tinyproxy's start.
            waitFor(() -> {
                try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            MainActivity a = open();
            click(a, "添加");
            AlertDialog d = dialog();
            click(d, "HTTP");
            type(d, "服务器地址", "127.0.0.1");
            type(d, "端口", String.valueOf(port));
            type(d, "用户名（可选）", "neo");
            // First attempt with a wrong password: the dialog must report 失败 before the correct
            // password is tried.
            type(d, "密码（可选）", "wrong");
            Button test = find(d, Button.class, "测试代理");
            test.performClick();
            // The test button is disabled while the check runs, so waiting for it to be enabled
            // again marks the moment the result text is on screen.
            waitFor(test::isEnabled);
            assertTrue(text(d), text(d).contains("失败"));
            type(d, "密码（可选）", "secret");
            test.performClick();
            waitFor(test::isEnabled);
            assertTrue(text(d), text(d).contains("出口IP: 127.0.0.1"));

            // Switching to API mode relabels the same button to 测试提取, and a click then runs an
            // extraction instead of a connection test.
            click(d, "API");
            assertEquals("测试提取", test.getText().toString());
            // an answer that is no host:port line is the API's error
            type(d, "API地址", "https://www.vendor.example/api/get_proxy?api_key=none&count=2");
            test.performClick();
            waitFor(test::isEnabled);
            // With no account behind the api_key, the server's JSON body is shown after 提取失败:.
            assertTrue(text(d), text(d).contains("提取失败: {"));
            server.addAccount("neo", "secret", "13900000000");
            String key = (String) server.addShortProduct("neo", "S").get("api_key");
            server.setProxies(Arrays.asList("10.0.0.7:1080", "10.0.0.8:1080"));
            type(d, "API地址", "https://www.vendor.example/api/get_proxy?api_key=" + key + "&count=2&auth_type=user");
            test.performClick();
            waitFor(test::isEnabled);
            TextView result = find(d, TextView.class, "提取成功: 10.0.0.7:1080");
            assertEquals(Color.parseColor("#4CAF50"), result.getCurrentTextColor());
        } finally {
            // Stops tinyproxy, closes the server and deletes the config even when an assertion
            // failed.
            tiny.destroy();
            server.close();
            conf.delete();
        }
    }
}
