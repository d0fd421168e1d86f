/*
 * Robolectric tests of Helper's file download and image reading, language detection, device id and
 * network check. The download test runs a local JDK HTTP server. Its /img/ path fails the first
 * request with 404 and then serves a 12 by 7 PNG. Its /cut/ path sends ten bytes of that PNG and
 * then stops the server, so the body ends early.
 */
package fr.brinelia.tapmath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Native graphics mode gives real PNG encoding and decoding, which is needed to read the image
     * size back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileIsDownloadedOnceSavedAndReadBackAsAnImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            // Only the first request fails, and the count also shows how many times the file was
            // fetched.
            if (requests.incrementAndGet() == 1) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        server.createContext("/cut/", exchange -> {
            // A length of 0 makes the body chunked, with no length announced in advance.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(png.toByteArray(), 0, 10);
            exchange.getResponseBody().flush();
            // Stopping the server from inside the handler cuts the response after 10 bytes.
            exchange.getHttpContext().getServer().stop(0);
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/cat.png";
            // A failed download reports false and keeps no file, so the next call tries again.
            assertFalse(Helper.getFileFromURLAndSave(context, url));
            assertTrue(Helper.getFileFromURLAndSave(context, url));
            assertTrue(Helper.getFileFromURLAndSave(context, url));
            // The third call fetches nothing, so only two requests reach the server: the failed
            // one and the one that saved the file.
            assertEquals(2, requests.get());
            String cut = "http://127.0.0.1:" + server.getAddress().getPort() + "/cut/dog.png";
            assertFalse(Helper.getFileFromURLAndSave(context, cut));
            // A cut download leaves no partial file in the app's external files directory.
            assertFalse(new File(context.getExternalFilesDir(null), "dog.png").exists());
            // The image is read back under the URL's last path segment, cat.png.
            Bitmap image = Helper.getImage(context, "cat.png");
            assertEquals(12, image.getWidth());
            assertEquals(7, image.getHeight());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void languageDeviceIdAndConnection() {
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertEquals("fr", Helper.getUserLanguage(context));
        assertEquals("French", Helper.getAnalyticsParams(context).get("Language"));
        RuntimeEnvironment.setQualifiers("en-rGB");
        // The en-rGB locale is reported as uk, with the analytics name UK english.
        assertEquals("uk", Helper.getUserLanguage(context));
        assertEquals("UK english", Helper.getAnalyticsParams(context).get("Language"));

        // ANDROID_ID is set in Robolectric's settings store, and getMobileId returns it unchanged.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
        assertEquals("device42", Helper.getMobileId(context));

        assertTrue(Helper.isConnectionAvailable(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the connection check returns false.
        assertFalse(Helper.isConnectionAvailable(context));
    }
}
