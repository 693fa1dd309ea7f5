/*
 * Static helpers shared by the MainActivity Robolectric tests. They open the activity, seed the
 * stored proxy list, run the main looper, walk a screen's view tree to find, click, type into and
 * read views, and start local peers: a free port, a microsocks process and a VendorServer. click
 * and open idle the main looper after acting, so posted UI work has run before the caller asserts.
 * waitFor repeats that idle while polling, for results that come from other threads. The
 * youhu.server system property links vendor(), open() and each test's cleanup.
 */
package com.youhu.vpnproxy.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import vendor.VendorServer;

/** Shared steps of the main screen tests: open the screen, find and click views, local peers. */
final class Ui {
    /**
     * No instances; every member is static.
     */
    private Ui() {
    }

    static MainActivity open() {
        // Vendor requests (the update check at start) go to a closed local port unless a test sets a server
        if (System.getProperty("youhu.server") == null) {
            // Set only when absent, so a server chosen by vendor() before open() takes precedence.
            System.setProperty("youhu.server", "http://127.0.0.1:1");
        }
        // setup() drives the activity through create, start and resume, so its views and dialogs
        // exist before any helper looks for them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("vpnproxy", Context.MODE_PRIVATE);
    }

    /** Saves proxies as the app stores them, e.g. "{name:'A',host:'1.1.1.1',port:'1080'}". */
    static void saveProxies(int selected, String... items) {
        // The list is stored as one JSON array string built from the given items. commit() writes
        // synchronously, so an activity opened straight afterwards reads it.
        prefs().edit().putString("proxy_list", "[" + String.join(",", items) + "]").putInt("selected_index", selected).commit();
    }

    static void idle() {
        // Runs every main-looper task that is due now; the tests depend on this to see UI updates
        // posted by the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View root(Object screen) {
        return screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView()
                : ((MainActivity) screen).getWindow().getDecorView();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Breadth-first walk in which out is also the queue: the loop bound grows as children are
     * appended, so the root comes first and each level precedes the next.
     */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) out.get(i);
                for (int j = 0; j < g.getChildCount(); j++) {
                    out.add(g.getChildAt(j));
                }
            }
        }
        return out;
    }

    /** The first view of the class whose text or hint is the given text, or starts with it plus two spaces (list rows). */
    static <T extends TextView> T find(Object screen, Class<T> cls, String text) {
        for (View v : views(root(screen))) {
            if (cls.isInstance(v)) {
                TextView tv = (TextView) v;
                String t = tv.getText().toString();
                // Match rules, for example: text "S1" matches a view reading "S1" or a row "S1
                // 2026-01-01", and also an EditText whose hint is "S1"; the first match in walk
                // order wins.
                if (t.equals(text) || t.startsWith(text + "  ") || (tv.getHint() != null && tv.getHint().toString().equals(text))) {
                    return cls.cast(v);
                }
            }
        }
        // Thrown as an AssertionError so that a missing view fails the test with the class and the
        // text that was sought.
        throw new AssertionError("no " + cls.getSimpleName() + " '" + text + "'");
    }

    static void click(Object screen, String text) {
        find(screen, TextView.class, text).performClick();
        idle();
    }

    static void type(Object screen, String hint, String text) {
        // Does not idle; listeners on setText run synchronously anyway.
        find(screen, android.widget.EditText.class, hint).setText(text);
    }

    /** All texts on screen, one per line. */
    static String text(Object screen) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root(screen))) {
            // isShown skips views that are hidden themselves or inside a hidden parent, so the
            // text lists only what is visible.
            if (v instanceof TextView && v.isShown()) {
                sb.append(((TextView) v).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline 20 s from now. Each round idles first, then checks the condition, so work
        // posted from other threads gets delivered; it fails with "timed out" once past the
        // deadline and otherwise sleeps 20 ms.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a port. The socket is closed on return, so the caller can
        // bind the number it gets.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Debian's microsocks on 127.0.0.1, with any options added; the caller destroys it. */
    static Process microsocks(int port, String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port)));
        command.addAll(Arrays.asList(options));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Polls for up to 5 s until a connection succeeds. On timeout it destroys the process and
        // rethrows the last connect error, so no stray process outlives the failure.
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (Exception e) {
                if (System.nanoTime() > end) {
                    p.destroy();
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /** The vendor stand-in on 127.0.0.1, set as youhu.server; the caller closes it. */
    static VendorServer vendor() throws Exception {
        // Port 0 gives a free port; publishing the origin makes the app's vendor requests go to
        // this server.
        VendorServer server = new VendorServer(MainActivity.AES_KEY, 0);
        System.setProperty("youhu.server", server.origin());
        return server;
    }
}
