/*
 * Robolectric tests with native graphics that pin down the app's rules on stored params, server
 * data, throttled downloads, location fixes, ads, bookmarks, helper classes and offline tiles.
 * Most tests first write the database or change what the stub server returns, then start the home
 * screen. They then assert on its views, map markers, dialog text or stored rows. Work that
 * finishes in the background is awaited with waitFor polls, or by idling the main looper, before
 * anything is asserted.
 */
package com.norlabex.myweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubserver.StartApp;

/** The rules, branches and error paths the jobs rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest extends AppTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own Variable
     * for the param keys and the yes/no strings.
     */
    private final Variable variable = new Variable();

    @Test
    public void databaseStartsWithDefaultsAndKeepsSavedParams() {
        // Params are stored and compared as text, so a default must match exactly, for example
        // "0.2" and not "0.20".
        assertEquals(variable.no, db.param.get(variable.param_map_zoom));
        assertEquals("0.2", db.param.get(variable.param_radar_transparency));
        assertEquals("0.2", db.param.get(variable.param_marker_transparency));
        assertEquals("20000", db.param.get(variable.param_text_speed));
        assertEquals(variable.no, db.param.get(variable.param_offline_map));
        assertEquals("", db.get_info().getAsString("token"));
        assertEquals("", db.get_info().getAsString("json"));

        db.update_param(variable.param_marker_transparency, "0.6");
        db.update_param(variable.param_selected_town, "LOCATION:12");
        // A second MyDatabase on the same application context must see both writes after init_db,
        // which proves they were stored and not just held in the first instance's param map.
        MyDatabase again = new MyDatabase(RuntimeEnvironment.getApplication());
        again.init_db();
        assertEquals("0.6", again.param.get(variable.param_marker_transparency));
        assertEquals("LOCATION:12", again.param.get(variable.param_selected_town));
        assertEquals(1, again.select("param", null, null, null, 1).size());
    }

    @Test
    public void savedCameraAndTownAreRestoredOnStart() throws Exception {
        // The camera and town are written before startHome, so these values can only come from
        // what the home screen reads at start; the zoom is stored as the text "9.0" and compared
        // as the float 9 with no tolerance.
        db.update_param(variable.param_map_lat, "5.98");
        db.update_param(variable.param_map_lng, "116.07");
        db.update_param(variable.param_map_zoom, "9.0");
        db.update_param(variable.param_selected_town, "LOCATION:77");
        startHome();
        assertEquals(new LatLng(5.98, 116.07), map.getCameraPosition().target);
        assertEquals(9f, map.getCameraPosition().zoom, 0f);
        // The stored town id is shown by its display name; the test expects LOCATION:77 to resolve
        // to this text.
        assertEquals("Kota Kinabalu, Sabah", text(R.id.townname));
    }

    @Test
    public void serverDownWithPreviousDataShowsIt() throws Exception {
        startHome();
        // The server stops only after the first start has loaded its data, so the refresh below
        // fails while earlier data is still available.
        server.stop();
        // Without getting past the throttle, the click below would start no download at all, and
        // no failure dialog would appear.
        pastDownloadThrottle();
        home.findViewById(R.id.refreshBtn).performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals("Failed to connect server, displaying previous data.", dialogMessage());
        // The markers are counted before the weather layer is shown; the layer must then add
        // exactly 5 from the previous data, so 3 warning markers would become 8.
        int warnings = map.getMarkers().size();
        home.findViewById(R.id.weatherBtn).performClick();
        assertEquals(warnings + 5, map.getMarkers().size());
    }

    @Test
    public void downloadsRunAtMostOnceEveryFiveSeconds() throws Exception {
        startHome();
        home.findViewById(R.id.refreshBtn).performClick();
        // This refresh falls inside the throttle window that opened with startHome's download, so
        // no download starts and the progress bar stays hidden.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.progressBar).getVisibility());
        pastDownloadThrottle();
        home.findViewById(R.id.refreshBtn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressBar).getVisibility());
        // The pass ends before the server stops, so no late warning reaches the next test.
        waitFor(() -> home.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aFixFartherThanAnyTownKeepsTheTown() throws Exception {
        startHome();
        // The first fix selects no town and leaves the param unset; the second, near a listed
        // town, stores LOCATION:30.
        HomeActivityTest.simulateFix(13.75, 100.50);
        assertNull(param(variable.param_selected_town));
        HomeActivityTest.simulateFix(2.19, 102.25);
        assertEquals("LOCATION:30", param(variable.param_selected_town));
    }

    @Test
    public void sameServerVersionOffersNoUpdate() throws Exception {
        // The served adr_v is set to 3.12, which the test treats as the app's own version; the
        // button then keeps its Review text.
        serveDataWith("forecast.example/data/forecast/today.json", json -> json.put("adr_v", "3.12"));
        startHome();
        assertEquals("Review", ((Button) home.findViewById(R.id.reviewBtn)).getText().toString());
    }

    @Test
    public void adFreeTimeHidesTheBannerThroughItsLastDay() throws Exception {
        // The expiry is written as a GMT+8 calendar day in the app's own date format; an expiry of
        // today must still hide the banner, so the last day counts as ad-free.
        SimpleDateFormat day = new SimpleDateFormat(variable.date_format, Locale.ENGLISH);
        day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        ContentValues info = db.get_info();
        info.put("json", new JSONObject().put("email", "vip@devices.example").put("ads_exp", day.format(new Date())).toString());
        db.update_info(info);
        startHome();
        // No child in the container means that no banner view was added.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.adsContainer)).getChildCount());

        // Waiting until the first start has filled the info row's setting column keeps that
        // start's write ahead of the edit below.
        waitFor(() -> !db.get_info().getAsString("setting").isEmpty());
        info = db.get_info();
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, so the expiry is yesterday and the banner
        // comes back as one child view.
        info.put("json", new JSONObject().put("email", "vip@devices.example").put("ads_exp", day.format(new Date(System.currentTimeMillis() - 86400000L))).toString());
        db.update_info(info);
        // Clearing the recorded devices lets the last assertion see only what the second start
        // sends.
        server.devices.clear();
        startHome();
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.adsContainer)).getChildCount());
        // The sleep and the looper idle give background work time to reach the stub server before
        // its device list is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the same token is not registered again", server.devices.isEmpty());
    }

    @Test
    public void fairAtNightShowsTheMoon() throws Exception {
        // The pod value "n" marks the served forecast as night; each icon is checked by its centre
        // pixel, fair weather against one colour and rain against another.
        serveDataWith("forecast.example/data/forecast/today.json", json -> json.put("pod", "n"));
        startHome();
        home.findViewById(R.id.weatherBtn).performClick();
        Bitmap melaka = marker("Melaka, Melaka").getIcon().getBitmap();
        assertEquals(0xFFFFF59D, melaka.getPixel(melaka.getWidth() / 2, melaka.getHeight() / 2));
        Bitmap kuchingRain = marker("Kuching, Sarawak").getIcon().getBitmap();
        assertEquals(0xFF1E88E5, kuchingRain.getPixel(kuchingRain.getWidth() / 2, kuchingRain.getHeight() / 2));
    }

    @Test
    public void bookmarkNeedsAPointAndANameAndTheServersYes() throws Exception {
        BookmarkAddActivity add = Robolectric.buildActivity(BookmarkAddActivity.class).setup().get();
        // A point at 0, 0 still yields msg_fields_required even with a name set, so 0, 0 counts as
        // no point chosen.
        StartApp.mapOf(add).longClick(new LatLng(0, 0));
        ((EditText) add.findViewById(R.id.editTextName)).setText("Null Island");
        shadowOf(add).clickMenuItem(R.id.save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(add.getString(R.string.msg_fields_required), dialogMessage());
        StartApp.mapOf(add).longClick(new LatLng(3.1, 101.6));
        ((EditText) add.findViewById(R.id.editTextName)).setText("");
        shadowOf(add).clickMenuItem(R.id.save);
        // With a real point but an empty name, the save must neither close the screen nor write a
        // bookmark row.
        assertFalse(add.isFinishing());
        assertTrue(db.select("bookmark", null, null, null, 0).isEmpty());

        ContentValues info = db.get_info();
        // With an empty email in the info json, the edit of bookmark A1 is refused with Missing
        // email, the screen stays open and the stored row keeps its old name.
        info.put("json", new JSONObject().put("email", "").toString());
        db.update_info(info);
        bookmark("A1", "Office", 3.15, 101.71, "1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkAddActivity.class).putExtra("editID", "A1");
        BookmarkAddActivity edit = Robolectric.buildActivity(BookmarkAddActivity.class, intent).setup().get();
        StartApp.mapOf(edit);
        ((EditText) edit.findViewById(R.id.editTextName)).setText("New office");
        shadowOf(edit).clickMenuItem(R.id.save);
        // The refusal arrives from background work, so the dialog text is polled for.
        waitFor(() -> "Missing email.".equals(dialogMessage()));
        assertFalse(edit.isFinishing());
        List<ContentValues> rows = db.select("bookmark", null, null, null, 0);
        assertEquals("Office", rows.get(0).getAsString("location"));
    }

    @Test
    public void helpersWorkOnAnInstanceMadeForAnActivity() throws Exception {
        BookmarkActivity page = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        // The helper is built around an Activity here, and popup must start an activity whose data
        // is the given URL.
        Norlabex sims = new Norlabex(page);
        sims.popup("http://forecast.example/");
        assertEquals("http://forecast.example/", shadowOf(page).getNextStartedActivity().getDataString());
        // Norlabex.path is static, so this affects every instance; a new empty folder leaves
        // getEmail nothing to read, and it returns "".
        Norlabex.path = temp.newFolder().getPath() + "/";
        assertEquals("", sims.getEmail());

        Bitmap icon = new TextDrawable("31", Color.BLACK, Color.WHITE, 40f).getMarkerIcon().getBitmap();
        // Counts pixels with any alpha; more than a tenth must be inked, so a 100 × 60 icon needs
        // over 600.
        int inked = 0;
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                inked += Color.alpha(icon.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        assertTrue(inked > icon.getWidth() * icon.getHeight() / 10);
    }

    @Test
    public void offlineTilesComeFromTheAssets() {
        OfflineTileProvider provider = new OfflineTileProvider(RuntimeEnvironment.getApplication().getAssets());
        Tile tile = provider.getTile(1602, 1006, 11);
        // Tile 1602, 1006 at zoom 11 is present in the assets and comes back 256 pixels wide.
        assertEquals(256, tile.width);
        assertEquals((byte) 0x89, tile.data[0]);
        // A tile missing from the assets must give the shared NO_TILE constant itself, hence
        // assertSame.
        assertSame(TileProvider.NO_TILE, provider.getTile(0, 0, 3));
    }
}
