package com.norvoro.nextview;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The server on the port that res/values/strings.xml names, and a bounded wait on the main looper. */
final class TestSupport {
    /**
     * Images are relative names and urls absolute, so a test can check both how images are
     * resolved and how urls are kept.
     */
    static final String CHANNELS = "[{\"image\":\"a.png\",\"title\":\"Alpha\",\"url\":\"http://tv/a\",\"category\":\"News\"},"
            + "{\"image\":\"b.png\",\"title\":\"Beta\",\"url\":\"http://tv/b\",\"category\":\"Sports\"},"
            + "{\"image\":\"c.png\",\"title\":\"Gamma\",\"url\":\"http://tv/c\",\"category\":\"News\"}]";

    private TestSupport() {
    }

    /** Serves each path's body with 200, anything else with 404. */
    static HttpServer serve(Map<String, String> bodies) throws IOException {
        // Backlog 0 takes the system default; binding throws if another server still holds the
        // port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Lookup is by path only, so any query string is ignored.
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] data = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            // Headers go first with the exact body length; closing the stream then completes the
            // exchange.
            exchange.sendResponseHeaders(body == null ? 404 : 200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        return server;
    }

    /** Robolectric's connectivity shadows report a VPN on the active network. */
    static void vpnUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Only the active network gets the VPN capability.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
    }

    /** Volley, Glide and ExoPlayer answer from their own threads through the main looper. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. A timeout returns quietly and leaves the
        // caller's assertions to fail.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle runs callbacks posted after the last check, so they have landed before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }
}
