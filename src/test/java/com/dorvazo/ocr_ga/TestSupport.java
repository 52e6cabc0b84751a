package com.dorvazo.ocr_ga;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.dorvazo.ocr_ga.utils.NetHelp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Shared test steps: a local server in place of the outside ones, a picture file, and waiting
 * for the app's worker threads while the main looper runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * A started local server; NetHelp sends every request to it.
     */
    public static MockWebServer server() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        System.setProperty(NetHelp.SERVER_PROPERTY, server.url("/").toString());
        return server;
    }

    public static void stop(MockWebServer server) throws IOException {
        System.clearProperty(NetHelp.SERVER_PROPERTY);
        server.shutdown();
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A small JPEG picture in the given folder.
     */
    public static File picture(File dir, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
