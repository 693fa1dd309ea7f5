package com.youhu.vpnproxy.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vendor.VendorServer;

/**
 * The start command (README): starts the vendor stand-in, points the app at it, sets MainActivity up
 * in Robolectric, prints the texts on screen and saves a PNG of it. Not one of the tests (surefire
 * runs it only when named: -Dtest=StartApp). -Dvendor.port fixes the port, -Dscreen the PNG path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // A port of 0 lets the system pick a free one.
        try (VendorServer server = new VendorServer(MainActivity.AES_KEY, Integer.getInteger("vendor.port", 0))) {
            server.addAccount("demo", "demo123", "13800000000");
            server.addLongProduct("demo", "长效-1", "127.0.0.1:1080");
            server.addShortProduct("demo", "短效-1");
            server.setProxies(List.of("127.0.0.1:1080"));
            // Must be set before Ui.open, so the update check at start reaches this server.
            System.setProperty("youhu.server", server.origin());
            Ui.saveProxies(0, "{name:'示例',host:'127.0.0.1',port:'1080'}");
            MainActivity activity = Ui.open();
            // Waits for the update check to reach the server, then gives its reply 200 ms to be
            // posted before draining the main looper.
            Ui.waitFor(() -> server.hits("/update.json") > 0);
            Thread.sleep(200);
            Ui.idle();
            System.out.println("vendor stand-in: " + server.origin() + " (account demo / demo123, phone 13800000000)");
            System.out.println("---- screen ----\n" + Ui.text(activity) + "----------------");
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size after layout under the fixed qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path resolves against the working directory.
            File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved: " + png);
        } finally {
            System.clearProperty("youhu.server");
        }
    }
}
