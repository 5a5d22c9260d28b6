/*
 * Robolectric test that opens the settings screen from the home screen and changes two list
 * preferences. The test checks that the choices are stored at once, but reach the map only after a
 * refresh past the download throttle.
 */
package com.norlabex.myweather;

import static org.junit.Assert.assertEquals;

import androidx.preference.ListPreference;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The settings screen, opened from the home screen, and its choices applied by refresh. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest extends AppTest {
    private final Variable variable = new Variable();

    @Test
    public void settingChoicesApplyToTheHomeScreenOnRefresh() throws Exception {
        // The bookmark adds the marker named Home, whose alpha is checked at the end.
        bookmark("B1", "Home", 3.1, 101.6, "0");
        startHome();
        assertEquals(0, map.getTileOverlays().size());
        home.findViewById(R.id.settingBtn).performClick();
        SettingActivity settings = open(home, SettingActivity.class);
        SettingFragment fragment = (SettingFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference offline = fragment.findPreference(variable.param_offline_map);
        assertEquals("Off", offline.getSummary().toString());
        offline.setValue(variable.yes);
        ((ListPreference) fragment.findPreference(variable.param_marker_transparency)).setValue("0.6");
        // ListPreference.setValue persists the choice straight away, and the app's param already
        // reads it back.
        assertEquals(variable.yes, param(variable.param_offline_map));

        pastDownloadThrottle();
        home.findViewById(R.id.refreshBtn).performClick();
        assertEquals(1, map.getTileOverlays().size());
        // A marker transparency of 0.6 gives an alpha of 1 − 0.6 = 0.4.
        assertEquals(0.4f, marker("Home").getAlpha(), 0.001f);
    }
}
