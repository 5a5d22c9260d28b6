/*
 * Lists the bookmark table in an expandable list and runs the edit, delete and alert actions that
 * the row buttons call with their tagged ContentValues. onResume reloads the list each time the
 * screen shows, so changes saved by BookmarkAddActivity appear on return. Delete and alert changes
 * run on a new thread: they ask the server through server_accepts, touch the database only when it
 * agrees, and then post load_bookmark back to the UI thread through reload.
 */
package com.norlabex.myweather;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bookmark list: one group per bookmark, whose child row holds its edit, delete and alert
 * buttons. Alert changes go through the server first and are saved only when it answers "yes".
 */
public class BookmarkActivity extends AppCompatActivity {

	/**
	 * Handed to sims in onCreate, so Norlabex calls made from this screen use this same database
	 * instance.
	 */
	private MyDatabase myDB;
	private Norlabex sims;
	/**
	 * Keyed by position in the location-sorted query. The adapter holds this same SparseArray, so
	 * load_bookmark refills it in place instead of replacing it.
	 */
	private SparseArray<BookmarkGroup> groups = new SparseArray<BookmarkGroup>();
	private BookmarkArrayAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark);

		sims = new Norlabex(this);
		myDB = new MyDatabase(this);
		myDB.init_db();
		sims.myDB = myDB;

		adapter = new BookmarkArrayAdapter(this, groups);
		((ExpandableListView) findViewById(R.id.listBookmark)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		load_bookmark();
	}

	private void load_bookmark() {
		// Cleared first so a deleted bookmark leaves no stale group. Each group then gets its own
		// row as its one child.
		groups.clear();
		List<ContentValues> result = myDB.select("bookmark", null, null, "location", 0);
		for (int i = 0; i < result.size(); i++) {
			BookmarkGroup group = new BookmarkGroup(result.get(i));
			group.children.add(result.get(i));
			groups.append(i, group);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bookmark, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			startActivity(new Intent(this, BookmarkAddActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void edit_bookmark(View v) {
		ContentValues row = (ContentValues) v.getTag();
		// Only the row's id travels in the intent, under editID.
		startActivity(new Intent(this, BookmarkAddActivity.class).putExtra("editID", row.getAsString("id")));
	}

	public void delete_bookmark(View v) {
		final ContentValues row = (ContentValues) v.getTag();
		new Thread(new Runnable() {
			public void run() {
				// An alert on the server goes first, so no alert is left for a deleted bookmark.
				if (row.getAsInteger("alert") == 1 && !server_accepts(sims.getUrlAlertDelete(row.getAsString("id")))) {
					return;
				}
				// Reached when the alert was off or the server accepted the alert delete; a
				// refused delete leaves the row in place.
				myDB.delete("bookmark", "id=?", new String[] { row.getAsString("id") });
				reload();
			}
		}).start();
	}

	public void alert_on(View v) {
		change_alert((ContentValues) v.getTag(), "1");
	}

	public void alert_off(View v) {
		change_alert((ContentValues) v.getTag(), "0");
	}

	private void change_alert(final ContentValues row, final String alert) {
		new Thread(new Runnable() {
			public void run() {
				String id = row.getAsString("id");
				// An alert of "1" builds an add URL from the row's name and position; "0" builds a
				// delete URL from the id alone.
				String url = alert.equals("1")
						? sims.getUrlAlertAdd(id, row.getAsString("location"), row.getAsDouble("lat"), row.getAsDouble("lng"))
						: sims.getUrlAlertDelete(id);
				if (!server_accepts(url)) {
					return;
				}
				// Written only after the server agrees, so the local flag follows the server.
				// replace_bookmark rewrites the whole row under its id.
				row.put("alert", alert);
				myDB.replace_bookmark(row);
				reload();
			}
		}).start();
	}

	/**
	 * Calls the server; anything but status "yes" shows its msg, or the generic failure, and
	 * returns false.
	 */
	private boolean server_accepts(String url) {
		JSONObject reply = sims.jsonFromUrl(url);
		try {
			// A reply with no status key throws JSONException, which falls through to the generic
			// warning below.
			if (reply != null && reply.getString("status").equalsIgnoreCase("yes")) {
				return true;
			}
			if (reply != null && reply.has("msg")) {
				sims.warning(reply.getString("msg"));
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sims.warning(getString(R.string.msg_update_server_failed));
		return false;
	}

	/**
	 * load_bookmark changes the adapter's data, so the worker threads must post it to the UI
	 * thread rather than call it directly.
	 */
	private void reload() {
		runOnUiThread(new Runnable() {
			public void run() {
				load_bookmark();
			}
		});
	}
}
