/*
 * Robolectric test following GPS locations from a location worker, run by AUService with
 * AULocationUploader as its listener, into the local store, an app broadcast and HTTP uploads of
 * Tramas to a MockWebServer. The server's queued answers decide whether saved rows count as sent,
 * and later checks read the stored positions and the worker's last position back.
 */
package au.ixvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.quametro.sendarutas.BuildConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import playservices.ShadowLocationServices;

import testsupport.Wait;

/** The GPS worker's fixes saved, broadcast and uploaded as Tramas. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
public class LocationTest {

    /**
     * Builds a GPS-provider Location with the given coordinates and time in epoch milliseconds.
     */
    private static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    @Test
    public void fixesAreSavedBroadcastAndUploadedUntilTheServerAccepts() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // Copied so the edits below do not alter the shared BuildConfig map.
        Map<String, String> config = new HashMap<>(BuildConfig.__MAP_CONFIG_APP.get("0"));
        config.put("gps_url", server.url("/gps").toString());
        config.put("imei_test", "imei-1");
        EMGeneralInfo._SetConfigInfo(config);
        EMGeneralInfo._Setup(RuntimeEnvironment.getApplication());
        // Answered in order: Resultado "0" leaves the first upload's row unsent, "1" marks the
        // pending rows sent.
        server.enqueue(new MockResponse().setBody("{\"Resultado\":\"0\"}"));
        server.enqueue(new MockResponse().setBody("{\"Resultado\":\"1\"}"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AUService service = Robolectric.buildService(AUService.class).create().get();
        // Registers the worker under id gps, with AULocationUploader created as the class
        // receiving its data.
        AULocationWorker worker = service._AddWorker("gps", "GPS", AULocationWorker.class, AULocationUploader.class);
        ShadowLocationManager device = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        device.simulateLocation(fix(19.5, -99.25, 1700000000000L));
        // Idling delivers the simulated location to the worker's callback on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> AULocationCollector._LOCATION_UPDATE.equals(i.getAction())).findFirst().get();
        // Coordinates travel in the broadcast map as strings.
        assertEquals("19.5", ((Map<?, ?>) update.getSerializableExtra(AULocationCollector._LOCATION_UPDATE)).get("d_latitude"));

        // Waits up to five seconds for the upload; the body is a JSON array whose first object
        // lists Tramas.
        JSONArray sent = new JSONArray(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        String trama = sent.getJSONObject(0).getJSONArray("Tramas").getString(0);
        assertTrue(trama, trama.startsWith("+RESP:GTERI,208504,imei-1,ANDROID,"));
        // Longitude precedes latitude, followed by the location time as fourteen digits.
        assertTrue(trama, trama.contains(",-99.25,19.5,20231114221320,"));
        // Gives the saving of the "0" answer time to finish before the table is read.
        Thread.sleep(300);
        assertEquals(1, EMLocalRequest._Load("AULocationCollector", "", new String[]{"i_id"}, "WHERE b_sent = 0").size());

        // the next fix sends the pending rows again; "1" marks them sent
        device.simulateLocation(fix(19.6, -99.3, 1700000060000L));
        shadowOf(Looper.getMainLooper()).idle();
        // Two Tramas: the pending first location resent together with the new one.
        assertEquals(2, new JSONArray(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8())
                .getJSONObject(0).getJSONArray("Tramas").length());
        // _Load returns null, not an empty list, once no unsent row is left.
        assertTrue(Wait.until(() -> EMLocalRequest._Load("AULocationCollector", "", new String[]{"i_id"}, "WHERE b_sent = 0") == null));
        server.shutdown();

        List<HashMap<String, String>> last = AULocationCollector._ObtainPosition();
        assertEquals("19.6", last.get(0).get("d_latitude"));
        AULocationUploader uploader = worker._GetListener();
        // The uploader's last known location keeps the reading time in milliseconds as a string.
        assertEquals("1700000060000", uploader._GetLastKnownLocation().get("i_gps_date"));
        // Passing the first reading's time returns one of the two stored rows.
        assertEquals(1, AULocationCollector._ObtainPosition(1700000000000L).size());
        // Index 0 of the last position is the latitude of the newest reading.
        assertEquals(19.6, AULocationWorker._GetLastPosition()[0], 0);

        // a result without a location fails the worker's run
        assertEquals(false, uploader._OnData(LocationResult.create(Collections.emptyList()), null));
        // such a result reaching the worker leaves no last position
        java.lang.reflect.Field callback = AULocationWorker.class.getDeclaredField("__callback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(worker)).onLocationResult(LocationResult.create(Collections.emptyList()));
        // After an empty result the worker keeps no last position.
        assertNull(AULocationWorker._GetLastPosition());
    }
}
