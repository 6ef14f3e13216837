/*
 * Runs MainActivity as a live app inside one Robolectric test, feeding its paused main looper the
 * wall time that passes so server replies and timers act as on a device. setWifiAddress fakes a
 * WiFi connection and is called before the activity is built, so the address is in place at setup;
 * MainActivityTest reuses it. While running, the decor view is painted into a PNG roughly twice a
 * second, and at the end the activity goes through pause, stop and destroy.
 */
package ru.brivoria.vtqrcodedisplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: runs MainActivity in Robolectric, its host here, with `mvn test -Dtest=DisplayLauncher`.
 * -Dip (default 127.0.0.1, empty for WiFi off) is the WiFi address, -Dqualifiers (e.g. land) the screen,
 * -Dseconds (default 300) how long it runs; the screen is drawn into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayLauncher {

    @Test
    public void run() throws Exception {
        String ip = System.getProperty("ip", "127.0.0.1");
        String qualifiers = System.getProperty("qualifiers", "");
        long seconds = Long.parseLong(System.getProperty("seconds", "300"));
        // Qualifiers are applied before the activity is built, so it inflates the matching
        // resources, such as the land layout.
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        if (!ip.isEmpty()) {
            setWifiAddress(ip);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println(activity.mIPAddr.isEmpty() ? "WiFi is off: serving nothing"
                : "Serving on " + activity.mIPAddr + ":" + activity.mTcpPort);

        File screen = new File("target/screen.png");
        File part = new File("target/screen.png.part");
        long last = System.currentTimeMillis();
        long end = last + seconds * 1000;
        long drawn = 0;
        while (last < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Advancing the looper by exactly the time since the last pass keeps simulated time in
            // step with the clock, so a 3000 ms auto-clear happens about 3 s later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // drawn starts at 0, so the first pass paints at once, then at most every 500 ms.
            if (now - drawn >= 500) {
                View decor = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                // Writing to a .part file and renaming it means screen.png is only replaced by a
                // finished image.
                try (FileOutputStream out = new FileOutputStream(part)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                part.renameTo(screen);
                drawn = now;
            }
        }
        controller.pause().stop().destroy();
    }

    /** Gives Robolectric's WifiManager this address, as a WiFi connection would. */
    static void setWifiAddress(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
