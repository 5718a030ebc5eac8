/*
 * Plays one live stream full-screen in landscape with ExoPlayer, taking the URL, position, title
 * and an optional Stream list from the launching Intent. A list overlay and the D-pad or page keys
 * switch streams. Each switch releases the current player, updates position and streamUrl, then
 * builds a new player through initializePlayer. A Handler timeout rebuilds the player if it stays
 * in buffering for 10 seconds. onStop releases the player and onStart rebuilds it, and
 * playWhenReady carries the play or pause state across each rebuild.
 */
package com.norvoro.nextview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;

public class ExoPlayerActivity extends AppCompatActivity {
    private ExoPlayer player;
    private PlayerView playerView;
    private DataModelAdapter listAdapter;
    private ProgressBar loadingSpinner;

    private ArrayList<Stream> dataList;
    /**
     * Index of the playing stream in dataList; every stream switch updates it together with
     * streamUrl.
     */
    private int position;
    private String title;
    private String streamUrl;
    /**
     * Starts true so the first player begins playing at once.
     */
    private boolean playWhenReady = true;

    /**
     * Created on the activity's thread, so the buffering timeout runs there, on the same thread as
     * the overlay and player code.
     */
    private final Handler handler = new Handler();
    // Restarts the stream when it stays in buffering for too long
    private final Runnable bufferingTimeout = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            // The timer may still fire after a state change, so the player is rebuilt only if it
            // is still buffering at that moment.
            if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                releasePlayer();
                // Same URL and position, so a stalled stream is retried rather than skipped.
                initializePlayer(streamUrl, position);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_exoplayer);

        playerView = findViewById(R.id.player_view);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setKeepScreenOn(true);

        // Built-in controls are off; a click on the view toggles the list overlay instead.
        playerView.setUseController(false);

        loadingSpinner = findViewById(R.id.loading_spinner);
        View liveIndicator = findViewById(R.id.live_indicator);
        if (liveIndicator != null) {
            liveIndicator.setVisibility(View.VISIBLE);
        }

        Intent intent = getIntent();
        streamUrl = intent.getStringExtra("url");
        position = intent.getIntExtra("position", 0);
        title = intent.getStringExtra("title");
        // Null when the extra is absent; each list-based feature below checks for that.
        dataList = (ArrayList<Stream>) intent.getSerializableExtra("dataList");

        final ListView list = findViewById(R.id.list_overlay);
        if (dataList != null) {
            listAdapter = new DataModelAdapter(this, dataList);
            list.setAdapter(listAdapter);
            list.setSelection(position);

            list.setOnItemClickListener((AdapterView<?> parent, View view, int pos, long id) -> {
                // Choosing the stream already playing only closes the overlay, without restarting
                // playback.
                if (pos == position) {
                    hideListOverlay();
                    return;
                }

                releasePlayer();
                position = pos;
                streamUrl = dataList.get(pos).getUrl();
                initializePlayer(streamUrl, position);

                listAdapter.notifyDataSetChanged();

                hideListOverlay();
            });
        }

        playerView.setOnClickListener(v -> {
            if (list.getVisibility() == View.VISIBLE) {
                hideListOverlay();
            } else {
                showListOverlay();
            }
        });

        // Checked after the listeners are set, so an invalid URL closes the activity before any
        // player is built.
        if (streamUrl == null || streamUrl.isEmpty()) {
            Toast.makeText(this, "Video URL is invalid!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        focusOnPlayer();
        initializePlayer(streamUrl, position);
    }

    private void initializePlayer(String url, int position) {
        try {
            // Clears a timeout left from an earlier player so it cannot restart this new one.
            handler.removeCallbacks(bufferingTimeout);

            player = new ExoPlayer.Builder(this).build();

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    switch (state) {
                        case Player.STATE_IDLE:
                            loadingSpinner.setVisibility(View.VISIBLE);
                            break;
                        case Player.STATE_BUFFERING:
                            loadingSpinner.setVisibility(View.VISIBLE);
                            handler.removeCallbacks(bufferingTimeout);
                            // Each entry into buffering restarts a 10000 ms countdown: buffering
                            // at t=0 with no READY or ENDED by t=10 s runs bufferingTimeout.
                            handler.postDelayed(bufferingTimeout, 10000);
                            break;
                        case Player.STATE_READY:
                        case Player.STATE_ENDED:
                            handler.removeCallbacks(bufferingTimeout);
                            loadingSpinner.setVisibility(View.GONE);
                            break;
                    }
                }
            });

            playerView.setPlayer(player);
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));

            // With a dataList, position must be a valid index into it; without one, the title
            // extra names the stream. Any exception here or later is shown as a toast and not
            // rethrown.
            String playing = dataList != null ? dataList.get(position).getTitle() : title;
            Toast.makeText(this, "Playing " + playing, Toast.LENGTH_SHORT).show();

            player.setMediaItem(mediaItem);
            player.setPlayWhenReady(playWhenReady);
            player.prepare();
            player.play();

            // The overlay's selection follows the new position even while the overlay is hidden,
            // so it opens on the playing stream.
            ListView list = findViewById(R.id.list_overlay);
            if (list != null) {
                list.setSelection(position);
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
            Toast.makeText(this, "Player error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void showListOverlay() {
        ListView list = findViewById(R.id.list_overlay);
        list.setVisibility(View.VISIBLE);
        list.setSelection(position);
        focusOnListView();
    }

    private void hideListOverlay() {
        ListView list = findViewById(R.id.list_overlay);
        list.setVisibility(View.GONE);
        focusOnPlayer();
    }

    private void focusOnPlayer() {
        playerView.requestFocus();
    }

    private void focusOnListView() {
        ListView list = findViewById(R.id.list_overlay);
        list.requestFocus();
        list.setSelection(position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ListView list = findViewById(R.id.list_overlay);
        boolean isListVisible = list.getVisibility() == View.VISIBLE;

        // Escape is consumed and closes the overlay whether or not it is open.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            hideListOverlay();
            return true;
        }

        // With the overlay hidden, center or Enter opens it; with it open, these keys fall through
        // to default handling.
        if (!isListVisible && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            showListOverlay();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        if (!isListVisible && (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_PAGE_UP)) {
            // At position 0 or with no list, the key is still consumed but nothing changes.
            if (position > 0 && dataList != null) {
                position--;
                releasePlayer();

                streamUrl = dataList.get(position).getUrl();
                initializePlayer(streamUrl, position);

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        if (!isListVisible && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_PAGE_DOWN)) {
            // With 5 streams the last index is 4, so a down key at position 4 is consumed without
            // switching.
            if (dataList != null && position < dataList.size() - 1) {
                position++;
                releasePlayer();

                streamUrl = dataList.get(position).getUrl();
                initializePlayer(streamUrl, position);

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        // With the overlay open, arrow keys reach here only if the focused list did not use them;
        // they get the same default handling as any other key.
        if (isListVisible && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate builds the first player; this rebuilds the one that onStop released.
        if (player == null && !isFinishing()) {
            initializePlayer(streamUrl, position);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing here stops playback whenever the activity is no longer visible; onStart builds
        // a new player.
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second release after onStop does nothing, because releasePlayer checks for a null
        // player.
        releasePlayer();
    }

    private void releasePlayer() {
        try {
            handler.removeCallbacks(bufferingTimeout);

            if (player != null) {
                // Saves whether playback was running so the next player starts in the same state.
                playWhenReady = player.getPlayWhenReady();
                player.release();
                // Null marks that no player exists; onStart and bufferingTimeout both check for
                // it.
                player = null;
            }
        } catch (Exception e) {
            Toast.makeText(this, "Release error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        ListView list = findViewById(R.id.list_overlay);
        // Back with the overlay open only closes the overlay; otherwise the player is released
        // before the activity finishes.
        if (list.getVisibility() == View.VISIBLE) {
            hideListOverlay();
        } else {
            releasePlayer();
            finish();
            super.onBackPressed();
        }
    }
}
