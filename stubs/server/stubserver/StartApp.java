// The app's start (README): runs HomeActivity under Robolectric, as on a phone, against the
// stand-in server, prints what the home screen shows and saves a screenshot to target/home.png.
// Run with: mvn -q test -Dtest=StartApp  (add -Dstubs.data=<folder> for another data folder)
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.norlabex.myweather.HomeActivity;
import com.norlabex.myweather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /** What a phone has: location allowed, an Android id, and a TTS engine that speaks US English. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e81d04b67");
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    /** The TTS engine's start-up callback, as the device's speech service sends it. */
    public static void ttsReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Runs the main thread's queue until done holds, for up to 20 s of real time. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public static GoogleMap mapOf(FragmentActivity activity) throws InterruptedException {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        prepareDevice();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ttsReady();
        ViewGroup days = home.findViewById(R.id.headerScrollViewLayout);
        waitFor(() -> days.getChildCount() == 7 && home.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        GoogleMap map = mapOf(home);

        System.out.println("Town: " + ((TextView) home.findViewById(R.id.townname)).getText());
        for (int i = 0; i < days.getChildCount(); i++) {
            View day = days.getChildAt(i);
            System.out.println("  " + ((TextView) day.findViewById(R.id.title)).getText() + "  max " + ((TextView) day.findViewById(R.id.maxTemp)).getText()
                    + "  min " + ((TextView) day.findViewById(R.id.minTemp)).getText());
        }
        System.out.println("Summary: " + ((TextView) home.findViewById(R.id.textMsg)).getText());
        System.out.println("Review button: " + ((Button) home.findViewById(R.id.reviewBtn)).getText());
        StringBuilder warnings = new StringBuilder();
        for (int id : new int[]{R.id.cycloneBtn, R.id.earthquakeBtn, R.id.seaBtn, R.id.heavyrainBtn, R.id.stormBtn}) {
            if (home.findViewById(id).getVisibility() == View.VISIBLE) {
                warnings.append(' ').append(home.getResources().getResourceEntryName(id));
            }
        }
        System.out.println("Warning buttons:" + warnings);
        for (Marker marker : map.getMarkers()) {
            System.out.println("Marker: " + marker.getTitle() + " at " + marker.getPosition());
        }
        System.out.println("Polylines: " + map.getPolylines().size() + ", radar overlays: " + map.getGroundOverlays().size()
                + ", tile overlays: " + map.getTileOverlays().size() + ", camera: " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
        System.out.println("Ad banner shown: " + (((ViewGroup) home.findViewById(R.id.adsContainer)).getChildCount() > 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        server.stop();
    }
}
