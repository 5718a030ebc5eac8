/*
 * Runs SplashActivity under Robolectric against a loopback server from TestSupport.serve and
 * checks what it does with each answer. When version.json matches the installed "1.0", it is
 * expected to fetch channels.json and start MainActivity with the list. A newer version should
 * give an update dialog, and a failed fetch should give an error dialog whose button finishes the
 * activity. With a VPN up it should go straight to MainActivity. Each test serves on the same
 * fixed port, so a server must be stopped before the next one starts.
 */
package com.norvoro.nextview;

import static android.os.Looper.getMainLooper;
import static com.norvoro.nextview.TestSupport.CHANNELS;
import static com.norvoro.nextview.TestSupport.serve;
import static com.norvoro.nextview.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Version 1.0 equals the version the label shows, so this answer takes the path to the channel
     * list rather than the update dialog.
     */
    private static final String CURRENT = "{\"version\":\"1.0\",\"url\":\"http://127.0.0.1:8765/app.apk\"}";
    /**
     * Stays null when a case serves nothing. Stopping it frees port 8765 for the next serve, which
     * would otherwise fail to bind.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static SplashActivity start() {
        // setup() takes the activity through create, start and resume, so the version request is
        // already sent on return.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static AlertDialog waitForDialog(SplashActivity splash) throws InterruptedException {
        // ShadowDialog.getLatestDialog is shared by all activities, which is why exitsThrough
        // resets it between loop cases: a stale dialog would end this wait at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        // alertTitle and android.R.id.message are the title and message views inside AlertDialog's
        // layout.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The dialog's buttons answer through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The dialog's exit button ends the app without going on; the next case starts afresh. */
    private void exitsThrough(SplashActivity splash, AlertDialog dialog, int button) {
        click(dialog, button);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Frees the port before the loop serves again.
        stopServer();
        ShadowDialog.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsVersionThenOpensMainWithTheChannelList() throws Exception {
        server = serve(Map.of("/version.json", CURRENT, "/channels.json", CHANNELS));
        SplashActivity splash = start();
        // Read straight after setup, before any answer arrives, so the label does not depend on
        // the server.
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.versionText)).getText().toString());

        waitUntil(splash::isFinishing);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The list comes back as a serialized ArrayList; the unchecked cast is why the method
        // suppresses the warning.
        ArrayList<Stream> streams = (ArrayList<Stream>) main.getSerializableExtra("dataList");
        assertEquals(3, streams.size());
        Stream beta = streams.get(1);
        assertEquals("http://127.0.0.1:8765/images/b.png", beta.getImage());
        assertEquals("Beta", beta.getTitle());
        assertEquals("http://tv/b", beta.getUrl());
        assertEquals("Sports", beta.getCategory());
    }

    @Test
    public void newerVersionAsksForTheUpdateAndOpensItsUrl() throws Exception {
        server = serve(Map.of("/version.json", "{\"version\":\"1.0.1\",\"url\":\"http://127.0.0.1:8765/app.apk\"}"));
        SplashActivity splash = start();
        AlertDialog dialog = waitForDialog(splash);
        assertEquals("Update available", text(dialog, androidx.appcompat.R.id.alertTitle));
        // Not cancelable, so Back cannot dismiss it without an answer.
        assertFalse(shadowOf(dialog).isCancelable());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8765/app.apk", view.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateServerDownOrBadAnswerShowsServerErrorWithExit() throws Exception {
        // null starts no server, so the connection is refused; the second answer lacks "url". Both
        // should give the same dialog, left through its negative button.
        for (String answer : new String[] {null, "{\"version\":\"1.0\"}"}) {
            server = answer == null ? null : serve(Map.of("/version.json", answer));
            SplashActivity splash = start();
            AlertDialog dialog = waitForDialog(splash);
            assertEquals("Server error", text(dialog, androidx.appcompat.R.id.alertTitle));
            assertEquals(splash.getString(R.string.error_fetching_data), text(dialog, android.R.id.message));
            exitsThrough(splash, dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void missingOrBrokenChannelListShowsErrorWithExit() throws Exception {
        // null leaves channels.json at 404; the second list has an entry without a url. Here the
        // exit is the positive button, unlike the server error.
        for (String channels : new String[] {null, "[{\"title\":\"No url\"}]"}) {
            server = channels == null ? serve(Map.of("/version.json", CURRENT))
                    : serve(Map.of("/version.json", CURRENT, "/channels.json", channels));
            SplashActivity splash = start();
            AlertDialog dialog = waitForDialog(splash);
            assertEquals("Error", text(dialog, androidx.appcompat.R.id.alertTitle));
            exitsThrough(splash, dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void withVpnUpOpensMainWithoutAList() {
        // Set before start so the activity sees the VPN from its first check; no server runs and
        // nothing is awaited, so MainActivity must start during setup.
        TestSupport.vpnUp();

        SplashActivity splash = start();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.hasExtra("dataList"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers: 10 > 9, though as text "1.10" sorts before "1.9".
        assertTrue(SplashActivity.isUpdateAvailable("1.10", "1.9"));
        assertFalse(SplashActivity.isUpdateAvailable("1.0", "1.0"));
        // A missing part counts as 0, so "1" equals "1.0" and "1.2" is lower than "1.2.1" because
        // 0 < 1.
        assertEquals(0, SplashActivity.compareVersions("1.0", "1"));
        assertEquals(-1, SplashActivity.compareVersions("1.2", "1.2.1"));
    }
}
