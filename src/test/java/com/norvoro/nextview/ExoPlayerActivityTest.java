/*
 * Robolectric tests of ExoPlayerActivity, driven through intents, key events and the main looper.
 * setUp opens a loopback socket on a free port that accepts connections but never replies, and
 * builds three streams, Alpha, Beta and Gamma, whose URLs point at it, so each player stays
 * buffering and no test needs the network. launch passes the same extras a tile does and idles the
 * main looper so that posted work runs before assertions. The helpers read the current media
 * item's URI from the player inside player_view, and tearDown closes the socket after each test.
 */
package com.norvoro.nextview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {
    /** Takes connections and never answers, so that each stream stays buffering. */
    private ServerSocket silent;
    private ArrayList<Stream> streams;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks any free port, with a backlog of 50, and binding to loopback keeps the
        // socket local to this machine.
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        streams = new ArrayList<>();
        for (String title : List.of("Alpha", "Beta", "Gamma")) {
            // streams.size() is read before each add, so the ids are 0, 1 and 2, matching each
            // stream's position in the list.
            streams.add(new Stream(streams.size(), "", title, url(title), "News"));
        }
    }

    @After
    public void tearDown() throws Exception {
        silent.close();
    }

    private String url(String title) {
        return "http://127.0.0.1:" + silent.getLocalPort() + "/" + title + ".m3u8";
    }

    /** Started as a tile starts it. */
    private ExoPlayerActivity start(int position) {
        return launch(position).get();
    }

    private ActivityController<ExoPlayerActivity> launch(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .putExtra("url", streams.get(position).getUrl())
                .putExtra("title", streams.get(position).getTitle())
                .putExtra("position", position)
                .putExtra("category", "News")
                .putExtra("dataList", streams);
        // setup() takes the activity through create, start and resume; the idle then runs anything
        // those steps posted.
        ActivityController<ExoPlayerActivity> controller = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static Player player(ExoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static String playing(ExoPlayerActivity activity) {
        return player(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static void press(ExoPlayerActivity activity, int keyCode) {
        // A full press, down then up, is sent, and the looper is idled so that work the activity
        // posts in response finishes before the caller checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsTheChosenStreamFullScreenWhileShowingItsState() {
        ExoPlayerActivity activity = start(1);
        assertEquals(url("Beta"), playing(activity));
        assertEquals("Playing Beta", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Buffering holds because the silent socket never answers.
        assertEquals(Player.STATE_BUFFERING, player(activity).getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_spinner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_indicator).getVisibility());
    }

    @Test
    public void urlWithoutTheListPlaysUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .putExtra("url", url("Beta")).putExtra("title", "Beta");
        ExoPlayerActivity activity = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
        assertEquals("Playing Beta", ShadowToast.getTextOfLatestToast());
        assertEquals(url("Beta"), playing(activity));
    }

    @Test
    public void leavingTheScreenReleasesThePlayerAndComingBackPlaysAgain() {
        ActivityController<ExoPlayerActivity> controller = launch(1);
        Player first = player(controller.get());
        // Pausing and stopping must release the player to STATE_IDLE; restarting and resuming must
        // build a new player object for the same URL, set to play.
        controller.pause().stop();
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        controller.restart().resume();
        assertNotSame(first, player(controller.get()));
        assertEquals(url("Beta"), playing(controller.get()));
        assertTrue(player(controller.get()).getPlayWhenReady());
    }

    @Test
    public void keysStepThroughTheListAndStopAtItsEnds() {
        ExoPlayerActivity activity = start(0);
        // Trace from Alpha: UP at the first item stays on Alpha, DOWN goes to Beta, RIGHT to
        // Gamma, PAGE_DOWN at the last item stays on Gamma, LEFT returns to Beta and PAGE_UP to
        // Alpha.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(url("Alpha"), playing(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(url("Beta"), playing(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(url("Gamma"), playing(activity));
        press(activity, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(url("Gamma"), playing(activity));
        // The latest toast still names Gamma, whether or not the press at the end of the list
        // showed a new one.
        assertEquals("Playing Gamma", ShadowToast.getTextOfLatestToast());
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(url("Beta"), playing(activity));
        press(activity, KeyEvent.KEYCODE_PAGE_UP);
        assertEquals(url("Alpha"), playing(activity));
    }

    @Test
    public void overlayListsTheStreamsAndSwitchesToThePickedOne() {
        ExoPlayerActivity activity = start(0);
        ListView list = activity.findViewById(R.id.list_overlay);
        assertEquals(View.GONE, list.getVisibility());
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row; position 2 is Gamma.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Gamma", ((TextView) row.findViewById(R.id.item_title)).getText().toString());

        list.performItemClick(row, 2, 2);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(url("Gamma"), playing(activity));

        // Clicking the player reopens the overlay; picking the stream already playing closes it
        // again and keeps the same player object, so the stream is not restarted.
        activity.findViewById(R.id.player_view).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        Player player = player(activity);
        list.performItemClick(row, 2, 2);
        assertEquals(View.GONE, list.getVisibility());
        assertSame(player, player(activity));
    }

    @Test
    public void escapeAndTheFirstBackCloseTheOverlayTheNextBackLeaves() {
        ExoPlayerActivity activity = start(0);
        ListView list = activity.findViewById(R.id.list_overlay);
        // ENTER opens the overlay as DPAD_CENTER does, and ESCAPE closes it; after that, the first
        // BACK only closes the overlay and the second one finishes the activity.
        press(activity, KeyEvent.KEYCODE_ENTER);
        press(activity, KeyEvent.KEYCODE_ESCAPE);
        assertEquals(View.GONE, list.getVisibility());

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, list.getVisibility());
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrMissingUrlToastsAndFinishes() {
        // Both an empty string and a null extra must count as invalid; each value gets its own
        // activity.
        for (String url : new String[] {"", null}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class).putExtra("url", url);
            ExoPlayerActivity activity = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
            assertEquals("Video URL is invalid!", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void streamStillBufferingAfterTenSecondsIsRestarted() {
        ExoPlayerActivity activity = start(1);
        Player first = player(activity);
        // Nine seconds of main-looper time must not replace the player; two more, eleven in all,
        // pass ten seconds, after which a new player must be playing the same URL.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertSame(first, player(activity));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(first, player(activity));
        assertEquals(url("Beta"), playing(activity));
    }
}
