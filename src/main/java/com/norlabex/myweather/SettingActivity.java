/*
 * Hosts SettingFragment and copies every change in the default SharedPreferences into the param
 * table, through its own MyDatabase and under the preference key. The listener is registered in
 * onCreate and removed in onDestroy before the database closes.
 */
package com.norlabex.myweather;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Shows SettingFragment and saves each changed choice into the params, which the home screen
 * reloads on its next start or refresh.
 */
public class SettingActivity extends AppCompatActivity {

	private MyDatabase myDB;
	/**
	 * Kept in a field because SharedPreferences holds its listeners weakly. getString assumes
	 * every changed preference is stored as a string.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			myDB.update_param(key, preferences.getString(key, ""));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myDB = new MyDatabase(this);
		myDB.init_db();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(listener);
		// Added only on first creation, because after recreation the FragmentManager restores the
		// fragment and a second add would stack another copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
		myDB.close();
		super.onDestroy();
	}
}
