/*
 * Shows the app version and then picks the startup path. With a VPN active it starts MainActivity
 * at once with no list; otherwise it asks a version endpoint whether a newer release exists. If
 * the reported version is higher, a non-cancelable dialog opens the download link. If not, the
 * channel array is fetched, turned into Stream objects and passed to MainActivity as the
 * "dataList" extra. Request or parse failures end in a dialog whose button finishes the activity,
 * and all requests share one Volley queue that onDestroy cancels and stops.
 */
package com.norvoro.nextview;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Used only when the update_url resource cannot be read.
     */
    private static final String VERSION_CHECK_URL = "http://10.0.2.2/version.json";
    private RequestQueue requestQueue;
    private String currentVersion;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Display the app version number in the splash screen
        TextView versionTextView = findViewById(R.id.versionText);
        try {
            // versionName is the dotted string that compareVersions later parses as the current
            // version.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTextView.setText(getString(R.string.version_format, currentVersion));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        requestQueue = Volley.newRequestQueue(this);

        // The VPN path skips both requests, and MainActivity, finding no "dataList", fetches the
        // channels itself.
        boolean isVpnConnected = VpnUtil.isVpnConnected(this);
        if(isVpnConnected){
            proceedToMainActivity();
        }else{
            checkForUpdates();
        }
    }

    private void checkForUpdates() {
        String url = VERSION_CHECK_URL;
        try {
            url = getString(R.string.update_url);
        } catch (Exception ignored) {
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            // The response must have string fields version and url. A missing
                            // field, or a NumberFormatException from compareVersions, lands in the
                            // catch below and shows the error dialog.
                            String newVersion = response.getString("version");
                            String downloadUrl = response.getString("url");

                            // Only a strictly higher server version triggers the dialog; an equal
                            // one goes on to the channel fetch.
                            if (isUpdateAvailable(newVersion, currentVersion)) {
                                showUpdateDialog(downloadUrl);
                            } else {
                                // No update available, fetch channels
                                fetchChannels();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showErrorDialog();
            }
        });

        requestQueue.add(jsonObjectRequest);
    }

    private void fetchChannels() {
        String url = "http://10.0.2.2/channels.json"; // Default fallback URL
        try {
            url = getString(R.string.channels_url); // Try to get URL from strings.xml
        } catch (Exception ignored) {
        }

        JsonArrayRequest request = new JsonArrayRequest(JsonArrayRequest.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<Stream> streams = new ArrayList<>();
                        try {
                            // Same parsing as MainActivity's fallback: the array index becomes the
                            // Stream id, and the image field is appended to the image_url prefix.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject channel = response.getJSONObject(i);
                                String imageUrl = getString(R.string.image_url) + channel.getString("image");
                                String title = channel.getString("title");
                                String channelUrl = channel.getString("url");
                                String category = channel.getString("category");
                                streams.add(new Stream(i, imageUrl, title, channelUrl, category));
                            }
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            // The ArrayList travels as a Serializable extra; finishing the splash
                            // means Back does not return to it.
                            intent.putExtra("dataList", streams);
                            startActivity(intent);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            exitDialogue();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        exitDialogue();
                    }
                });

        requestQueue.add(request);
    }

    /**
     * Compares dot-separated parts as integers from left to right and treats missing parts as 0,
     * returning -1, 0 or 1. For example, "1.10" against "1.9" gives 1 because 10 > 9, and "1.2"
     * against "1.2.0" gives 0. A part that is not a plain integer, such as "2-beta", makes
     * parseInt throw NumberFormatException.
     */
    public static int compareVersions(String version1, String version2) {
        // Split the versions into their components (e.g., "1.2.3" -> ["1", "2", "3"])
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        // Compare each component
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int v1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int v2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

            if (v1 < v2) return -1; // version1 < version2
            if (v1 > v2) return 1;  // version1 > version2
        }

        return 0; // versions are equal
    }

    /**
     * For example, new "2.0.1" against current "2.0" compares 1 with a missing 0, so the result is
     * 1 and an update is reported.
     */
    public static boolean isUpdateAvailable(String newVersion, String currentVersion) {
        return compareVersions(newVersion, currentVersion) > 0;
    }

    /**
     * Not cancelable and with only one button, so the user can only open the link; the splash then
     * finishes.
     */
    private void showUpdateDialog(String downloadUrl) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_available)
                .setMessage(getString(R.string.update_message))
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        startActivity(intent);
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shown for a failed or unreadable version check; its only button closes the activity.
     */
    private void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.server_error)
                .setMessage(R.string.error_fetching_data)
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shown for channel fetch failures; it has literal text and no setCancelable(false), so Back
     * or an outside tap can dismiss it.
     */
    private void exitDialogue() {
        new AlertDialog.Builder(this)
                .setTitle("Error") // Title of the dialog
                .setMessage("An error occurred while fetching data. Please try again later.") // Message displayed in the dialog
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() { // Positive button to exit the app
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(); // Close the activity
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled requests deliver nothing, so a stale response can't start MainActivity again.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }

    /**
     * No extra is attached, so MainActivity falls back to its own channel request.
     */
    private void proceedToMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
