/*
 * Lets the user pick a map point and save it as a bookmark row, either a new one or an existing
 * row named by the "editID" extra. onCreate loads that row and wires the search box and the map
 * listeners. Searching, long-pressing and dragging all feed update_selected_marker, which keeps
 * the single draggable marker and the name field in step, while reverse geocoding fills in the
 * name. The fields location_lat, location_lng and location_name hold the current choice until Save
 * runs update_bookmark. That method writes the row locally, first asking the server when the row
 * has alerts on, and then closes the activity.
 */
package com.norlabex.myweather;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkAddActivity extends AppCompatActivity {

	/**
	 * Opened and initialised in onCreate and then handed to sims, so both work on the same
	 * database object.
	 */
	private MyDatabase myDB = null;
	private Norlabex sims = null;
	/**
	 * Row being edited. It stays null for a new bookmark until update_bookmark builds one, which
	 * is then both saved and kept here.
	 */
	public ContentValues bookmark = null;
	public String editID = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark_add);

		setUpMapIfNeeded();
		
		if(sims == null)
			sims = new Norlabex(BookmarkAddActivity.this);
		
		myDB = new MyDatabase(BookmarkAddActivity.this);
		myDB.init_db();
		sims.myDB = myDB;

		// A null extra means a new bookmark. An id with no matching row also falls through to
		// new-bookmark mode, because bookmark stays null.
		editID = getIntent().getStringExtra("editID");
		if(editID != null) {
			List<ContentValues> q = myDB.select("bookmark", "id=?", new String[] { editID }, null, 1);
			if (q.size() > 0) {
				bookmark = q.get(0);
				if (getSupportActionBar() != null)
					getSupportActionBar().setTitle("Edit Bookmark");
			}
		}
	    
	    ((EditText) findViewById(R.id.editTextSearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Reacts to the keyboard's search or done action, or to a hardware Enter on
				// key-down only, so one press searches once; returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						  || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					search_location(null);
					return true;
				}
	            return false;
	        }
			});
		
		// A second map request. Its callback fills the form from the loaded row and draws the
		// overlay and listeners, and it reads sims, which is created just above. Any exception
		// thrown while wiring this is caught and ignored, so the screen still opens.
		try{
			SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			if(mapFragment != null){
				mapFragment.getMapAsync(new OnMapReadyCallback(){
					@Override
					public void onMapReady(GoogleMap googleMap) {
						mMap = googleMap; 

						// Edit mode restores the saved point and name and places the marker there.
						if(bookmark != null) {
							((EditText) findViewById(R.id.editTextName)).setText(bookmark.getAsString("location"));
							location_lat = bookmark.getAsDouble("lat");
							location_lng = bookmark.getAsDouble("lng");
							location_name = bookmark.getAsString("location");
							update_selected_marker(location_lat, location_lng, location_name);
						}
						
						if(mMap != null){
							//	MARK WEATHER RADAR LOCATION
							double x1 = Double.parseDouble(sims.variable.radar_big[3]);
							double y1 = Double.parseDouble(sims.variable.radar_big[4]);
							double x2 = Double.parseDouble(sims.variable.radar_big[5]);
							double y2 = Double.parseDouble(sims.variable.radar_big[6]);
							mMap.addPolyline(new PolylineOptions()
								.add(new LatLng(x1,y1), new LatLng(x2,y1), new LatLng(x2,y2), new LatLng(x1,y2), new LatLng(x1,y1))
								.width(2)
								.color(Color.BLACK)
								.geodesic(true));
				
							// Fitting waits until the map has loaded, because a bounds camera
							// update needs the map's size.
							mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
								@Override
								public void onMapLoaded() {
									fit_screen();
								}
							});
							
							// A long press moves the pick and clears the name (empty title) until
							// update_location_name finds an address for the new point.
							mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
							    @Override
							    public void onMapLongClick(LatLng location) {
							    	
							    	location_lat = location.latitude;
							    	location_lng = location.longitude;
							    	update_selected_marker(location_lat, location_lng, "");
							    	((EditText) findViewById(R.id.editTextSearch)).setText("");
							    	sims.hideSoftKeyboard();

							    	update_location_name();
							    }
							});
							
							mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
								@Override
								public void onMarkerDragStart(Marker marker) {
								}
								
								@Override
								public void onMarkerDragEnd(Marker marker) {
									// Drag end reads the marker's final position, then follows the
									// same steps as a long press.
									location_lat = marker.getPosition().latitude;
							    	location_lng = marker.getPosition().longitude;
							    	update_selected_marker(location_lat, location_lng, "");
							    	((EditText) findViewById(R.id.editTextSearch)).setText("");
							    	sims.hideSoftKeyboard();

							    	update_location_name();
								}

								@Override
								public void onMarkerDrag(Marker marker) {
								}
							});
						}
					}
				});
			}
		}
		catch(Exception ex){}
	}
	
	/**
	 * The one draggable pick marker, created on first use and only moved after that.
	 */
	private Marker selectedMarker;
	private GoogleMap mMap;
	public double location_lat,
		location_lng;
	public String location_name;
	/**
	 * Markers from the last search; they are cleared at the start of every search.
	 */
	private List<Marker> searchResult = new ArrayList<Marker>();
	/**
	 * Token of the newest reverse-geocode request; a result is applied only while its key still
	 * matches.
	 */
	public int update_location_key;

	/**
	 * Needs mMap to be ready. The first call creates the marker with a shadowed flag icon anchored
	 * at its bottom centre, so the flag's foot sits on the point; later calls only move it and
	 * change its snippet. Either way the name field is set to title, so an empty title clears it.
	 */
	private void update_selected_marker(double lat, double lng, String title){
		if(selectedMarker == null){
			Bitmap orig = BitmapFactory.decodeResource(getResources(), R.mipmap.flag_start);
			Bitmap bitmap = sims.addBitmapShadow(orig, orig.getHeight(), orig.getWidth(), Color.BLACK, 3, 1, 3);
	    	selectedMarker = mMap.addMarker(new MarkerOptions()
	        .position(new LatLng(lat, lng))
	        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
	        .anchor(0.5f,1)
	        .title("Bookmark Here")
	        .snippet(title)
	        .draggable(true));
		}
		else{
			selectedMarker.setPosition(new LatLng(lat, lng));
			selectedMarker.setSnippet(title);
		}
        ((EditText) findViewById(R.id.editTextName)).setText(title);
	}
	
	/**
	 * Frames a fixed latitude/longitude box with 10 pixels of padding, whatever point is selected.
	 */
	public void fit_screen(){
		LatLng southwest = new LatLng(-0.9, 99.5);
		LatLng northeast = new LatLng(7.6, 119.9);
		LatLngBounds bounds = new LatLngBounds(southwest, northeast);
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Requests the map again only if it has not arrived yet.
		setUpMapIfNeeded();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.menu_bookmark_add, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // Handle item selection
	    switch (item.getItemId()) {
	    // Save validates and stores; cancel and the up arrow both leave without saving.
	    case R.id.save:
	    	update_bookmark();
	        return true;
	    case R.id.cancel:
	    case android.R.id.home:
	    	super.onBackPressed();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Requests the map when none is held. The callback turns on the device-location layer if fine
	 * or coarse location permission is already granted, without asking for it.
	 */
	private void setUpMapIfNeeded() {
	    if (mMap == null) {

	        try {
		        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		        if(mapFragment != null){
		        	mapFragment.getMapAsync(new OnMapReadyCallback(){
						@Override
						public void onMapReady(GoogleMap googleMap) {
							mMap = googleMap;
							
							if (ActivityCompat.checkSelfPermission(BookmarkAddActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
								ActivityCompat.checkSelfPermission(BookmarkAddActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
								mMap.setMyLocationEnabled(true);
						}
					});
		        }
	        }
	        catch (Exception ex) {

	            // If requesting the map threw but a map is already held, setUpMap runs instead.
	            if (mMap != null) {
	                setUpMap();
	            }
	        }
	    }
	}

	private void setUpMap() {
	}
	
	/**
	 * Also called with a null view from the search box's editor action. Blank text does nothing;
	 * otherwise the old result markers are cleared and the text is geocoded, asking for one
	 * result.
	 */
	public void search_location(View view){
		String search = ((EditText) findViewById(R.id.editTextSearch)).getText().toString();
		if(search.isEmpty())
			return;

		sims.hideSoftKeyboard();

		if(searchResult != null && searchResult.size() > 0){
			for(int i = 0; i < searchResult.size(); i++)
				searchResult.get(i).remove();
		}
		searchResult = new ArrayList<Marker>();
		
		Geocoder geocoder = new Geocoder(BookmarkAddActivity.this);
		// Without a geocoder backend the search stops here, after the old markers are already
		// gone.
		if (!Geocoder.isPresent())
			return;

		try {
			List<Address> addresses = geocoder.getFromLocationName(search+",Malaysia", 1);
			for(int i = 0; i < addresses.size(); i++){
				Address addr = addresses.get(i);
				searchResult.add(mMap.addMarker(new MarkerOptions().position(new LatLng(addr.getLatitude(), addr.getLongitude())).title(addr.getAddressLine(0))));
			}
			// A single hit becomes the selection. Its position and address line go into the shared
			// fields, its temporary marker is removed and the camera zooms to level 15 on it.
			if(searchResult.size() == 1){
				location_lat = searchResult.get(0).getPosition().latitude;
				location_lng = searchResult.get(0).getPosition().longitude;
				location_name = searchResult.get(0).getTitle();
				update_selected_marker(location_lat, location_lng, location_name);

				searchResult.get(0).remove();
				searchResult = new ArrayList<Marker>();
				
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location_lat, location_lng), 15));
			}
			else if(searchResult.isEmpty()){
				sims.warning("Not Found!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reverse-geocodes location_lat/lng to one address line and, if found, shows it as the marker
	 * snippet and the bookmark name. The key is drawn and stored before the lookup and compared
	 * after it; for example, a call holding 23456 drops its result if a later call has set the key
	 * to 71234.
	 */
	private void update_location_name(){
		// only the most recent lookup may update the marker
		int key = update_location_key = sims.get_random_number_from(11111, 99999);
		
		Geocoder geocoder = new Geocoder(BookmarkAddActivity.this, Locale.getDefault());
		if (!Geocoder.isPresent())
			return;

		try {
			List<Address> addresses = geocoder.getFromLocation(location_lat, location_lng, 1);
			// An empty result or a failed lookup leaves the empty name set by the caller, so the
			// user has to type one.
			if(addresses != null && addresses.size() > 0 && key == update_location_key){
				location_name = addresses.get(0).getAddressLine(0);
				update_selected_marker(location_lat, location_lng, location_name);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the form. Coordinates of exactly zero count as unset, so a point on the equator or the
	 * prime meridian is refused just like no point at all.
	 */
	private void update_bookmark(){
		
		if(location_lat == 0 || location_lng == 0 || ((EditText) findViewById(R.id.editTextName)).getText().toString().isEmpty()){
			sims.warning(getString(R.string.msg_fields_required));
			return;
		}

		// UPDATE BOOKMARK VALUES
		if(bookmark != null){
			bookmark.remove("location");
			bookmark.put("location", ((EditText) findViewById(R.id.editTextName)).getText().toString());
			bookmark.remove("lat");
			bookmark.put("lat", location_lat);
			bookmark.remove("lng");
			bookmark.put("lng", location_lng);
			bookmark.remove("alert_dt");
			bookmark.put("alert_dt", sims.getDateTime(-864000));
		}
		else{
			bookmark = new ContentValues();
			bookmark.put("id", sims.getUniqueID());
			bookmark.put("location", ((EditText) findViewById(R.id.editTextName)).getText().toString());
			bookmark.put("lat", location_lat);
			bookmark.put("lng", location_lng);
			bookmark.put("alert", "0");
			bookmark.put("alert_dt", sims.getDateTime(-864000));
		}
		
		// UPDATE SERVER IF ENABLED
		if(bookmark.getAsInteger("alert") == 1) {
			// Values are copied into finals for the worker thread, and the server call uses editID
			// as the id.
			final String id = editID,
					location = ((EditText) findViewById(R.id.editTextName)).getText().toString();
			final double lat = location_lat,
					lng = location_lng ;

			new Thread(new Runnable() {
				public void run() {
					// Network call on a background thread. The row is stored locally only after a
					// status of "yes"; otherwise the server's msg or a generic failure message is
					// shown and the activity stays open.
					JSONObject save_block = sims.jsonFromUrl(sims.getUrlAlertAdd(id, location, lat, lng));
					try {
						if (save_block == null || !save_block.getString("status").equalsIgnoreCase("yes")) {
							if (save_block != null && save_block.has("msg"))
								sims.warning(save_block.getString("msg"));
							else
								sims.warning(getString(R.string.msg_update_server_failed));
							return;
						}
					}
					catch(JSONException e){
						e.printStackTrace();
						sims.warning(getString(R.string.msg_update_server_failed));
						return;
					}
					// Stores the row with replace_bookmark, then posts the finish back to the UI
					// thread.
					myDB.replace_bookmark(bookmark);
					runOnUiThread(new Runnable() {
						public void run() {
							goback();
						}
					});
				}
			}).start();
		}
		else{
			// Local-only path: stores the row and closes the screen.
			myDB.replace_bookmark(bookmark);
			runOnUiThread(new Runnable() {
				public void run() {
					goback();
				}
			});
		}
	}

	private void goback(){
		finish();
	}
}
