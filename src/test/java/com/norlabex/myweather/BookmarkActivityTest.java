/*
 * Drives the bookmark list and BookmarkAddActivity end to end against the server. The Places
 * shadow replaces Geocoder, so searches and long-clicks resolve to fixed addresses. Each test
 * seeds bookmark rows straight into the shared database, opens the page from the home screen or
 * directly, and then checks both the bookmark table and the server's alerts map. Alert and delete
 * actions run on background threads, so those checks use waitFor instead of asserting right after
 * the click.
 */
package com.norlabex.myweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StartApp;

/** The bookmark jobs, from the home screen's landmarks button on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BookmarkActivityTest.Places.class)
public class BookmarkActivityTest extends AppTest {
    /**
     * The account the tests register; the server's alerts map is keyed by this value.
     */
    static final String EMAIL = "owner@devices.example";

    /** The device's geocoder: a few known places, the nearest one for a reverse lookup. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static and shared by every Geocoder the app creates. places clears it before each test
         * so no test sees another test's addresses.
         */
        static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so code that checks Geocoder.isPresent goes on to use
            // it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            for (Address place : PLACES) {
                // Matches only when the query starts with the feature name followed by a comma: a
                // query starting "Ipoh," finds Ipoh, but a bare "Ipoh" does not. max is ignored.
                if (name.startsWith(place.getFeatureName() + ",")) {
                    found.add(place);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Needs at least one place. It starts from the first place and switches only on a
            // strictly smaller planar distance, so ties keep the earlier place. For a long-click
            // at 3.80, 103.30, Kuantan is about 0.027 away and Ipoh about 2.35, so Kuantan is
            // returned.
            Address nearest = PLACES.get(0);
            for (Address place : PLACES) {
                if (Math.hypot(place.getLatitude() - lat, place.getLongitude() - lng) < Math.hypot(nearest.getLatitude() - lat, nearest.getLongitude() - lng)) {
                    nearest = place;
                }
            }
            List<Address> found = new ArrayList<>();
            found.add(nearest);
            return found;
        }
    }

    /**
     * The feature name is what getFromLocationName matches on. The address line is the text the
     * add screen is expected to put in its name field.
     */
    static void place(String name, String line, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setFeatureName(name);
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        Places.PLACES.add(address);
    }

    @Before
    public void places() {
        // Cleared before adding, so each test has exactly these two places in this order.
        Places.PLACES.clear();
        place("Ipoh", "Ipoh, Perak", 4.5975, 101.0901);
        place("Kuantan", "Kuantan, Pahang", 3.8077, 103.326);
    }

    /** A device registered with the server, as the home screen's start leaves it. */
    void registered(String email) throws Exception {
        // Only the json column changes; the rest of the info row is read and written back as it
        // was.
        ContentValues info = db.get_info();
        info.put("json", new JSONObject().put("email", email).toString());
        db.update_info(info);
    }

    static View childRow(BookmarkActivity page, int group) {
        ExpandableListView list = page.findViewById(R.id.listBookmark);
        // Builds child 0 of the group fresh from the adapter each time, so it reflects the
        // adapter's current data. Tests therefore call it again after each change rather than
        // keeping a view.
        return list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
    }

    ContentValues row(String id) {
        List<ContentValues> rows = db.select("bookmark", "id=?", new String[]{id}, null, 1);
        // Returns null once the row is gone, which the delete check waits for.
        return rows.isEmpty() ? null : rows.get(0);
    }

    static Marker pin(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            // Returns the add screen's pin, found by its title, or null when none has been placed.
            if ("Bookmark Here".equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void bookmarksPageListsEachBookmarkWithItsButtons() throws Exception {
        bookmark("A1", "Office", 3.15, 101.71, "1");
        bookmark("A2", "Home", 3.1, 101.6, "0");
        startHome();
        home.findViewById(R.id.landmarksBtn).performClick();
        // Office was inserted first, but the list is ordered by location, so Home is group 0 and
        // Office is group 1.
        BookmarkActivity page = open(home, BookmarkActivity.class);
        ExpandableListView list = page.findViewById(R.id.listBookmark);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View homeRow = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Home", ((CheckedTextView) homeRow.findViewById(R.id.textBookmarkName)).getText().toString());
        // Home's alert is off, so its group shows the off text. Office's alert is on, so its group
        // shows the formatted alert_dt instead.
        assertEquals("Alert off", ((TextView) homeRow.findViewById(R.id.textAlertDt)).getText().toString());
        View officeRow = list.getExpandableListAdapter().getGroupView(1, true, null, list);
        assertEquals("Latest notification: Sun, 8:00 AM 1 Nov 2026", ((TextView) officeRow.findViewById(R.id.textAlertDt)).getText().toString());
        View officeButtons = childRow(page, 1);
        assertEquals("A1", ((ContentValues) officeButtons.findViewById(R.id.imageButtonBookmarkEdit).getTag()).getAsString("id"));
        // With the alert on, only the off button shows.
        assertEquals(View.VISIBLE, officeButtons.findViewById(R.id.imageButtonAlertOff).getVisibility());
        assertEquals(View.GONE, officeButtons.findViewById(R.id.imageButtonAlertOn).getVisibility());
    }

    @Test
    public void addPageSavesAFoundOrPinnedPlace() throws Exception {
        // Opened directly with no bookmarks stored, so the saved row is the only one in the table.
        BookmarkActivity page = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        shadowOf(page).clickMenuItem(R.id.add);
        BookmarkAddActivity add = open(page, BookmarkAddActivity.class);
        GoogleMap map = StartApp.mapOf(add);
        EditText search = add.findViewById(R.id.editTextSearch);
        EditText name = add.findViewById(R.id.editTextName);
        search.setText("Ipoh");
        // Searching moves the pin to Ipoh's coordinates and fills the name field with its address
        // line.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(new LatLng(4.5975, 101.0901), pin(map).getPosition());
        assertEquals("Ipoh, Perak", name.getText().toString());
        search.onEditorAction(EditorInfo.IME_ACTION_NEXT);

        // A long-click puts the pin at the tapped point itself, while reverse lookup fills the
        // name with the nearest place, Kuantan.
        map.longClick(new LatLng(3.80, 103.30));
        assertEquals(new LatLng(3.80, 103.30), pin(map).getPosition());
        assertEquals("Kuantan, Pahang", name.getText().toString());
        shadowOf(add).clickMenuItem(R.id.save);
        assertTrue(add.isFinishing());
        List<ContentValues> rows = db.select("bookmark", null, null, null, 0);
        assertEquals(1, rows.size());
        assertEquals("Kuantan, Pahang", rows.get(0).getAsString("location"));
        assertEquals(3.80, rows.get(0).getAsDouble("lat"), 0);
        // A new bookmark is stored with its alert off.
        assertEquals("0", rows.get(0).getAsString("alert"));
    }

    @Test
    public void editPageUpdatesTheBookmarkAndItsServerAlert() throws Exception {
        // The account is registered and A1's alert is on, so saving the edit must also update the
        // server's copy of the alert, which is checked last.
        registered(EMAIL);
        bookmark("A1", "Office", 3.15, 101.71, "1");
        BookmarkActivity page = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        childRow(page, 0).findViewById(R.id.imageButtonBookmarkEdit).performClick();
        BookmarkAddActivity edit = open(page, BookmarkAddActivity.class);
        GoogleMap map = StartApp.mapOf(edit);
        assertEquals("Edit Bookmark", edit.getSupportActionBar().getTitle().toString());
        EditText name = edit.findViewById(R.id.editTextName);
        assertEquals("Office", name.getText().toString());
        assertEquals(new LatLng(3.15, 101.71), pin(map).getPosition());
        name.setText("New office");
        shadowOf(edit).clickMenuItem(R.id.save);
        waitFor(edit::isFinishing);
        assertEquals("New office", row("A1").getAsString("location"));
        assertEquals("New office", server.alerts.get(EMAIL).get("A1").getString("location"));
    }

    @Test
    public void alertSwitchesAndDeleteGoThroughTheServer() throws Exception {
        registered(EMAIL);
        // Home sorts before Zoo, so group 0 is A2 and group 1 is A3 throughout this test.
        bookmark("A2", "Home", 3.1, 101.6, "0");
        bookmark("A3", "Zoo", 3.2, 101.75, "1");
        BookmarkActivity page = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        childRow(page, 0).findViewById(R.id.imageButtonAlertOn).performClick();
        // The first wait covers the server reply and the database write on the worker thread. The
        // second wait covers the reload posted to the UI thread, after which the button swaps.
        waitFor(() -> "1".equals(row("A2").getAsString("alert")));
        assertTrue(server.alerts.get(EMAIL).containsKey("A2"));
        waitFor(() -> childRow(page, 0).findViewById(R.id.imageButtonAlertOff).getVisibility() == View.VISIBLE);

        childRow(page, 0).findViewById(R.id.imageButtonAlertOff).performClick();
        waitFor(() -> "0".equals(row("A2").getAsString("alert")));
        assertFalse(server.alerts.get(EMAIL).containsKey("A2"));

        // Zoo's alert is on here but unknown to the server: it answers no, and nothing changes.
        childRow(page, 1).findViewById(R.id.imageButtonAlertOff).performClick();
        // This text is the server's msg, shown by server_accepts instead of the generic failure.
        waitFor(() -> "No alert for this bookmark.".equals(dialogMessage()));
        assertEquals("1", row("A3").getAsString("alert"));

        // A2's alert is turned on again, so the delete must first remove the alert on the server
        // before the row goes.
        childRow(page, 0).findViewById(R.id.imageButtonAlertOn).performClick();
        waitFor(() -> "1".equals(row("A2").getAsString("alert")));
        waitFor(() -> childRow(page, 0).findViewById(R.id.imageButtonAlertOff).getVisibility() == View.VISIBLE);
        childRow(page, 0).findViewById(R.id.imageButtonBookmarkDelete).performClick();
        waitFor(() -> row("A2") == null);
        assertFalse(server.alerts.get(EMAIL).containsKey("A2"));
        // Deleting A2 leaves the other bookmark in place.
        assertNotNull(row("A3"));
    }
}
