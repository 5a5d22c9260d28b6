/*
 * Runs the main map screen of a weather app. onCreate opens the parameter database, restores the
 * selected town and sets up location tracking, then asks for the GoogleMap; once the map is ready,
 * onMapReady runs configure_map, download_data, update_bookmark and show_gps in that order.
 * download_data fetches the weather JSON, the api_data JSON, the town header and one radar frame
 * on one background thread, in that order. It caches each JSON in myDB as an offline fallback and
 * counts finished steps for the progress bar, and a random taskSession id makes an older worker
 * quit once a newer run starts. Background threads hand map and view changes to the UI thread with
 * runOnUiThread. Button callbacks toggle map layers, switch the radar region, change fullscreen,
 * read the forecast aloud and open other screens. Ads are loaded at most every 30 seconds and are
 * skipped while the stored info carries an unexpired ads_exp.
 */
package com.norlabex.myweather;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.maps.android.data.kml.KmlLayer;
import com.hololo.library.photoviewer.PhotoViewer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own TextToSpeech init listener, so onInit runs once the engine created in onCreate
 * is ready; the play button stays hidden until then.
 */
public class HomeActivity extends FragmentActivity implements TextToSpeech.OnInitListener {


    /**
     * Null until the SupportMapFragment delivers it in onMapReady; configure_map, show_offline_map
     * and update_bookmark check for null, while several other map methods use it without a check.
     */
    private GoogleMap mMap;

    /**
     * Marker whose info window is open, so a second tap on the same marker closes the window
     * instead of reopening it; null when no window is open.
     */
    private Marker selectedMarker;
    /**
     * KML layers drawn for the haze view, each replaced when its own download finishes; clickHaze
     * treats a non-null haze_bounds as meaning the haze view is on.
     */
    private KmlLayer haze_hotspots;
    private KmlLayer haze_wind;
    private KmlLayer haze_cloud;
    private KmlLayer haze_bounds;
    /**
     * Latest per-town forecast JSON, assigned by background threads in download_header and
     * download_data and read by update_header on the UI thread.
     */
    private JSONObject town_forecast_data;
    private JSONObject station_list;
    private TextToSpeech tts;
    /**
     * Earliest time load_ads may build a new banner; null or a time in the past lets the next call
     * through.
     */
    private Date lastAdsDate;


    /**
     * Keys under which the registration token, and the app versionCode it was stored with, are
     * kept in SharedPreferences.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Lat/lng box of the active radar region, rebuilt by configure_radar; every radar ground
     * overlay and fit_screen use it.
     */
    private LatLngBounds radarBounds;
    private Polyline radarBoundsLine;
    /**
     * Settings array of the active region. Indices 3 to 6 hold the north, west, south and east
     * edges as strings, and 9 and 10 hold format strings for the frame image URL and its
     * time-label image URL.
     */
    private String[] radar_info;
    private LocationListener locationListener;
    private LocationManager locationManager;
    private String provider;

    private MyDatabase myDB;
    private Norlabex sims = new Norlabex(this);
    Context context = this;


    AdView adView = null;

    /**
     * Radar frame overlays keyed by seek bar position, one per position at most; only the overlay
     * for the current position is made visible.
     */
    private Map<Integer, GroundOverlay> animateRadarLayer = new HashMap<Integer, GroundOverlay>();
    /**
     * Time-label bitmaps for radar frames, keyed the same way as animateRadarLayer and shown in
     * imageRadarDate.
     */
    private Map<Integer, Bitmap> animateRadarDate = new HashMap<Integer, Bitmap>();


    /**
     * Seek bar positions whose radar download is running, stored as strings; guarded by its own
     * monitor so the same position is not fetched twice at once.
     */
    private ArrayList<String> downloadList = new ArrayList<String>();
    /**
     * Maps each haze URL to the field that receives its KML layer; the entry with an empty name is
     * plain text for haze_dt, not a layer.
     */
    private Map<String, String> hazeLayers = new HashMap<String, String>();
    private double mylat = 0, mylng = 0;
    /**
     * View id of the ticked weather-info button, or 0 when none is ticked; update_weather_info
     * switches on it.
     */
    private int selectedWeatherInfo = 0;
    /**
     * Weather markers on the map and the forecast town key each one selects when tapped; API
     * markers map to an empty string, so tapping them leaves the town unchanged.
     */
    private HashMap<Marker, String> weatherMarkerList = new HashMap<Marker, String>();

    private Marker cycloneMarker;
    private Marker earthquakeMarker;
    
    /**
     * Bookmark markers drawn by update_bookmark, all removed and rebuilt on each call.
     */
    private List<Marker> bookmarkList = new ArrayList<Marker>();

    /**
     * Page opened first in show_graphic_warning: 0 for the storm image and 1 for the heavy rain
     * image, matching the order of its URL list.
     */
    private int graphicWarningPosition = 0;
    private boolean downloading = false;
    private boolean show_fullscreen_ads = false;


    private String selected_town = "";
    private TileOverlay tileOverlay;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Steps in one download_data run (weather, API, header, radar frame); finishedTask counts
     * completed steps against it for the progress bar.
     */
    int task = 0;
    /**
     * Incremented from several worker threads, each time inside a block synchronized on the
     * activity.
     */
    volatile int finishedTask = 0;
    /**
     * Id of the latest download_data run; a worker that finds a different value at its next check
     * stops, so an older refresh does not carry on after a newer one begins.
     */
    static int taskSession = 0;
    /**
     * download_data returns early until this moment passes; each accepted run sets it 5 seconds
     * ahead.
     */
    private Date lastDownloadDate;
    /**
     * Set by check_vip when the stored ads_exp date has not passed; load_ads then skips banners.
     */
    private boolean vip_ads = false;

    /**
     * Sets up the screen in a fixed order. The database comes first, since later steps read
     * myDB.param; then come the button icons, radar slider, speech engine, saved town, ad state
     * and location. The map request comes last, and its callback starts the first download.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Logs an app-open analytics event each time onCreate runs.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "app open");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);




        if (sims == null) {
            sims = new Norlabex(this);
        }


        // The database is initialised before anything reads myDB.param, and the same instance is
        // handed to sims so both work with it.
        myDB = new MyDatabase(this);
        myDB.init_db();
        sims.myDB = myDB;

        // Token registration finishes asynchronously and does not hold up the rest of setup.
        registerInBackground();


        // HashMap order is not kept, so the five downloads started by download_haze begin in no
        // fixed order.
        hazeLayers.put(sims.variable.url_haze_bounds, "haze_bounds");
        hazeLayers.put(sims.variable.url_haze_hotspots, "haze_hotspots");
        hazeLayers.put(sims.variable.url_haze_wind, "haze_wind");
        hazeLayers.put(sims.variable.url_haze_satellite, "haze_cloud");
        hazeLayers.put(sims.variable.url_haze_dt, "");

        Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_cloud_black_48dp);
        // Each toolbar icon is redrawn with a black drop shadow before it is shown; the buttons
        // that follow use the same shadow arguments.
        Bitmap bitmapShadow = sims.addBitmapShadow(bitmapImage, bitmapImage.getHeight(), bitmapImage.getWidth(), Color.BLACK, 3, 1f, 3f);
        ImageButton btn = (ImageButton) findViewById(R.id.weatherBtn);
        btn.setImageBitmap(bitmapShadow);


        //refresh
        bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_cached_black_48dp);
        bitmapShadow = sims.addBitmapShadow(bitmapImage, bitmapImage.getHeight(), bitmapImage.getWidth(), Color.BLACK, 3, 1f, 3f);
        btn = (ImageButton) findViewById(R.id.refreshBtn);
        btn.setImageBitmap(bitmapShadow);

        //fullscreen
        bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_fullscreen_black_48dp);
        bitmapShadow = sims.addBitmapShadow(bitmapImage, bitmapImage.getHeight(), bitmapImage.getWidth(), Color.BLACK, 3, 1f, 3f);
        btn = (ImageButton) findViewById(R.id.fullscreenBtn);
        btn.setImageBitmap(bitmapShadow);

        bitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.east_msia);
        bitmapShadow = sims.addBitmapShadow(bitmapImage, bitmapImage.getHeight(), bitmapImage.getWidth(), Color.BLACK, 3, 1f, 3f);
        btn = (ImageButton) findViewById(R.id.eastMsiaBtn);
        btn.setImageBitmap(bitmapShadow);

        bitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.west_msia);
        bitmapShadow = sims.addBitmapShadow(bitmapImage, bitmapImage.getHeight(), bitmapImage.getWidth(), Color.BLACK, 3, 1f, 3f);
        btn = (ImageButton) findViewById(R.id.westMsiaBtn);
        btn.setImageBitmap(bitmapShadow);
        // Colours the east and west radar buttons from the saved region right after their icons
        // are set.
        updateRadarBtn();


        bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_place_black_48dp);
        bitmapShadow = sims.addBitmapShadow(bitmapImage, bitmapImage.getHeight(), bitmapImage.getWidth(), Color.BLACK, 3, 1f, 3f);
        btn = (ImageButton) findViewById(R.id.landmarksBtn);
        btn.setImageBitmap(bitmapShadow);

        bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_settings_black_48dp);
        bitmapShadow = sims.addBitmapShadow(bitmapImage, bitmapImage.getHeight(), bitmapImage.getWidth(), Color.BLACK, 3, 1f, 3f);
        btn = (ImageButton) findViewById(R.id.settingBtn);
        btn.setImageBitmap(bitmapShadow);

        bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_settings_overscan_black_48dp);
        bitmapShadow = sims.addBitmapShadow(bitmapImage, bitmapImage.getHeight(), bitmapImage.getWidth(), Color.BLACK, 3, 1f, 3f);
        btn = (ImageButton) findViewById(R.id.fitBtn);
        btn.setImageBitmap(bitmapShadow);

        bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_navigation_black_48dp);
        bitmapShadow = sims.addBitmapShadow(bitmapImage, bitmapImage.getHeight(), bitmapImage.getWidth(), Color.BLACK, 3, 1f, 3f);
        btn = (ImageButton) findViewById(R.id.gpsBtn);
        btn.setImageBitmap(bitmapShadow);


        SeekBar seekbar = (SeekBar) findViewById(R.id.radarSeekBar);
        // The slider runs from 0 to radar_end - radar_start. For example, with radar_start 2,
        // radar_end 12 and radar_default 10, the bar has 11 positions and starts at 8.
        seekbar.setMax(sims.variable.radar_end - sims.variable.radar_start);
        seekbar.setProgress(sims.variable.radar_default - sims.variable.radar_start); //default seek
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every change, including each drag step, so every position shown either
                // reveals a cached overlay or starts its download.
                showTheRadar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        (findViewById(R.id.stopBtn)).setVisibility(View.GONE);
        (findViewById(R.id.playBtn)).setVisibility(View.GONE);
        // The engine starts asynchronously; onInit sets the language again and shows the play
        // button only when that succeeds.
        tts = new TextToSpeech(this, this);
        tts.setLanguage(Locale.US);

        // A saved town wins over the default; findNearbyLocation and marker taps overwrite it
        // later.
        if (myDB.param.containsKey(sims.variable.param_selected_town)) {
            selected_town = myDB.param.get(sims.variable.param_selected_town);
        } else {
            selected_town = sims.variable.value_default_town;
        }

        // check_vip runs first so vip_ads is ready; load_ads also calls check_vip itself.
        check_vip();
        load_ads();



        // Getting LocationManager object
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Location updates are only set up when coarse permission is already granted;
            // otherwise locationManager stays null, and requestLocation and stopRequestLocation do
            // nothing.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            provider = LocationManager.NETWORK_PROVIDER;
            // Get Current Location
            List<String> providers = locationManager.getProviders(true);

            // getProviders(true) lists only enabled providers. GPS is preferred and network is the
            // fallback; network is also kept when neither is listed.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                // Else - try to get approximate location from Network Provider
                provider = LocationManager.NETWORK_PROVIDER;
            }

            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the location provider.
                    showLocation(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            // A cached fix, if any, picks the nearest town at once, before any live update
            // arrives; if no forecast is loaded yet, findNearbyLocation does nothing.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                showLocation(location);
            }
        }

        // Map setup comes last; its onMapReady callback runs configure_map, the first download,
        // the bookmarks and show_gps.
        setUpMapIfNeeded();


    }

    /**
     * Starts live updates through locationListener, but only when locationManager exists and at
     * least one location permission is held.
     */
    private void requestLocation() {
        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Fine
            try {
                // Switches to GPS when it is enabled and fine permission is held; otherwise the
                // provider chosen in onCreate stays. Errors from this check are swallowed so that
                // updates still start.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        provider = LocationManager.GPS_PROVIDER;
                    }
                }
            } catch (Exception ex) {

            }

            // Updates arrive at most every 5000 ms and only after at least 5 metres of movement.
            locationManager.requestLocationUpdates(provider, 5 * 1000, 5, locationListener);
        }
    }

    /**
     * Does nothing when locationManager was never created.
     */
    private void stopRequestLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Stores the fix in mylat and mylng, then lets findNearbyLocation decide whether the town
     * changes.
     */
    private void showLocation(Location location) {

        mylat = location.getLatitude();
        mylng = location.getLongitude();

        findNearbyLocation(location);
    }

    /**
     * Scans every forecast town in turn for the one closest to location; it needs a loaded
     * forecast with at least one town and otherwise does nothing.
     */
    private void findNearbyLocation(Location location) {
        try {
            if ((location != null) && (sims.jsonWeather != null) && (sims.jsonWeather.has("forecast")) && (sims.jsonWeather.getJSONObject("forecast").length() >= 1)) {
                JSONObject jsonData = sims.jsonWeather.getJSONObject("forecast");
                Iterator<String> iter = jsonData.keys();

                String nearestTown = "";
                // The start value is in metres, the unit distanceTo returns, so a town farther
                // than 1000 km is never chosen; if every town is that far, nearestTown stays empty
                // and nothing changes.
                double nearestDistance = 1000000;
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject value = jsonData.getJSONObject(key);

                    Location locationB = new Location("gps");
                    locationB.setLatitude(value.getDouble("latitude"));
                    locationB.setLongitude(value.getDouble("longitude"));


                    // Ties keep the town found first, since only a strictly smaller distance
                    // replaces the current best.
                    double distance = location.distanceTo(locationB);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestTown = key;
                    }

                }
                // The choice is persisted and the header refetched only when a town is found and
                // it differs from the current one. The comparison ignores case.
                if (!nearestTown.isEmpty() && !nearestTown.equalsIgnoreCase(selected_town)) {
                    selected_town = nearestTown;
                    myDB.update_param(sims.variable.param_selected_town, selected_town);
                    download_header();

                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the selected town's forecast on a new thread, and update_header then posts the
     * rebuild to the UI thread; a failed fetch leaves the header as it was.
     */
    private void download_header() {
        //header
        new Thread(new Runnable() {
            public void run() {
                town_forecast_data = sims.jsonFromUrl(String.format(sims.variable.url_town_forecast, selected_town));
                if (town_forecast_data != null) {
                    update_header();
                }
            }
        }).start();
    }

    /**
     * Picks the region array and rebuilds radarBounds and the outline box. A saved region other
     * than the west value means east, and no saved value means west; mMap must already be set.
     */
    private void configure_radar() {

        if (myDB.param.containsKey(sims.variable.param_radar_region)) {
            if (!myDB.param.get(sims.variable.param_radar_region).equals(sims.variable.value_radar_west)) {
                radar_info = sims.variable.radar_east;
            } else {
                radar_info = sims.variable.radar_west;
            }
        } else {
            radar_info = sims.variable.radar_west;
        }

        // Edges are parsed from strings, so a malformed entry throws NumberFormatException here.
        double north = Double.parseDouble(radar_info[3]);
        double west = Double.parseDouble(radar_info[4]);
        double south = Double.parseDouble(radar_info[5]);
        double east = Double.parseDouble(radar_info[6]);
        // LatLngBounds takes the south-west corner first and the north-east corner second.
        radarBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));

        //draw boxes
        if (radarBoundsLine != null) {
            radarBoundsLine.remove();
        }
        // The five points trace the west, south and east sides and return to the start, which
        // closes the box; the old outline is removed first so only one box is drawn.
        radarBoundsLine = mMap.addPolyline(new PolylineOptions()
                .add(new LatLng(north, west), new LatLng(south, west), new LatLng(south, east), new LatLng(north, east), new LatLng(north, west))
                .width(2)
                .color(Color.BLACK)
                .geodesic(true));

    }


    /**
     * Runs once the map is ready. It installs the info window, requests permissions, restores the
     * camera, hooks the camera, location and marker listeners and applies offline tiles; the radar
     * box is set up after that.
     */
    private void configure_map() {
        //see if got map
        if (mMap != null) {
            //=== infowindow
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default window frame and makes the map ask
                    // getInfoContents for the inner view.
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {

                    LinearLayout info = new LinearLayout(getApplicationContext());
                    info.setOrientation(LinearLayout.VERTICAL);

                    TextView title = new TextView(getApplicationContext());
                    title.setTextColor(Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(marker.getTitle());
                    title.setBackgroundColor(Color.LTGRAY);
                    title.setPadding(8, 8, 8, 8);

                    TextView txtsnippet = new TextView(getApplicationContext());
                    txtsnippet.setTextColor(Color.GRAY);
                    txtsnippet.setText(marker.getSnippet());
                    txtsnippet.setPadding(8, 8, 8, 8);
                    txtsnippet.setMaxLines(10);


                    info.addView(title);
                    info.addView(txtsnippet);

                    return info;
                }
            });


            //check permission before proceed
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is asked for here, but the my-location layer is switched off just
                // below; show_gps turns it on later.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }


            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }

            //disable map rotation
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            // The my-location layer starts off; show_gps, called from onMapReady, toggles it on.
            mMap.setMyLocationEnabled(false);
            // A saved zoom equal to the no value means no camera was stored, so the fixed default
            // centre and zoom are used; otherwise the saved latitude, longitude and zoom are
            // parsed back.
            if (myDB.param.get(sims.variable.param_map_zoom).equals(sims.variable.no)) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(sims.variable.map_lat, sims.variable.map_lng), sims.variable.map_zoom));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(myDB.param.get(sims.variable.param_map_lat)), Double.parseDouble(myDB.param.get(sims.variable.param_map_lng))), Float.parseFloat(myDB.param.get(sims.variable.param_map_zoom))));
            }
            // Each time the camera settles, its target and zoom are written back, so the next
            // launch opens at the same view.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    CameraPosition current = mMap.getCameraPosition();
                    // Remember the camera position
                    myDB.update_param(sims.variable.param_map_lat, String.valueOf(current.target.latitude));
                    myDB.update_param(sims.variable.param_map_lng, String.valueOf(current.target.longitude));
                    myDB.update_param(sims.variable.param_map_zoom, String.valueOf(current.zoom));
                }
            });


            // While the my-location layer is on, each fix recentres the camera at the current zoom
            // and may switch to the nearest town.
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    mylat = location.getLatitude();
                    mylng = location.getLongitude();
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mylat, mylng), mMap.getCameraPosition().zoom));

                    //download new data
                    findNearbyLocation(location);
                }
            });

            //set on marker click listener
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {

                    // Check if there is an open info window
                    if (selectedMarker != null) {
                        // Close the info window
                        selectedMarker.hideInfoWindow();

                        // Is the marker the same marker that was already open
                        if (selectedMarker.equals(marker)) {
                            selectedMarker = null;
                            return true;
                        }
                    }

                    marker.showInfoWindow();
                    selectedMarker = marker;


                    // Only forecast markers carry a town key. A non-empty key that differs from
                    // the current town selects that town, turns the my-location layer off if it is
                    // on, and reloads the header.
                    if ((weatherMarkerList.containsKey(marker)) && (!weatherMarkerList.get(marker).equalsIgnoreCase(""))
                            && (!weatherMarkerList.get(marker).equalsIgnoreCase(selected_town))) {
                        selected_town = weatherMarkerList.get(marker);
                        //stop gps
                        if (mMap.isMyLocationEnabled()) {
                            // show_gps toggles, so calling it while the layer is on switches it
                            // off and stops location fixes from pulling the camera back.
                            show_gps(null);
                        }

                        // Download header
                        download_header();
                    }
                    return true;
                }
            });

            //do offline map
            show_offline_map();
        }
        //setup radar screen
        configure_radar();

    }

    /**
     * Reads the stored info JSON and sets vip_ads when its ads_exp date is today or later.
     */
    private void check_vip() {
        ContentValues contentValues = myDB.get_info();
        if ((contentValues.size() > 0) && (!contentValues.getAsString("json").isEmpty())) {
            try {
                JSONObject json = new JSONObject(contentValues.getAsString("json"));
                if (json.has("ads_exp")) {
                    // Appending 23:59:59 makes the expiry day itself count, so an ads_exp stays
                    // valid until the last second of that day.
                    Date ads_exp = sims.stringToDate(json.getString("ads_exp") + " 23:59:59", sims.variable.datetime_format);
                    // A result of 0 or more means the expiry moment is now or still ahead.
                    if (ads_exp.compareTo(new Date()) >= 0) {
                        vip_ads = true;
                    }
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

    }

    /**
     * Adds or removes the tile layer built from bundled assets to match the offline map setting. A
     * missing setting is put into myDB.param as no, without calling update_param.
     */
    private void show_offline_map() {
        if (mMap == null) {
            return;
        }

        if (myDB.param.get(sims.variable.param_offline_map) == null) {
            myDB.param.put(sims.variable.param_offline_map, sims.variable.no);
        }

        if ((myDB.param.get(sims.variable.param_offline_map) != null) && (myDB.param.get(sims.variable.param_offline_map).equals(sims.variable.yes))) {
            if (tileOverlay == null) {
                // zIndex -1 places the tiles beneath other tile overlays; an existing overlay is
                // kept, so repeated refreshes do not stack copies.
                tileOverlay = mMap.addTileOverlay(new TileOverlayOptions()
                        .zIndex(-1)
                        .tileProvider(new OfflineTileProvider(getResources().getAssets())));

            }
        } else {
            if (tileOverlay != null) {
                tileOverlay.remove();
                tileOverlay = null;
            }


        }

    }

    /**
     * Builds a fresh banner at most once per 30 seconds, unless lastAdsDate is cleared or moved
     * into the past.
     */
    private void load_ads() {

        Date date = new Date();
        if ((lastAdsDate == null) || (date.compareTo(lastAdsDate) >= 0)) {

            lastAdsDate = new Date();
            // The next allowed time is now plus 30000 ms; a call 10 seconds later finds date
            // before lastAdsDate and returns.
            lastAdsDate.setTime(date.getTime() + 30 * 1000);
        } else {
            return;
        }

        //vip
        check_vip();
        // An unexpired ads_exp disables any existing banner and skips loading.
        if (vip_ads) {
            if (adView != null) {
                adView.setEnabled(false);
            }
            return;
        }

        // The previous banner is disabled, hidden and dropped before a new one is built.
        if (adView != null) {

            LinearLayout layout = (LinearLayout) findViewById(R.id.rootView);
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
            layout.removeView(adView);
            adView = null;
        }

        // fill in all the devices on which to see test ads
        List<String> testDeviceIds = new ArrayList<String>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("18E07C60F7B421F5143D4428109A6971");
        testDeviceIds.add("A8CB97152B0866125E1BD67A65A3B479");
        testDeviceIds.add("B67FFAE8F5D21330E05D135938398BBF");

        RequestConfiguration configuration =
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();
        // Registers the listed devices for test ads before the request is built, so the setting
        // applies to this request.
        MobileAds.setRequestConfiguration(configuration);

        // The banner is sized to the full screen width and uses the ad unit id from string
        // resources.
        adView = new AdView(this);
        adView.setAdSize(getFullWidthAdaptiveSize());
        adView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        // The banner is added to adsContainer only after an ad loads, so a failed load shows
        // nothing. removeView comes first because adding a view that already has this parent would
        // throw.
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {

                LinearLayout layout = (LinearLayout) findViewById(R.id.adsContainer);
                layout.removeView(adView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                layout.addView(adView, params);

            }
        });


    }

    /**
     * Turns the screen width in pixels into density-independent pixels for an anchored adaptive
     * banner.
     */
    private AdSize getFullWidthAdaptiveSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // For example, 1080 pixels at density 2.625 gives 411.4, which is truncated to 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Request an ad as wide as the screen.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Starts one AsyncTask per hazeLayers entry. Each fetches its URL in the background, then on
     * the UI thread either replaces the matching KML layer or sets the haze time text.
     */
    private void download_haze() {

        //download hazemap
        for (final Map.Entry<String, String> layer : hazeLayers.entrySet()) {

            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {


                @Override
                protected String doInBackground(Void... params) {
                    return sims.stringFromUrl(layer.getKey());
                }


                @Override
                protected void onPostExecute(String data) {
                    super.onPostExecute(data);


                    try {
                        if (!layer.getValue().equalsIgnoreCase("")) {
                            //fix scale size;
                            data = data.replace("<scale>0.5</scale>", "<scale>1.0</scale>");

                            // onPostExecute runs on the UI thread, where the layer can be parsed
                            // and added to mMap at once. A null download makes data.replace throw,
                            // and the catch-all below logs it.
                            KmlLayer haze = new KmlLayer(mMap, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), getApplicationContext());
                            haze.addLayerToMap();

                            // The new layer is added before the previous one of the same kind is
                            // removed, so each kind ends with one layer on the map.
                            if (layer.getKey().equalsIgnoreCase(sims.variable.url_haze_bounds)) {
                                if (haze_bounds != null) {
                                    haze_bounds.removeLayerFromMap();
                                }
                                haze_bounds = haze;
                            } else if (layer.getKey().equalsIgnoreCase(sims.variable.url_haze_hotspots)) {
                                if (haze_hotspots != null) {
                                    haze_hotspots.removeLayerFromMap();
                                }
                                haze_hotspots = haze;
                            } else if (layer.getKey().equalsIgnoreCase(sims.variable.url_haze_wind)) {
                                if (haze_wind != null) {
                                    haze_wind.removeLayerFromMap();
                                }
                                haze_wind = haze;
                            } else if (layer.getKey().equalsIgnoreCase(sims.variable.url_haze_satellite)) {
                                if (haze_cloud != null) {
                                    haze_cloud.removeLayerFromMap();
                                }
                                haze_cloud = haze;
                            }


                        } else {
                            // The empty-name entry is the haze time, shown as plain text.
                            TextView txt = (TextView) findViewById(R.id.haze_dt);
                            txt.setText(data);
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            };
            asyncTask.execute();

        }


    }


    /**
     * Refreshes everything shown from the server on one background thread. Steps run in the order
     * weather, API, header, radar, so later steps can use earlier results.
     */
    private void download_data() {
        Date date = new Date();
        // A result below 1 means now is at or before lastDownloadDate, so calls within 5 seconds
        // of the last accepted run are dropped.
        if ((lastDownloadDate != null) && (date.compareTo(lastDownloadDate) < 1)) {
            return;
        }
        lastDownloadDate = new Date();
        lastDownloadDate.setTime(date.getTime() + 5 * 1000);


        // A new random session id from 10000 to 99999 marks this run; older worker threads compare
        // against it and quit.
        taskSession = sims.get_random_number_from(10000, 99999);
        // Four steps feed the progress bar: weather, API, header and the radar frame.
        task = 4;
        finishedTask = 0;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Resets the bar to the normal drawable, since a failed earlier run may have left it red.
        progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progressbar));
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(1);
        progressBar.setMax(100);

        //background download
        new Thread(new Runnable() {
            public void run() {
                downloading = true;
                // The session is captured once; every later check against taskSession stops this
                // thread if another run has started meanwhile.
                final int session = taskSession;

                //weather worker
                sims.jsonWeather = sims.jsonFromUrl(sims.variable.weather_data);
                // A stale check follows each network call, since those slow calls are where a
                // newer run can begin.
                if (session != taskSession) return;
                synchronized (HomeActivity.this) {
                    finishedTask += 1;
                }
                // If the weather fetch fails, the bar turns red, the last cached weather JSON is
                // loaded if present, and the thread ends. API, header and radar are then not
                // fetched, and the bar is not completed for this run.
                if (sims.jsonWeather == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progressbar_red));

                        }
                    });


                    //load from offline
                    if ((myDB.param.get(sims.variable.param_weather_json) != null) && (!myDB.param.get(sims.variable.param_weather_json).isEmpty())) {

                        try {
                            // The cache is what the last successful run stored under
                            // param_weather_json; a cache that will not parse leads to the retry
                            // warning instead.
                            sims.jsonWeather = new JSONObject(myDB.param.get(sims.variable.param_weather_json));
                            sims.warning("Failed to connect server, displaying previous data.");
                        } catch (JSONException e) {
                            e.printStackTrace();

                            sims.warning("Failed to connect server, please retry..");
                        }
                    } else {
                        sims.warning("Failed to connect server, please retry.");
                    }
                    return;
                } else {
                    // update_warning posts its marker and button work to the UI thread; the raw
                    // JSON is then cached for offline use.
                    update_warning();
                    myDB.update_param(sims.variable.param_weather_json, sims.jsonWeather.toString());
                }


                //download api
                sims.jsonApi = sims.jsonFromUrl(sims.variable.api_data);
                if (session != taskSession) return;
                synchronized (HomeActivity.this) {
                    finishedTask += 1;
                }
                // An API failure is handled like a weather failure: red bar, cached param_api_data
                // if there is any, then the thread ends.
                if (sims.jsonApi == null) {
                    //failed connected server
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progressbar_red));

                        }
                    });


                    //load from offline
                    if ((myDB.param.get(sims.variable.param_api_data) != null) && (!myDB.param.get(sims.variable.param_api_data).isEmpty())) {
                        try {
                            sims.jsonApi = new JSONObject(myDB.param.get(sims.variable.param_api_data));
                            sims.warning("Failed to connect server, displaying previous data.");
                        } catch (JSONException e) {
                            e.printStackTrace();

                            sims.warning("Failed to connect server, please retry..");
                        }
                    } else {
                        sims.warning("Failed to connect server, please retry.");
                    }
                    return;
                } else {
                    myDB.update_param(sims.variable.param_api_data, sims.jsonApi.toString());
                }


                //check if adr_v is bigger than version, then show update button
                runOnUiThread(new Runnable() {
                    // Runs on the UI thread because it may restyle the review button as an update
                    // prompt.
                    public void run() {

                        if (sims.jsonWeather.has("adr_v")) {
                            try {

                                String serverVersion = sims.jsonWeather.getString("adr_v");
                                String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                // A longer server string counts as newer even when its number is
                                // smaller: server 1.10 against app 1.9 passes on length, 4 > 3.
                                // Otherwise the float compare decides, so 2.1 against 2.0 passes;
                                // values that fail to parse are caught below.
                                if ((serverVersion.length() > appVersion.length()) || (Float.parseFloat(serverVersion) > Float.parseFloat(appVersion))) {
                                    Button btn = (Button) findViewById(R.id.reviewBtn);
                                    if (btn != null) {
                                        btn.setBackgroundResource(R.drawable.appupgrade);
                                        btn.setText("Update " + serverVersion);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });


                //header
                town_forecast_data = sims.jsonFromUrl(String.format(sims.variable.url_town_forecast, selected_town));
                if (session != taskSession) return;
                synchronized (HomeActivity.this) {
                    finishedTask += 1;
                }
                // A failed header fetch leaves the header as it was, and the run goes on to the
                // radar step.
                if (town_forecast_data != null) {
                    update_header();
                }


                if (session != taskSession) return;

                //get selected region
                if (myDB.param.containsKey(sims.variable.param_radar_region)) {
                    // The region is read again here so radar_info matches the saved region before
                    // the frame URL is built.
                    if (!myDB.param.get(sims.variable.param_radar_region).equals(sims.variable.value_radar_west)) {
                        radar_info = sims.variable.radar_east;
                    } else {
                        radar_info = sims.variable.radar_west;
                    }
                } else {
                    radar_info = sims.variable.radar_west;
                }

                //animation radar
                if (animateRadarLayer.size() > 0) {
                    // All cached frames are dropped before the fetch, so frames from an earlier
                    // run or region are not mixed in.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Radar overlays are removed on the UI thread because map objects may
                            // only be changed there. Ids 0 to radar_end are the ones cleared
                            // by this loop.
                            for (int i = 0; i <= sims.variable.radar_end; i++) {
                                //id from 0 - radar_end;
                                if (animateRadarLayer.containsKey(i)) {
                                    animateRadarLayer.get(i).remove();
                                }
                            }
                            animateRadarLayer.clear();
                            animateRadarDate.clear();
                        }
                    });


                }

                // Fetches only the frame at the current slider position; other positions are
                // fetched when the slider reaches them.
                SeekBar seekbar = (SeekBar) findViewById(R.id.radarSeekBar);
                downloadSelectedRadar(seekbar.getProgress());

                if (session != taskSession) return;


                boolean adsExist = true;
                ContentValues contentValues = myDB.get_info();
                if (!contentValues.getAsString("json").equalsIgnoreCase("")) {
                    // check 7 days ago
                    try {
                        JSONObject json = new JSONObject(contentValues.getAsString("json"));

                        Date safeDate = sims.stringToDate(sims.getDate(-7 * 24 * 3600), sims.variable.date_format);
                        Date lastCredit = sims.stringToDate(json.getString("dt"), sims.variable.datetime_format);
                        if ((sims.valid_key(json) && (safeDate.compareTo(lastCredit) < 0))) {
                            adsExist = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


                //done
                updateProgressBar();
                downloading = false;
            }
        }).start();
    }


    /**
     * Downloads the radar image and time label for one slider position on the AsyncTask pool and
     * posts both to the UI thread; a position already being fetched is skipped.
     */
    public void downloadSelectedRadar(final int radarNum) {
        synchronized (downloadList) {
            // The check and the add happen under one lock, so two callers asking for the same
            // position at once start only one download.
            if (downloadList.contains(String.valueOf(radarNum))) {
                return;
            }
            downloadList.add(String.valueOf(radarNum));
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A slider position maps to frame radar_end - (position + radar_start). With
                // radar_start 2 and radar_end 12, position 0 gives frame 10 and position 10 gives
                // frame 0.
                int radar_final = (sims.variable.radar_end - (radarNum + sims.variable.radar_start));

                //download image
                final Bitmap radar = Norlabex.getBitmapFromURL(String.format(radar_info[9], radar_final));
                // A failed image download adds no overlay, but the time label is still tried and
                // the step still counts as finished.
                if (radar != null) {
                    //set the ground overlay image
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (animateRadarLayer.get(radarNum) != null) {
                                animateRadarLayer.remove(radarNum).remove();
                            }

                            // Transparency comes from the saved settings; the overlay starts
                            // visible only if the slider is still at this position when the image
                            // arrives.
                            GroundOverlayOptions newradarMap = new GroundOverlayOptions()
                                    .image(BitmapDescriptorFactory.fromBitmap(radar))
                                    .transparency(Float.parseFloat(myDB.param.get(sims.variable.param_radar_transparency)))
                                    .positionFromBounds(radarBounds)
                                    .visible(radarNum == ((SeekBar) findViewById(R.id.radarSeekBar)).getProgress());
                            // make sure only replace same raderNum
                            if (animateRadarLayer.containsKey(radarNum)) {
                                animateRadarLayer.get(radarNum).remove();
                            }

                            // The overlay is stored under its position so showTheRadar can toggle
                            // it without another download.
                            animateRadarLayer.put(radarNum, mMap.addGroundOverlay(newradarMap));


                        }
                    });


                }

                //download text
                final Bitmap radarDateBmp = Norlabex.getBitmapFromURL(String.format(radar_info[10], radar_final));
                if (radarDateBmp != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (animateRadarDate.get(radarNum) != null) {
                                animateRadarDate.remove(radarNum);
                            }
                            // The label is cached even when not shown, and goes into
                            // imageRadarDate only while the slider sits on this position.
                            animateRadarDate.put(radarNum, radarDateBmp);

                            //update current view if this is active
                            if (radarNum == ((SeekBar) findViewById(R.id.radarSeekBar)).getProgress()) {
                                ImageView radardate = (ImageView) findViewById(R.id.imageRadarDate);
                                radardate.setImageBitmap(radarDateBmp);
                            }
                        }
                    });


                }

                // The position is released before counting, so a later slider move can fetch it
                // again.
                synchronized (downloadList) {
                    downloadList.remove(String.valueOf(radarNum));
                }
                // Also counts when the call came from showTheRadar outside a download_data run,
                // which can push finishedTask above task.
                synchronized (HomeActivity.this) {
                    finishedTask += 1;
                }
                updateProgressBar();
            }
        });

    }

    /**
     * Shows a dialog for the tapped warning button, built from the warning object in the weather
     * JSON. An unknown view id returns without a dialog, and a missing key throws JSONException,
     * which is logged.
     */
    public void show_warning(View v) {


        try {

            JSONObject json = sims.jsonWeather.getJSONObject("warning");
            JSONArray arr;
            String title;
            int icon;

            switch (v.getId()) {

                case R.id.cycloneBtn:
                    arr = json.getJSONArray("CYCLONE2");
                    title = "Tropical Cyclone";
                    icon = R.drawable.cyclone;
                    break;
                case R.id.earthquakeBtn:
                    arr = json.getJSONArray("QUAKETSUNAMI2");
                    title = "Earthquake/Tsunami";
                    icon = R.drawable.earthquakes;
                    break;
                case R.id.seaBtn:
                    arr = json.getJSONArray("WINDSEA2");
                    title = "Strong Wind & Rough Seas";
                    icon = R.drawable.sea;
                    break;
                case R.id.heavyrainBtn:
                    arr = json.getJSONArray("RAIN2");
                    title = "Continuos Heavy Rain";
                    icon = R.drawable.heavyrain;
                    break;
                case R.id.stormBtn:
                    arr = json.getJSONArray("THUNDERSTORM2");
                    title = "Thunderstorm";
                    icon = R.drawable.storm;
                    break;
                default:
                    return;
            }

            // Each warning array holds the heading at index 0, the text at 1 and the issue time at
            // 2; update_warning reads the marker position from 4 and 5.
            Date warning_dt = sims.stringToDate(arr.getString(2), null);
            // The time is shown as day, short month name and 12-hour time with an AM/PM marker, in
            // the default locale.
            SimpleDateFormat outFormat = new SimpleDateFormat("d MMM, h:mm a");
            String reformattedStr = outFormat.format(warning_dt);
            // Dialog body: the heading, the formatted time in brackets, a blank line, then the
            // warning text.
            String body = arr.getString(0) + "\n[ " + reformattedStr + " ]\n\n" + arr.getString(1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(body)
                    .setNegativeButton("Close", null)
                    .setIcon(icon);

            // Storm and heavy rain get a Map button that opens the warning images at page 0 or 1.
            // Earthquake and cyclone get one that pans to their marker, and sea warnings get only
            // Close.
            if (v.getId() == R.id.stormBtn) {
                builder.setNeutralButton("Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        graphicWarningPosition = 0;
                        show_graphic_warning(null);
                    }
                });
            } else if (v.getId() == R.id.heavyrainBtn) {
                builder.setNeutralButton("Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        graphicWarningPosition = 1;
                        show_graphic_warning(null);
                    }
                });
            } else if (v.getId() == R.id.earthquakeBtn) {
                builder.setNeutralButton("Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the my-location layer off first so a location fix does not pull
                        // the camera away from the marker; the zoom stays as it is.
                        if (earthquakeMarker != null) {

                            if (mMap.isMyLocationEnabled()) {
                                show_gps(null);
                            }

                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(earthquakeMarker.getPosition(), mMap.getCameraPosition().zoom));
                        }
                    }
                });
            } else if (v.getId() == R.id.cycloneBtn) {
                builder.setNeutralButton("Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cycloneMarker != null) {

                            if (mMap.isMyLocationEnabled()) {
                                show_gps(null);
                            }

                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cycloneMarker.getPosition(), mMap.getCameraPosition().zoom));

                        }
                    }
                });
            }

            builder.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the storm and heavy rain images in a swipeable viewer, starting at
     * graphicWarningPosition.
     */
    public void show_graphic_warning(View v) {

        ArrayList<String> url = new ArrayList<String>();
        url.add(sims.variable.url_storm);
        url.add(sims.variable.url_heavyrain);

        new PhotoViewer.Builder(this)
                .url(url)
                .position(graphicWarningPosition)
                .pageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                        // Page numbers are shown 1-based, out of the fixed two images.
                        Toast.makeText(HomeActivity.this, "Page : " + (position + 1) + "/2", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                })
                .build().show();


        // Shows the starting page number as the viewer opens.
        Toast.makeText(this, "Page : " + (graphicWarningPosition + 1) + "/2", Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the header from town_forecast_data on the UI thread: the town label, one
     * ForecastBox per forecast day, and the scrolling summary of the first day.
     */
    private void update_header() {

        //update header
        final FragmentManager fragmentManager = getSupportFragmentManager();
        runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout headerScrollViewLayout = (LinearLayout) findViewById(R.id.headerScrollViewLayout);
                // Before clearing, the measured height is fixed on the layout so the header does
                // not collapse while new fragments are added.
                if (headerScrollViewLayout.getChildCount() > 0) {
                    ViewGroup.LayoutParams params = headerScrollViewLayout.getLayoutParams();
                    params.height = headerScrollViewLayout.getMeasuredHeight();
                    headerScrollViewLayout.setLayoutParams(params);
                    headerScrollViewLayout.requestLayout();

                }

                headerScrollViewLayout.removeAllViews();
                // Old ForecastBox fragments are removed as well as the views, so fragments do not
                // pile up across refreshes.
                for (Fragment old : fragmentManager.getFragments()) {
                    if (old instanceof ForecastBox) fragmentManager.beginTransaction().remove(old).commit();
                }

                //text
                try {
                    TextView displaytown = (TextView) findViewById(R.id.townname);

                    String town_and_state = town_forecast_data.getString("name") + ", " + town_forecast_data.getString("state");
                    // When name and state match ignoring case, only the name shows; otherwise the
                    // label reads name, state.
                    displaytown.setText((town_forecast_data.getString("name").equalsIgnoreCase(town_forecast_data.getString("state")) ? town_forecast_data.getString("name") : town_and_state));

                    final JSONObject forecast7d = town_forecast_data.getJSONObject("forecast7d");


                    // Days appear in the iteration order of the forecast7d keys, and the first
                    // key's day also feeds the scrolling text.
                    Iterator<String> iter = forecast7d.keys();
                    JSONObject firstObj = null;
                    while (iter.hasNext()) {
                        String key = iter.next();
                        JSONObject value = forecast7d.getJSONObject(key);

                        if (firstObj == null) {
                            firstObj = value;
                        }

                        ForecastBox fragment = new ForecastBox();
                        fragment.setData(value);


                        // One ForecastBox fragment per day is added into the header, each in its
                        // own transaction, kept off the back stack so Back leaves the screen.
                        fragmentManager.beginTransaction()
                                .add(headerScrollViewLayout.getId(), fragment)
                                .commit();
                    }

                    // With no days, the scrolling text is not set and keeps its earlier content.
                    if (firstObj != null) {
                        final ScrollTextView scrollTextView = (ScrollTextView) findViewById(R.id.textMsg);
                        scrollTextView.setText(firstObj.getString("weekname2") + " " + firstObj.getString("status") + ". Morning " + firstObj.getString("morning") + ", afternoon " + firstObj.getString("afternoon") + ", " +
                                "night " + firstObj.getString("night") + ". Temperature from " + firstObj.getString("temp_min") + " to " + firstObj.getString("temp_max") + "°C.");
                        // The saved speed is parsed as an integer. Pausing and restarting makes
                        // the new duration apply, and a value below 1 leaves the text paused.
                        scrollTextView.setRndDuration(Integer.parseInt(myDB.param.get(sims.variable.param_text_speed)));
                        scrollTextView.pauseScroll();
                        scrollTextView.startScroll();
                        if (Integer.parseInt(myDB.param.get(sims.variable.param_text_speed)) < 1) {
                            scrollTextView.pauseScroll();
                        }

                        scrollTextView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Each tap steps the speed and saves it: paused goes to slow, slow
                                // to medium, medium to fast, and any other duration pauses the
                                // text and stores the stop value.
                                if (scrollTextView.isPaused()) {

                                    scrollTextView.setRndDuration(sims.variable.value_text_speed_slow);
                                    scrollTextView.resumeScroll();
                                    myDB.update_param(sims.variable.param_text_speed, String.valueOf(sims.variable.value_text_speed_slow));
                                } else {

                                    if (scrollTextView.getRndDuration() == sims.variable.value_text_speed_slow) {
                                        scrollTextView.setRndDuration(sims.variable.value_text_speed_medium);
                                        scrollTextView.pauseScroll();
                                        scrollTextView.resumeScroll();
                                        myDB.update_param(sims.variable.param_text_speed, String.valueOf(sims.variable.value_text_speed_medium));
                                    } else if (scrollTextView.getRndDuration() == sims.variable.value_text_speed_medium) {
                                        scrollTextView.setRndDuration(sims.variable.value_text_speed_fast);
                                        scrollTextView.pauseScroll();
                                        scrollTextView.resumeScroll();
                                        myDB.update_param(sims.variable.param_text_speed, String.valueOf(sims.variable.value_text_speed_fast));
                                    } else {
                                        scrollTextView.pauseScroll();
                                        scrollTextView.setRndDuration(sims.variable.value_text_speed_stop);
                                        myDB.update_param(sims.variable.param_text_speed, String.valueOf(sims.variable.value_text_speed_stop));
                                    }

                                }

                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        });

    }

    /**
     * Removes every weather marker from the map and forgets them, town keys included.
     */
    private void clearWeatherMarker() {

        for (Map.Entry<Marker, String> marker : weatherMarkerList.entrySet()) {
            marker.getKey().remove();
        }

        weatherMarkerList.clear();

    }

    private void clearWeatherSelection() {
        ((ImageButton) findViewById(R.id.weatherBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.minTempBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.maxTempBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.apiBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
    }

    /**
     * Clears the weather markers, then redraws the set for the ticked button; with none ticked, no
     * weather markers remain.
     */
    private void update_weather_info() {

        clearWeatherMarker();

        // Max and min temperature share update_weather_regional, which picks the JSON key from
        // selectedWeatherInfo.
        switch (selectedWeatherInfo) {
            case R.id.maxTempBtn:
            case R.id.minTempBtn:
                update_weather_regional();
                break;
            case R.id.weatherBtn:
                update_3hr();
                break;
            case R.id.apiBtn:
                update_api_regional();
                break;
            default:
                break;
        }
    }

    /**
     * Draws one coloured label marker per town in each state of the API JSON; it is reached only
     * through the apiBtn case, which sets the thresholds and colours.
     */
    private void update_api_regional() {
        try {
            if ((sims.jsonApi != null) && (sims.jsonApi.has("states")) && (sims.jsonApi.getJSONObject("states").length() >= 1)) {
                JSONObject jsonData = sims.jsonApi.getJSONObject("states");


                float[] range = null;
                int[] color = null;
                if (selectedWeatherInfo == R.id.apiBtn) {
                    range = sims.variable.api_range;
                    color = sims.variable.api_color;
                }


                if (jsonData == null) {
                    return;
                }

                Iterator<String> iter = jsonData.keys();
                while (iter.hasNext()) {
                    String stateName = iter.next();
                    JSONArray stateData = jsonData.getJSONArray(stateName);

                    for (int indexTown = 0; indexTown < stateData.length(); indexTown += 1) {
                        JSONObject town = stateData.getJSONObject(indexTown);

                        JSONArray psi = town.getJSONArray("psi");
                        // psi holds two rows. Row 1 gives the shown value, its title and a suffix,
                        // and row 0 gives a second value with its suffix and title for the
                        // snippet.
                        String value = psi.getJSONArray(1).getString(0);
                        String marker_label = value + psi.getJSONArray(1).getString(2);
                        // Only a label that is exactly 0, meaning value 0 with an empty suffix,
                        // becomes X.
                        if (marker_label.equalsIgnoreCase("0")) {
                            marker_label = "X";
                        }

                        String title = psi.getJSONArray(1).getString(1);



                        String title2 = psi.getJSONArray(0).getString(0) + psi.getJSONArray(0).getString(2);
                        String title3 = psi.getJSONArray(0).getString(1);

                        // Takes the colour of the first threshold above the value, and a value at
                        // or above every threshold stays light grey. With thresholds 50, 100 and
                        // 200, a value of 75 takes the second colour.
                        int fillColor = Color.LTGRAY;
                        for (int i = 0; i < range.length; i += 1) {
                            float tempRate = range[i];
                            // Characters other than digits and dots are stripped first, so a minus
                            // sign is dropped here, unlike in the temperature parser.
                            if (Float.parseFloat(value.replaceAll("[^0-9.]", "")) < tempRate) {
                                fillColor = color[i];
                                break;
                            }
                        }


                        //new iconfied
                        Bitmap bitmapOriginal = sims.getBitmapMarker(getApplicationContext(), marker_label, 20, Color.BLACK, fillColor);

                        // The shadowed bitmap is given twice the marker's width and height.
                        Bitmap bitmapShadow = sims.addBitmapShadow(bitmapOriginal, bitmapOriginal.getWidth() * 2, bitmapOriginal.getHeight() * 2, Color.BLACK, 2, 2f, 2f);


                        Marker regionalPoint = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(town.getDouble("lat"), town.getDouble("lng")))
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmapShadow))
                                .title(town.getString("name") + ", " + stateName)
                                .snippet(title + ": " + marker_label + "\n" + title3 + ": " + title2)
                                .anchor(0.5f, 0.5f)
                                .infoWindowAnchor(0.5f, 0.2f)
                                .alpha(1 - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));

                        // The empty key means tapping an API marker opens its window but does not
                        // change the town.
                        weatherMarkerList.put(regionalPoint, "");

                    }


                }


            }
        } catch (JSONException e) {
            Log.d("update_weather_regional", "error : " + e.toString());
        }
    }

    /**
     * Draws temperature markers for each forecast town, using temp_max or temp_min to match the
     * ticked button; any other selection returns without drawing.
     */
    private void update_weather_regional() {
        try {
            if ((sims.jsonWeather != null) && (sims.jsonWeather.has("forecast")) && (sims.jsonWeather.getJSONObject("forecast").length() >= 1)) {
                JSONObject jsonData = sims.jsonWeather.getJSONObject("forecast");

                String key_temp = "";

                float[] range = null;
                int[] color = null;
                switch (selectedWeatherInfo) {
                    case R.id.maxTempBtn:
                        key_temp = "temp_max";
                        range = sims.variable.temperature_range;
                        color = sims.variable.temperature_color;
                        break;
                    case R.id.minTempBtn:
                        key_temp = "temp_min";
                        range = sims.variable.temperature_range;
                        color = sims.variable.temperature_color;
                        break;
                    default:
                        jsonData = null;
                        break;
                }

                if (jsonData == null) {
                    return;
                }

                Iterator<String> iter = jsonData.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject value = jsonData.getJSONObject(key);


                    String tempValue = value.getString(key_temp);


                    int fillColor = Color.LTGRAY;
                    for (int i = 0; i < range.length; i += 1) {
                        float tempRate = range[i];
                        // Keeps digits, dots and the minus sign, so a value of -2°C parses as -2
                        // before it is compared with the thresholds.
                        if (Float.parseFloat(tempValue.replaceAll("[^0-9.-]", "")) < tempRate) {
                            fillColor = color[i];
                            break;
                        }
                    }


                    //new iconfied
                    Bitmap bitmapOriginal = sims.getBitmapMarker(getApplicationContext(), tempValue, 20, Color.BLACK, fillColor);

                    Bitmap bitmapShadow = sims.addBitmapShadow(bitmapOriginal, bitmapOriginal.getWidth() * 2, bitmapOriginal.getHeight() * 2, Color.BLACK, 2, 2f, 2f);

                    // The snippet combines the forecast time name, summary, min to max range and
                    // the data time.
                    Marker regionalPoint = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(value.getDouble("latitude"), value.getDouble("longitude")))
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmapShadow))
                            .title(value.getString("name") + ", " + value.getString("state"))
                            .snippet(sims.jsonWeather.getString("timename") + " " + value.getString("summary") + ".\nTemperature " + value.getString("temp_min") + "  ~ " + value.getString("temp_max") + "°C\n[" + sims.jsonWeather.getString("dt_nice") + "]")
                            .anchor(0.5f, 0.5f)
                            .infoWindowAnchor(0.5f, 0.2f)
                            .alpha(1 - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));

                    // Stores the town key so tapping this marker can select the town.
                    weatherMarkerList.put(regionalPoint, key);
                }

            }
        } catch (JSONException e) {
            Log.d("update_weather_regional", "error : " + e.toString());
        }
    }

    /**
     * Draws one weather icon marker per forecast town, using its img file name and scaling the
     * icon to 100 by 100 pixels.
     */
    private void update_3hr() {


        try {
            if ((sims.jsonWeather != null) && (sims.jsonWeather.has("forecast")) && (sims.jsonWeather.getJSONObject("forecast").length() >= 1)) {
                JSONObject jsonData = sims.jsonWeather.getJSONObject("forecast");

                Iterator<String> iter = jsonData.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject value = sims.jsonWeather.getJSONObject("forecast").getJSONObject(key);
                    int drawableResource = 0;
                    // A fair icon at night, where pod is n, is replaced with the moon image; other
                    // names look up the mipmap of the same name without .png.
                    if ((value.getString("img").equalsIgnoreCase("fair.png")) && (sims.jsonWeather.getString("pod").equals("n"))) {
                        drawableResource = R.mipmap.moon;
                    } else {
                        drawableResource = getResources().getIdentifier("@mipmap/" + value.getString("img").replace(".png", ""), null, getPackageName());
                    }
                    Bitmap bitmapOriginal = BitmapFactory.decodeResource(getResources(), drawableResource);

                    //resize image
                    Bitmap bitmap = Bitmap.createScaledBitmap(bitmapOriginal, 100, 100, false);
                    Bitmap bitmapShadow = sims.addBitmapShadow(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.BLACK, 3, 1f, 3f);


                    Marker iconPoint = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(value.getDouble("latitude"), value.getDouble("longitude")))
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmapShadow))
                            .title(value.getString("name") + ", " + value.getString("state"))
                            .snippet(sims.jsonWeather.getString("timename") + " " + value.getString("summary") + ".\nTemperature " + value.getString("temp_min") + "  ~ " + value.getString("temp_max") + "°C\n[" + sims.jsonWeather.getString("dt_nice") + "]")
                            .anchor(0.5f, 0.5f)
                            .alpha(1 - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));

                    //allow click
                    weatherMarkerList.put(iconPoint, key);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the earthquake and cyclone markers and the five warning buttons from the warning
     * JSON; the work is posted to the UI thread because download_data calls this from its worker.
     */
    private void update_warning() {


        runOnUiThread(new Runnable() {
            public void run() {

                //clear earthquake
                if (earthquakeMarker != null) {
                    earthquakeMarker.remove();
                    earthquakeMarker = null;
                }

                //clear cyclone
                if (cycloneMarker != null) {
                    cycloneMarker.remove();
                    cycloneMarker = null;
                }

                try {


                    // Without warning data, every warning button is hidden and the method returns;
                    // the old markers were already removed above.
                    if ((sims.jsonWeather == null) || (!sims.jsonWeather.has("warning")) || (sims.jsonWeather.getJSONObject("warning").length() < 1)) {
                        //hide all
                        (findViewById(R.id.earthquakeBtn)).setVisibility(View.GONE);
                        (findViewById(R.id.cycloneBtn)).setVisibility(View.GONE);
                        (findViewById(R.id.heavyrainBtn)).setVisibility(View.GONE);
                        (findViewById(R.id.stormBtn)).setVisibility(View.GONE);
                        (findViewById(R.id.seaBtn)).setVisibility(View.GONE);
                        return;
                    }

                    JSONObject json = sims.jsonWeather.getJSONObject("warning");


                    //earthquake
                    ImageButton earthquakeBtn = (ImageButton) findViewById(R.id.earthquakeBtn);



                    // Earthquake and cyclone arrays carry the latitude at index 4 and the
                    // longitude at 5, which place a shadowed marker made at 60 by 60.
                    if (json.has("QUAKETSUNAMI2")) {

                        JSONArray arr = json.getJSONArray("QUAKETSUNAMI2");

                        earthquakeBtn.setVisibility(View.VISIBLE);

                        Bitmap bitmapQuake = BitmapFactory.decodeResource(getResources(), R.drawable.earthquakes);

                        Bitmap bitmapShadow = sims.addBitmapShadow(bitmapQuake, 60, 60, Color.BLACK, 3, 1f, 2f);

                        //add warning marker
                        earthquakeMarker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(arr.getDouble(4), arr.getDouble(5)))
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmapShadow))
                                .title(arr.getString(0))
                                .snippet(arr.getString(1))
                                .alpha(1 - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));
                    } else {
                        earthquakeBtn.setVisibility(View.GONE);
                    }


                    //cyclone
                    ImageButton cycloneBtn = (ImageButton) findViewById(R.id.cycloneBtn);



                    if (json.has("CYCLONE2")) {

                        JSONArray arr = json.getJSONArray("CYCLONE2");

                        cycloneBtn.setVisibility(View.VISIBLE);

                        Bitmap bitmapCyclone = BitmapFactory.decodeResource(getResources(), R.drawable.cyclone);

                        Bitmap bitmapShadow = sims.addBitmapShadow(bitmapCyclone, 60, 60, Color.BLACK, 3, 1f, 2f);

                        //add warning marker
                        cycloneMarker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(arr.getDouble(4), arr.getDouble(5)))
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmapShadow))
                                .title(arr.getString(0))
                                .snippet(arr.getString(1))
                                .alpha(1 - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));
                    } else {
                        cycloneBtn.setVisibility(View.GONE);
                    }


                    //heavyrain
                    ImageButton heavyRainBtn = (ImageButton) findViewById(R.id.heavyrainBtn);

                    // Rain, storm and sea warnings only toggle their buttons; no markers are drawn
                    // for them.
                    if (json.has("RAIN2")) {
                        heavyRainBtn.setVisibility(View.VISIBLE);
                    } else {
                        heavyRainBtn.setVisibility(View.GONE);
                    }

                    //storm
                    ImageButton stormBtn = (ImageButton) findViewById(R.id.stormBtn);

                    if (json.has("THUNDERSTORM2")) {
                        stormBtn.setVisibility(View.VISIBLE);
                    } else {
                        stormBtn.setVisibility(View.GONE);
                    }


                    //sea
                    ImageButton seaBtn = (ImageButton) findViewById(R.id.seaBtn);

                    if (json.has("WINDSEA2")) {
                        seaBtn.setVisibility(View.VISIBLE);
                    } else {
                        seaBtn.setVisibility(View.GONE);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        });


    }


    /**
     * Redraws the bookmark markers from the bookmark table; it needs the map and replaces every
     * earlier bookmark marker.
     */
    private void update_bookmark() {

        if (mMap == null) {
            return;
        }

        // Clear bookmark
        if (bookmarkList != null) {
            for (Marker marker : bookmarkList) {
                marker.remove();
            }
        }
        bookmarkList = new ArrayList<Marker>();


        //bookmark markers
        List<ContentValues> result = myDB.select("bookmark", null, null, null, 0);
        if (result.size() > 0) {
            for (ContentValues row : result) {
                Bitmap bitmapOriginal;
                String markerColor = sims.variable.color_red;
                // Rows with alert 1 get a red-tinted bell icon and other rows a blue pin; both are
                // scaled to a third of their size.
                if (row.getAsInteger("alert") == 1) {
                    Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notifications_on_black_48dp);
                    bitmapImage = sims.scaleBitmap(bitmapImage, bitmapImage.getWidth() / 3, bitmapImage.getHeight() / 3);
                    bitmapOriginal = sims.filterColor(bitmapImage, Color.parseColor(markerColor));
                } else {
                    Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.marker_blue);
                    bitmapOriginal = sims.scaleBitmap(bitmapImage, bitmapImage.getWidth() / 3, bitmapImage.getHeight() / 3);
                }

                Bitmap bitmapShadow = sims.addBitmapShadow(bitmapOriginal, bitmapOriginal.getHeight(), bitmapOriginal.getWidth(), Color.BLACK, 3, 1f, 2f);
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(row.getAsDouble("lat"), row.getAsDouble("lng")))
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmapShadow))
                        .title(row.getAsString("location"))
                        .alpha(1 - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));

                bookmarkList.add(marker);
            }
        }

    }

    /**
     * Animates the bar toward finishedTask as a share of task, and hides it one second after all
     * steps are counted.
     */
    private void updateProgressBar() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    int progress = progressBar.getProgress();
                    // The percent uses integer maths: 3 of 4 steps gives 300 / 4 = 75, and with
                    // none finished it shows 1. Extra radar steps can exceed 100, which the bar
                    // caps at its maximum.
                    int percent = finishedTask > 0 ? finishedTask * 100 / task : 1;
                    // Animates from the bar's current value over 500 ms, slowing toward the end.
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress, percent);
                    animation.setDuration(500);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();

                    if (finishedTask >= task) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }, 1000);

                    }
                }
            });
        } catch (Exception ex) {
            // If posting the animation throws, the bar is set or hidden directly instead.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (finishedTask >= task) {
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        progressBar.setProgress(finishedTask * 100 / task);
                    }
                }
            });
        }
    }


    /**
     * Hides every cached frame, then shows the one for the slider position with its time label, or
     * fetches that frame if it is not cached.
     */
    public void showTheRadar() {
        SeekBar seekbar = (SeekBar) findViewById(R.id.radarSeekBar);

        //disable others
        for (int i = 0; i <= sims.variable.radar_end; i++) {
            if (animateRadarLayer.containsKey(i)) {
                if (animateRadarLayer.get(i).isVisible()) {
                    animateRadarLayer.get(i).setVisible(false);
                }
            }
        }


        //show seleted
        if (animateRadarLayer.containsKey(seekbar.getProgress())) {
            animateRadarLayer.get(seekbar.getProgress()).setVisible(true);

            if (animateRadarDate.containsKey(seekbar.getProgress())) {
                ImageView radardate = (ImageView) findViewById(R.id.imageRadarDate);
                radardate.setImageBitmap(animateRadarDate.get(seekbar.getProgress()));
            }

        } else {
            // An uncached position is fetched. downloadSelectedRadar skips it if a fetch is
            // already running, and the new overlay shows only if the slider is still there when it
            // arrives.
            downloadSelectedRadar(seekbar.getProgress());
        }
    }

    /**
     * Speaks the scrolling text and drops any queued speech. The utterance id comes from this
     * activity's hash code, and the listener set in onInit swaps the buttons back when speech
     * ends.
     */
    public void playMsg(View v) {
        (findViewById(R.id.playBtn)).setVisibility(View.GONE);
        (findViewById(R.id.stopBtn)).setVisibility(View.VISIBLE);
        String myHash = "" + this.hashCode();
        tts.speak(((TextView) findViewById(R.id.textMsg)).getText().toString(), TextToSpeech.QUEUE_FLUSH, null, myHash);
    }

    /**
     * Swaps the buttons back and stops any speech; the speech callbacks also call it, with null.
     */
    public void stopPlayMsg(View v) {
        (findViewById(R.id.stopBtn)).setVisibility(View.GONE);
        (findViewById(R.id.playBtn)).setVisibility(View.VISIBLE);
        if (tts.isSpeaking()) {
            tts.stop();
        }
    }


    /**
     * Manual refresh: calls init_db again, then doRefresh.
     */
    public void refresh(View v) {
        show_fullscreen_ads = true;
        myDB.init_db();
        doRefresh();
    }

    /**
     * Bookmarks and offline tiles update at once, while download_data may skip if the last run was
     * under 5 seconds ago.
     */
    public void doRefresh() {
        update_bookmark();
        download_data();
        show_offline_map();
    }

    /**
     * Flips the saved region between west and east, treating an unsaved region as west so the
     * first toggle picks east; then it refreshes the buttons, the radar box and the data.
     */
    public void toggleRadar(View v) {
        if (myDB.param.containsKey(sims.variable.param_radar_region)) {
            if ((!myDB.param.get(sims.variable.param_radar_region).equals(sims.variable.value_radar_west))) {
                myDB.update_param(sims.variable.param_radar_region, sims.variable.value_radar_west);
            } else {
                myDB.update_param(sims.variable.param_radar_region, sims.variable.value_radar_east);
            }

        } else {
            myDB.update_param(sims.variable.param_radar_region, sims.variable.value_radar_east);
        }

        //update btn
        updateRadarBtn();
        // configure_radar runs before download_data so new overlays use the new region's bounds;
        // the download itself is still subject to the 5-second limit.
        configure_radar();

        download_data();
    }

    /**
     * Highlights the active region's button in dark green; with no saved region, west shows as
     * active, matching configure_radar.
     */
    private void updateRadarBtn() {
        ImageButton eastBtn = (ImageButton) findViewById(R.id.eastMsiaBtn);
        ImageButton westBtn = (ImageButton) findViewById(R.id.westMsiaBtn);

        if (myDB.param.containsKey(sims.variable.param_radar_region)) {
            if ((!myDB.param.get(sims.variable.param_radar_region).equals(sims.variable.value_radar_west))) {
                eastBtn.setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
                westBtn.setColorFilter(Color.parseColor(sims.variable.color_black));
            } else {
                eastBtn.setColorFilter(Color.parseColor(sims.variable.color_black));
                westBtn.setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            }

        } else {
            eastBtn.setColorFilter(Color.parseColor(sims.variable.color_black));
            westBtn.setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
        }

    }


    /**
     * Toggles the header. The button turns dark green while the header is hidden, and the choice
     * is saved in the background as 1 or 0.
     */
    public void fullscreen(View v) {
        RelativeLayout headerView = (RelativeLayout) findViewById(R.id.headerView);
        if (headerView.getVisibility() == View.GONE) {
            headerView.setVisibility(View.VISIBLE);
            ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_black));
            update_param(sims.variable.param_fullscreen, "0");
            // Clearing lastAdsDate lets the next load_ads call build a banner at once.
            lastAdsDate = null;
            return;
        }

        headerView.setVisibility(View.GONE);
        ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
        update_param(sims.variable.param_fullscreen, "1");
    }

    /**
     * Works like radio buttons: tapping the ticked button unticks it, tapping another ticks that
     * one instead, and the markers are then redrawn.
     */
    public void clickWeatherInfo(View v) {
        ImageButton btn = (ImageButton) v;

        clearWeatherSelection();


        if (selectedWeatherInfo == btn.getId()) {
            // Untick
            selectedWeatherInfo = 0;
        } else {
            //tick new one
            btn.setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            selectedWeatherInfo = btn.getId();
        }


        update_weather_info();


    }

    public void clickHaze(View v) {
        ImageButton btn = (ImageButton) v;

        // haze_bounds acts as the on/off flag. When it is set, all four layers are removed and the
        // time text is cleared; otherwise the button turns green and every layer downloads again.
        if (haze_bounds != null) {
            // Clear all
            try {
                if (haze_bounds != null) {
                    haze_bounds.removeLayerFromMap();
                    haze_bounds = null;
                }

                if (haze_wind != null) {
                    haze_wind.removeLayerFromMap();
                    haze_wind = null;
                }
                if (haze_cloud != null) {
                    haze_cloud.removeLayerFromMap();
                    haze_cloud = null;
                }

                if (haze_hotspots != null) {
                    haze_hotspots.removeLayerFromMap();
                    haze_hotspots = null;
                }
            } catch (Exception ex) {

            }
            ((TextView) findViewById(R.id.haze_dt)).setText("");
            btn.setColorFilter(Color.parseColor(sims.variable.color_black));
        } else {
            btn.setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            download_haze();
        }

    }

    /**
     * Launches another app by package name when it is installed; if the package is not found,
     * opens its store listing through a market URI instead.
     */
    public void sgair(View v) {
        PackageManager pm = this.getPackageManager();
        try {
            pm.getPackageInfo("com.norlabex.sgair", PackageManager.GET_ACTIVITIES);
            Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.norlabex.sgair");
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.norlabex.sgair"));
            startActivity(intent);
        }

    }

    /**
     * Writes one parameter on the AsyncTask pool so the UI thread does not wait on the database.
     */
    private void update_param(final String field, final String value) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                myDB.update_param(field, value);
                return null;
            }

        };

        asyncTask.execute();
    }

    public void show_bookmark_page(View v) {

        startActivity(new Intent(this, BookmarkActivity.class));
    }

    public void show_setting_page(View v) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Fits the camera to the radar box with 10 pixels of padding.
     */
    public void fit_screen(View v) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(radarBounds, 10));
    }

    /**
     * Toggles the map's my-location layer. Without coarse permission it only asks for it and
     * returns, so the user taps again after granting it.
     */
    public void show_gps(View v) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            //try again when user press button
            return;
        }

        mMap.setMyLocationEnabled(!mMap.isMyLocationEnabled());


        //turn gps btn color
        if (mMap.isMyLocationEnabled()) {
            ((ImageButton) findViewById(R.id.gpsBtn)).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            // While the map layer tracks location, the manager's own updates are stopped, and when
            // the layer is off they are requested instead, so one source at a time feeds
            // findNearbyLocation.
            stopRequestLocation();
        } else {
            ((ImageButton) findViewById(R.id.gpsBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
            requestLocation();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Sets up the map if it has not already been instantiated.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // getMapAsync hands over the map later on the UI thread, so nothing here can use mMap
            // yet.
            try {
                // Try to obtain the map from the SupportMapFragment.
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                        .getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                // Order matters: configure_map sets the camera, listeners and
                                // radarBounds that download_data and later overlays rely on, and
                                // show_gps then turns the my-location layer on.
                                mMap = googleMap;
                                configure_map();
                                download_data();
                                update_bookmark();
                                show_gps(null);
                            }
                        });

            } catch (Exception ex) {
                // Check if we were successful in obtaining the map.
                if (mMap != null) {

                    setUpMap();
                }
            }
        }
    }

    private void setUpMap() {
    }


    /**
     * Releases the speech engine, the location updates and the database when the activity ends.
     */
    @Override
    public void onDestroy() {

        if (tts != null) {
            tts.shutdown();
        }

        stopRequestLocation();

        if (myDB != null) {
            myDB.close();
        }

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Goes on only when the engine started and tts is still set.
        if ((status == TextToSpeech.SUCCESS) && (tts != null)) {

            try {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Progress callbacks arrive on a thread other than the UI thread, so the
                        // button swap is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                stopPlayMsg(null);
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                stopPlayMsg(null);
                            }
                        });
                    }

                });


                // The play button becomes visible only when US English is usable.
                int result = tts.setLanguage(Locale.US);

                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "This Language is not supported");
                } else {
                    (findViewById(R.id.playBtn)).setVisibility(View.VISIBLE);

                }


            } catch (Exception ex) {
                // Any exception while setting up the engine sets tts to null.
                tts = null;
            }

        } else {
            Log.e("TTS", "Initilization Failed!");
        }

    }

    /**
     * Fetches the Firebase instance token and, when it differs from the stored one,
     * stores it and registers the device in the background.
     */
    private void registerInBackground() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(HomeActivity.this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String updated_token = instanceIdResult.getToken();
                        final ContentValues contentValues = myDB.get_info();

                        String registered_token = getRegistrationId(context);

                        // Registers again when SharedPreferences holds no usable id (none stored,
                        // or stored under another versionCode), when the database token is empty,
                        // or when it differs from the new token.
                        if ((registered_token == null) || (registered_token.isEmpty()) || (contentValues.getAsString("token").equalsIgnoreCase("")) || (contentValues.getAsString("token").equalsIgnoreCase(updated_token) == false)) {
                            new Thread(new Runnable() {
                                public void run() {

                                    //db
                                    contentValues.put("token", updated_token);
                                    myDB.update_info(contentValues);

                                    storeRegistrationId(context, updated_token);


                                    // send to server
                                    JSONObject jsonToken = sims.jsonFromUrl(sims.getUrlRegisterDevice());
                                    // The server's reply to the register URL replaces the stored
                                    // info JSON, which check_vip and download_data read.
                                    if (jsonToken != null) {
                                        //replace new json
                                        contentValues.remove("json");
                                        contentValues.put("json", jsonToken.toString());
                                        myDB.update_info(contentValues);
                                    }


                                    //check setting
                                    JSONObject setting = sims.jsonFromUrl(sims.getUrlSettingDownload());

                                    // Downloaded settings are stored together with the current app
                                    // version.
                                    if (setting != null) {
                                        contentValues.remove("version");
                                        contentValues.put("version", String.valueOf(sims.get_version(context)));
                                        //replace new json
                                        contentValues.remove("setting");
                                        contentValues.put("setting", setting.toString());
                                        myDB.update_info(contentValues);
                                    }

                                }
                            }).start();
                        }
                    }

                });
    }


    /**
     * Gets the stored registration ID, if there is one.
     *
     * @return registration ID, or empty string if there is no stored
     * registration ID or the app version changed.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("getRegistrationId", "Registration not found.");
            return "";
        }
        // Check if app was updated
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Integer.MIN_VALUE as the default makes an entry with no stored version count as changed.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("getRegistrationId", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // Uses a file named after this activity, in private mode, whatever context is passed in.
        return getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which runs on the registration thread here.
        editor.commit();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer build number, unlike the versionName string compared in
            // download_data.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

    }

    /**
     * Moves the ad throttle 1 second into the past so load_ads builds a banner for the new width.
     * Landscape then hides the header and portrait shows it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Date d = new Date();
        // A null lastAdsDate gets a fresh Date so that setTime below has an object to change.
        if (lastAdsDate == null) {
            lastAdsDate = d;
        }
        lastAdsDate.setTime(d.getTime() - 1000);
        // get a runnable thread to create adView
        runOnUiThread(new Runnable() {
            public void run() {
                load_ads();
            }
        });

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.headerView);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Change to hide fullscreen only
            if (layout.getVisibility() == View.VISIBLE) {
                // fullscreen toggles, so it is only called when the header is in the wrong state
                // for the new orientation.
                fullscreen(findViewById(R.id.fullscreenBtn));
            }
        } else {
            // change show fullscreen only
            if (layout.getVisibility() == View.GONE) {
                fullscreen(findViewById(R.id.fullscreenBtn));
            }
        }
    }

    /**
     * Opens this app's own store page through a market URI.
     */
    public void review(View v) {
        final String appPackageName = getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        startActivity(intent);
    }


}
