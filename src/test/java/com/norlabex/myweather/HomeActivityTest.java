/*
 * Runs each home screen feature from launch against the server's data folder, checking map
 * contents, header views, params and dialogs. Most tests begin with startHome, which waits for the
 * downloads and the seven-day header. Tests that trigger a second download first call
 * pastDownloadThrottle so it is not skipped. Work done off the main thread is awaited with
 * waitFor, while clicks that change views or params at once are asserted right away. The map is
 * read through the GoogleMap from StartApp.mapOf, and button tints are compared with filters built
 * by tint.
 */
package com.norlabex.myweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** One test a job of the home screen, each from the app's start against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest extends AppTest {
    /**
     * Supplies the param names and values that the app code uses, so tests compare against the
     * same constants rather than copied strings.
     */
    private final Variable variable = new Variable();

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    private PorterDuffColorFilter tint(String color) {
        // Builds a filter with the same color and mode as the one set on a toggled button. The
        // assertEquals checks rely on PorterDuffColorFilter equality, which compares color and
        // mode.
        return new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    static void simulateFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The main looper's clock moves six seconds ahead before the fix is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // A Location needs both a time and an elapsed-realtime stamp to be complete; both are set
        // to now so the fix reads as fresh.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Runs the listeners that the simulated fix posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpTheMapAndDownloadsTheData() throws Exception {
        // Seeded before launch, so the first load draws it as a marker, which is checked at the
        // end.
        bookmark("B1", "Home", 3.1, 101.6, "0");
        startHome();
        assertEquals(new LatLng(3.148977, 101.713223), map.getCameraPosition().target);
        assertEquals(11f, map.getCameraPosition().zoom, 0f);
        // The zoom is stored as the float's string form, replacing the default param value after
        // start.
        assertEquals("11.0", param(variable.param_map_zoom));
        assertEquals(new LatLng(8.873581, 97.690598), map.getPolylines().get(0).getPoints().get(0));
        GroundOverlay radar = map.getGroundOverlays().get(0);
        assertTrue(radar.isVisible());
        assertEquals(0.2f, radar.getTransparency(), 0f);
        assertEquals(new LatLng(-0.725078, 97.690598), radar.getBounds().southwest);
        assertNotNull(((ImageView) home.findViewById(R.id.imageRadarDate)).getDrawable());
        assertEquals("Kuala Lumpur, WP Kuala Lumpur", text(R.id.townname));
        assertNotNull(marker("Home"));
        // The downloaded weather and air data are saved as params, read here through the test's
        // own MyDatabase.
        assertTrue(param(variable.param_weather_json).contains("LOCATION:49"));
        assertTrue(param(variable.param_api_data).contains("Shah Alam"));
    }

    @Test
    public void serverDownWithNoPreviousDataAsksToRetry() throws Exception {
        // The server is stopped before launch, so the first download fails with no saved data. The
        // screen then shows the retry dialog and switches the progress bar to its red drawable.
        server.stop();
        launchHome();
        waitFor(() -> dialogMessage() != null);
        assertEquals("Failed to connect server, please retry.", dialogMessage());
        ProgressBar bar = home.findViewById(R.id.progressBar);
        assertEquals(R.drawable.custom_progressbar_red, shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
    }

    @Test
    public void headerShowsTheTownWeekAndScrollingSummary() throws Exception {
        startHome();
        // Header children follow day order, so index 3 is the fourth day. Its title is drawn in a
        // different colour from the first day's white.
        View wednesday = header().getChildAt(0);
        View saturday = header().getChildAt(3);
        TextView title = wednesday.findViewById(R.id.title);
        assertEquals("Wed", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(0xFFFFB266, ((TextView) saturday.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(Color.YELLOW, ((TextView) wednesday.findViewById(R.id.maxTemp)).getCurrentTextColor());
        assertEquals(Color.CYAN, ((TextView) wednesday.findViewById(R.id.minTemp)).getCurrentTextColor());
        assertNotNull(((ImageView) wednesday.findViewById(R.id.imageDay)).getDrawable());

        ScrollTextView summary = home.findViewById(R.id.textMsg);
        assertEquals("Wednesday Thunderstorms. Morning Fair, afternoon Thunderstorms, night Cloudy. Temperature from 24 to 33°C.", summary.getText().toString());
        // Each computeScroll applies the scroller's position at the looper's current time. After
        // two idle seconds the scroll position has grown, meaning the text has moved left.
        summary.computeScroll();
        int x = summary.getScrollX();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        summary.computeScroll();
        assertTrue(summary.getScrollX() > x);

        // Each click on the summary steps to the next speed in this cycle, starting from the
        // default medium, and stores it as the text-speed param. Only a speed equal to 0 is
        // expected to leave the summary paused. The cycle ends back on medium.
        int[] speeds = {variable.value_text_speed_fast, variable.value_text_speed_stop, variable.value_text_speed_slow, variable.value_text_speed_medium};
        for (int speed : speeds) {
            summary.performClick();
            assertEquals(String.valueOf(speed), param(variable.param_text_speed));
            assertEquals(speed == 0, summary.isPaused());
        }
    }

    @Test
    public void weatherLayerButtonsDrawAndClearTheirMarkers() throws Exception {
        startHome();
        // Counts the warning markers already drawn after start, so the layer counts below are
        // relative to them.
        int warnings = map.getMarkers().size();
        click(R.id.weatherBtn);
        // The weather layer adds five town markers and tints its button dark green.
        assertEquals(warnings + 5, map.getMarkers().size());
        assertTrue(marker("Kuala Lumpur, WP Kuala Lumpur").getSnippet().startsWith("This afternoon Thunderstorms.\nTemperature 24  ~ 33°C"));
        assertEquals(tint(variable.color_darkgreen), ((ImageView) home.findViewById(R.id.weatherBtn)).getColorFilter());
        click(R.id.maxTempBtn);
        // Switching to the max-temperature layer keeps five town markers but untints the weather
        // button.
        assertEquals(warnings + 5, map.getMarkers().size());
        assertEquals(tint(variable.color_black), ((ImageView) home.findViewById(R.id.weatherBtn)).getColorFilter());
        click(R.id.apiBtn);
        // The air layer replaces the town markers with four station markers. A second click on the
        // same button clears them, back to the warnings only.
        assertEquals(warnings + 4, map.getMarkers().size());
        assertEquals("Current API: 62*\n24-hour API: 48", marker("Shah Alam, Selangor").getSnippet());
        assertTrue(marker("Kuching, Sarawak").getSnippet().startsWith("Current API: X\n"));
        click(R.id.apiBtn);
        assertEquals(warnings, map.getMarkers().size());
    }

    @Test
    public void tappingATownMarkerOpensItsInfoAndSelectsTheTown() throws Exception {
        startHome();
        click(R.id.weatherBtn);
        Marker melaka = marker("Melaka, Melaka");
        map.click(melaka);
        assertTrue(melaka.isInfoWindowShown());
        assertEquals("Melaka, Melaka", ((TextView) ((ViewGroup) melaka.getInfoWindow()).getChildAt(0)).getText().toString());
        // The first click shows the info window and selects the town; the town name then shows
        // without the state part. A second click hides the window.
        waitFor(() -> text(R.id.townname).equals("Melaka"));
        map.click(melaka);
        assertFalse(melaka.isInfoWindowShown());
    }

    @Test
    public void aLocationFixSelectsTheNearestTown() throws Exception {
        startHome();
        // A fix near Johor Bahru selects it as the nearest town, stores its location key as the
        // selected-town param, and centres the camera on the fix itself.
        simulateFix(1.50, 103.70);
        waitFor(() -> text(R.id.townname).equals("Johor Bahru, Johor"));
        assertEquals("LOCATION:12", param(variable.param_selected_town));
        assertEquals(new LatLng(1.50, 103.70), map.getCameraPosition().target);
    }

    @Test
    public void gpsButtonTogglesTheMyLocationLayer() throws Exception {
        startHome();
        assertTrue(map.isMyLocationEnabled());
        assertEquals(tint(variable.color_darkgreen), ((ImageView) home.findViewById(R.id.gpsBtn)).getColorFilter());
        click(R.id.gpsBtn);
        assertFalse(map.isMyLocationEnabled());
        assertEquals(tint(variable.color_black), ((ImageView) home.findViewById(R.id.gpsBtn)).getColorFilter());
        // The my-location layer is off, yet a new fix still selects the nearest town.
        simulateFix(1.55, 110.36);
        waitFor(() -> text(R.id.townname).equals("Kuching, Sarawak"));

        // With the coarse permission denied, the next click asks for it instead of turning the
        // layer on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.gpsBtn);
        assertFalse(map.isMyLocationEnabled());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Tearing the activity down must leave no location listener registered.
        controller.pause().stop().destroy();
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void seekBarShowsTheChosenRadarFrame() throws Exception {
        startHome();
        SeekBar seekBar = home.findViewById(R.id.radarSeekBar);
        ImageView date = home.findViewById(R.id.imageRadarDate);
        // The seek bar starts at 9, the newest radar frame.
        assertEquals(9, seekBar.getProgress());
        GroundOverlay latest = map.getGroundOverlays().get(0);
        Object latestDate = date.getDrawable();
        seekBar.setProgress(3);
        // Moving to frame 3 loads a second overlay and a new date image. That overlay shows and
        // the newest one hides.
        waitFor(() -> map.getGroundOverlays().size() == 2 && date.getDrawable() != latestDate);
        GroundOverlay older = map.getGroundOverlays().get(1);
        assertTrue(older.isVisible());
        assertFalse(latest.isVisible());
        // Going back to 9 reuses the first overlay, so no third overlay is added.
        seekBar.setProgress(9);
        assertTrue(latest.isVisible());
        assertFalse(older.isVisible());
        assertEquals(2, map.getGroundOverlays().size());
    }

    @Test
    public void regionButtonsSwitchAndReloadTheRadar() throws Exception {
        startHome();
        // The throttle must pass, or the east region's radar download would be skipped.
        pastDownloadThrottle();
        click(R.id.eastMsiaBtn);
        assertEquals(variable.value_radar_east, param(variable.param_radar_region));
        assertEquals(tint(variable.color_darkgreen), ((ImageView) home.findViewById(R.id.eastMsiaBtn)).getColorFilter());
        assertEquals(tint(variable.color_black), ((ImageView) home.findViewById(R.id.westMsiaBtn)).getColorFilter());
        assertEquals(1, map.getPolylines().size());
        // The east boundary line replaces the west one, so exactly one polyline remains.
        assertEquals(new LatLng(8.645165, 107.670319), map.getPolylines().get(0).getPoints().get(0));
        LatLng eastSouthWest = new LatLng(-1.189182, 107.670319);
        // Waits until the overlay count is back to one and that overlay has the east bounds.
        waitFor(() -> map.getGroundOverlays().size() == 1 && map.getGroundOverlays().get(0).getBounds().southwest.equals(eastSouthWest));
        click(R.id.fitBtn);
        // The fit button centres on the midpoint of the east bounds: latitude (8.645165 -
        // 1.189182) / 2 = 3.7279915 and longitude (107.670319 + 120.791504) / 2 = 114.2309115.
        assertEquals(new LatLng((8.645165 - 1.189182) / 2, (107.670319 + 120.791504) / 2), map.getCameraPosition().target);
        click(R.id.westMsiaBtn);
        assertEquals(variable.value_radar_west, param(variable.param_radar_region));
    }

    @Test
    public void warningButtonsShowTheWarningAndItsMap() throws Exception {
        startHome();
        // With this data all five warning buttons show, and the storm warning also has a map
        // marker.
        for (int id : new int[]{R.id.cycloneBtn, R.id.earthquakeBtn, R.id.seaBtn, R.id.heavyrainBtn, R.id.stormBtn}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertNotNull(marker("Tropical storm east of Mindanao"));
        click(R.id.stormBtn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thunderstorm", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.startsWith("Thunderstorm warning\n[ 16 Dec, "));
        assertTrue(message.endsWith(" ]\n\nThunderstorms with heavy rain and strong winds over Selangor and Kuala Lumpur until 5:00 PM."));
        // The neutral button opens a dialog holding a two-page pager on the first page, with a
        // page toast. The wait lasts until its first image has loaded.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) ((ViewGroup) latestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Page : 1/2", ShadowToast.getTextOfLatestToast());
        waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);

        click(R.id.earthquakeBtn);
        // For the earthquake warning, the neutral button moves the camera to the quake's position
        // instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(3.52, 98.71), map.getCameraPosition().target);
    }

    @Test
    public void hazeButtonAddsAndClearsTheHazeLayers() throws Exception {
        startHome();
        int markers = map.getMarkers().size();
        int lines = map.getPolylines().size();
        int overlays = map.getGroundOverlays().size();
        click(R.id.hazeBtn);
        // The haze layer loads off the main thread, adding three markers, three lines and one
        // overlay. A second click removes exactly those and clears the haze time text.
        waitFor(() -> text(R.id.haze_dt).startsWith("Haze: 16 Dec 2026, 11:00 AM") && map.getMarkers().size() == markers + 3
                && map.getPolylines().size() == lines + 3 && map.getGroundOverlays().size() == overlays + 1);
        assertNotNull(marker("Hotspot Riau"));
        click(R.id.hazeBtn);
        assertEquals(markers, map.getMarkers().size());
        assertEquals(lines, map.getPolylines().size());
        assertEquals(overlays, map.getGroundOverlays().size());
        assertEquals("", text(R.id.haze_dt));
    }

    @Test
    public void fullscreenAndOrientationHideAndShowTheHeader() throws Exception {
        startHome();
        View header = home.findViewById(R.id.headerView);
        // The header hides at once, while the fullscreen param is written later, so only the param
        // is awaited.
        click(R.id.fullscreenBtn);
        assertEquals(View.GONE, header.getVisibility());
        waitFor(() -> "1".equals(param(variable.param_fullscreen)));
        click(R.id.fullscreenBtn);
        assertEquals(View.VISIBLE, header.getVisibility());
        waitFor(() -> "0".equals(param(variable.param_fullscreen)));

        Configuration configuration = new Configuration(home.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape hides the header and portrait shows it again, without any fullscreen click.
        controller.configurationChange(configuration);
        assertEquals(View.GONE, header.getVisibility());
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(configuration);
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void refreshReloadsParamsBookmarksAndData() throws Exception {
        startHome();
        FragmentManager fragments = home.getSupportFragmentManager();
        assertEquals(0, fragments.getBackStackEntryCount());
        List<Fragment> before = fragments.getFragments();
        // A new bookmark and a marker transparency of 0.6 are written after start, so only a
        // refresh can show them. The marker's alpha of 0.4 is 1 minus 0.6.
        bookmark("B2", "Office", 3.15, 101.71, "1");
        db.update_param(variable.param_marker_transparency, "0.6");
        pastDownloadThrottle();
        click(R.id.refreshBtn);
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0.4f, marker("Office").getAlpha(), 0.001f);
        waitFor(() -> home.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        // The refresh adds seven new ForecastBox fragments, and the old ones are removed, leaving
        // exactly seven.
        waitFor(() -> fragments.getFragments().stream().filter(f -> f instanceof ForecastBox && !before.contains(f)).count() == 7);
        assertEquals(7, fragments.getFragments().stream().filter(f -> f instanceof ForecastBox).count());
    }

    @Test
    public void offlineMapSettingAddsTheTileOverlay() throws Exception {
        // Set before launch, so the start sees the offline-map param and adds one tile overlay.
        db.update_param(variable.param_offline_map, variable.yes);
        startHome();
        assertEquals(1, map.getTileOverlays().size());
    }

    @Test
    public void playReadsTheSummaryAndStopOrTheEndRestoresPlay() throws Exception {
        startHome();
        View play = home.findViewById(R.id.playBtn);
        View stop = home.findViewById(R.id.stopBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        // Playing hides play, shows stop and speaks the summary's current text.
        assertEquals(text(R.id.textMsg), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        stop.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());
        play.performClick();
        // Idling lets the speech finish, and the end of speech brings the play button back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void newerServerVersionOffersTheUpdateAndStorePagesOpen() throws Exception {
        startHome();
        Button review = home.findViewById(R.id.reviewBtn);
        // The server reports a newer version than the app, so the review button turns into an
        // update button with its own background.
        assertEquals("Update 3.13", review.getText().toString());
        assertEquals(R.drawable.appupgrade, shadowOf(review.getBackground()).getCreatedFromResId());
        review.performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norlabex.myweather", store.getDataString());
        click(R.id.sgairBtn);
        assertEquals("market://details?id=com.norlabex.sgair", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void startRegistersTheDeviceAndSavesItsAccount() throws Exception {
        startHome();
        // The wait ends once the setting column is filled. Then the token must match the one the
        // server issued for this device id, and the account email is built from that id.
        waitFor(() -> !db.get_info().getAsString("setting").isEmpty());
        ContentValues info = db.get_info();
        String device = Settings.Secure.getString(home.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertFalse(info.getAsString("token").isEmpty());
        assertEquals(server.devices.get(device), info.getAsString("token"));
        assertEquals(device + "@devices.example", new JSONObject(info.getAsString("json")).getString("email"));
        assertEquals("1", new JSONObject(info.getAsString("setting")).getString("warning_alert"));
        assertEquals("3.12", info.getAsString("version"));
    }

    @Test
    public void bannerAdShowsWithoutAdFreeTime() throws Exception {
        startHome();
        ViewGroup ads = home.findViewById(R.id.adsContainer);
        // No ad-free time is set, so the container holds exactly one AdView.
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }
}
