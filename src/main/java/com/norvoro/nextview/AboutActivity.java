/*
 * Shows the about screen: it inflates activity_about, fills the version line from the package's
 * versionName through the version_format string, and fills the build date from the build.date key
 * of a build.properties resource at the classpath root. Each lookup fails on its own: its
 * exception is printed and that view keeps the text the layout gave it.
 */
package com.norvoro.nextview;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's name, version, build date and company.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionTextView = findViewById(R.id.tv_app_version);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTextView.setText(getString(R.string.version_format, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // build.properties is filled in by the build with the date it ran.
        TextView buildDateTextView = findViewById(R.id.tv_build_date);
        Properties build = new Properties();
        try (InputStream in = AboutActivity.class.getResourceAsStream("/build.properties")) {
            build.load(in);
            buildDateTextView.setText(build.getProperty("build.date"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
