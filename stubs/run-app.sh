#!/usr/bin/env bash
# Stand-in for the app's server and for the device that runs the app.
# The server: Python's http.server serves stubs/www (version.json, channels.json, images/) on
# 127.0.0.1:8765, where res/values/strings.xml points update_url, channels_url and image_url.
# The device: stubs/AppLauncher.java starts the app from SplashActivity under Robolectric, prints
# each screen and saves the last one as target/last-screen.png. The server stops with the script.
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/launcher:target/test-classes:target/classes:$(cat target/classpath.txt)"
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/www > target/server.log 2>&1 &
trap 'kill $!' EXIT
javac -nowarn -d target/launcher -cp "$classpath" stubs/AppLauncher.java
java -Drobolectric.usePreinstrumentedJars=false -cp "$classpath" org.junit.runner.JUnitCore AppLauncher
