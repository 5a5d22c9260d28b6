/*
 * Base class for the Robolectric tests. Before each test it starts a StubServer, prepares the
 * device through StartApp and opens the app database; after each test it stops the server.
 * Subclasses seed rows with bookmark or update_param, start HomeActivity with launchHome or
 * startHome, and read back markers, dialogs and started activities through the helpers.
 * serveDataWith restarts the server on an edited copy of the data folder, so the edit applies to
 * requests made after it returns.
 */
package com.norlabex.myweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.StartApp;
import stubserver.StubServer;

/** The device, the stand-in server and the home screen, as the app's start sets them up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Gives each test a fresh folder, deleted afterwards, to hold serveDataWith's copies.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected StubServer server;
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;
    protected GoogleMap map;
    /**
     * A separate instance on the same file the app opens, so tests see rows the app writes and the
     * app sees rows the tests seed.
     */
    protected MyDatabase db;

    /**
     * Lets the edit lambda throw JSONException, which the java.util.function interfaces do not
     * allow.
     */
    interface Edit {
        void apply(JSONObject json) throws JSONException;
    }

    @Before
    public void setUpDevice() throws Exception {
        // Cleared so a data folder set by an earlier test in the same JVM does not carry over into
        // this test's server.
        System.clearProperty("stubs.data");
        server = StubServer.start();
        StartApp.prepareDevice();
        db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.init_db();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves a copy of stubs/data, through the stubs.data setting, with one JSON file edited. */
    protected void serveDataWith(String file, Edit edit) throws Exception {
        Path from = Paths.get("stubs/data");
        Path to = temp.newFolder("data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : paths.collect(Collectors.toList())) {
                // Maps each source path to the same relative place under the copy. The root itself
                // maps to the copy root, which already exists. Files.walk visits a directory
                // before its contents, so parent folders exist before their files are copied.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        Path edited = to.resolve(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(edited), StandardCharsets.UTF_8));
        edit.apply(json);
        Files.write(edited, json.toString().getBytes(StandardCharsets.UTF_8));
        // The running server is replaced by one started after stubs.data points at the copy, so
        // the edited file is the one served.
        server.stop();
        System.setProperty("stubs.data", to.toString());
        server = StubServer.start();
    }

    protected void launchHome() throws InterruptedException {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        StartApp.ttsReady();
        map = StartApp.mapOf(home);
    }

    /** Launches the home screen and waits for its downloads and header. */
    protected void startHome() throws InterruptedException {
        launchHome();
        // Both conditions must hold: the header has its seven day views once the data is in, and
        // the progress bar turns INVISIBLE when the downloads end.
        waitFor(() -> header().getChildCount() == 7 && home.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
    }

    protected ViewGroup header() {
        return home.findViewById(R.id.headerScrollViewLayout);
    }

    protected String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        StartApp.waitFor(done);
    }

    /** download_data runs at most once every 5 s of real time. */
    protected static void pastDownloadThrottle() throws InterruptedException {
        // Sleeps 100 ms beyond the 5 s window as a margin.
        Thread.sleep(5100);
    }

    protected String param(String field) {
        List<ContentValues> rows = db.select("param", "field=?", new String[]{field}, null, 1);
        // Returns null for a field with no row, so a test can tell a missing param from an empty
        // one.
        return rows.isEmpty() ? null : rows.get(0).getAsString("value");
    }

    protected ContentValues bookmark(String id, String location, double lat, double lng, String alert) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("location", location);
        row.put("lat", lat);
        row.put("lng", lng);
        row.put("alert", alert);
        // A fixed alert time lets the bookmark page's formatted alert text be asserted exactly.
        row.put("alert_dt", "2026-11-01 08:00:00");
        db.replace_bookmark(row);
        return row;
    }

    protected Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // Returns null when no marker has that title.
        return null;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        Dialog dialog = latestDialog();
        // Reads the dialog's android.R.id.message view, and returns null when no dialog has been
        // shown yet.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Builds the activity that the last startActivity call of from asked for. */
    protected static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks the intent's target first, so a wrong screen fails here with the class names
        // rather than later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
