/*
 * Robolectric tests driving library screens the way an app subclasses them: LocationScreen records
 * permission and GPS callbacks into a list, and each test steers the shadowed package manager,
 * location manager and SMS service, then checks that list or the shadowed activity. Permission
 * answers are fed straight to onRequestPermissionsResult and settings answers to onActivityResult,
 * and the main looper is idled wherever the location checks finish asynchronously.
 */
package au.alrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import playservices.ShadowLocationServices;

/** Permissions and location screens, and base screen helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
public class ScreensTest {

    /** A screen built on the library, as an app writes one. */
    public static class LocationScreen extends EMLocationController implements EMGPSListener.EMGPSStatusListener {
        /**
         * Callback log in arrival order; the tests compare it to exact lists, so any extra
         * callback fails them.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Returned by ShouldGoBack, letting a test toggle whether back is allowed.
         */
        boolean canGoBack = true;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only CAMERA is registered here; the location permission the tests also see requested
            // comes from the location base screen.
            RegisterPermission(Manifest.permission.CAMERA, new EMIPermissionStatusListener() {
                public void _OnPermissionGranted(String permission, boolean alreadyGranted) {
                    events.add("granted " + permission + " " + alreadyGranted);
                }

                public void _OnPermissionRejected(String permission) {
                    events.add("rejected " + permission);
                }
            });
        }

        @Override
        public void OnGPSReady(boolean activate) {
            events.add("gps " + activate);
        }

        @Override
        public LocationRequest GetDesiredConfig() {
            // Null means no particular location setting is required, so readiness is reported
            // without a settings resolution.
            return null;
        }

        @Override
        protected boolean ShouldGoBack() {
            return canGoBack;
        }
    }

    @Test
    public void registeredPermissionsAreAskedOnResumeAndAnswersReachTheirListeners() {
        LocationScreen screen = Robolectric.buildActivity(LocationScreen.class).setup().get();
        // setup() runs create, start and resume, and resume is when the registered permissions are
        // requested.
        List<String> asked = Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertTrue(screen._HasMissingPermissions());

        // Answers pair with permissions by index: CAMERA denied and location granted, which must
        // yield exactly the rejection and then gps true.
        screen.onRequestPermissionsResult(1000,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // location goes to EMLocationSetup, which checks the settings: no config required, ready
        assertEquals(Arrays.asList("rejected " + Manifest.permission.CAMERA, "gps true"), screen.events);

        List<String> ready = new ArrayList<>();
        // With a null config the answer arrives synchronously, without idling the looper.
        screen._CheckLocationConfig(activate -> ready.add("listener " + activate));
        assertEquals(Arrays.asList("listener true"), ready);

        // granted earlier: reported as already granted on the next resume, nothing asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears only the old screen's list; the new activity below has its own.
        screen.events.clear();
        // Permissions are granted before this second screen resumes, so its listener hears
        // alreadyGranted true and no request is made.
        ActivityController<LocationScreen> again = Robolectric.buildActivity(LocationScreen.class).setup();
        assertTrue(again.get().events.contains("granted " + Manifest.permission.CAMERA + " true"));
        assertNull(shadowOf(again.get()).getLastRequestedPermission());
        assertFalse(again.get()._HasMissingPermissions());
    }

    /** The same screen needing high-accuracy GPS. */
    public static class GpsScreen extends LocationScreen {
        @Override
        public LocationRequest GetDesiredConfig() {
            // Requires high accuracy at a 1000 ms interval, which the disabled GPS provider below
            // cannot meet.
            return new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build();
        }
    }

    @Test
    public void gpsOffStartsTheFixUpAndTheUsersOkMakesItReady() {
        ShadowLocationManager device = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // GPS off makes the settings check end in a resolution the screen must launch.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Granted up front so no permission dialog comes before the settings check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsScreen screen = Robolectric.buildActivity(GpsScreen.class).setup().get();
        // The settings check finishes on the main looper, so idling is needed before the intent
        // sender request exists.
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 2 is the one the screen later recognises in onActivityResult.
        assertEquals(2, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        assertFalse(screen.events.contains("gps true"));

        // the user turns GPS on in the settings and comes back
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // RESULT_OK on request 2 is what reports gps true; the provider is switched on first so
        // the later checks also pass.
        screen.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("gps true"), screen.events);
        List<String> ready = new ArrayList<>();
        screen._CheckLocationConfig(activate -> ready.add("listener " + activate));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("listener true"), ready);
        // A setup built directly with a null third argument still reports to the listener given to
        // _CheckLocationConfig.
        new au.brivono.EMLocationSetup(screen, screen.GetDesiredConfig(), null)
                ._CheckLocationConfig(activate -> ready.add("no status listener " + activate));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("listener true", "no status listener true"), ready);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.4);
        fix.setLongitude(-99.1);
        device.simulateLocation(fix);
        List<Location> positions = new ArrayList<>();
        // The position comes back as a Task whose result is the simulated location once the looper
        // runs.
        screen._GetCurrentPosition(task -> positions.add(task.getResult()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-99.1, positions.get(0).getLongitude(), 0);
    }

    @Test
    public void presentsScreensSendsSmsAndBlocksBack() {
        LocationScreen screen = Robolectric.buildActivity(LocationScreen.class).setup().get();
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("name", "Ana");
        HashMap<String, Object> nested = new HashMap<>();
        nested.put("id", 3);
        extras.put("data", nested);
        // String extras arrive as strings and the nested map as a Serializable extra.
        screen._PresentViewController(LocationScreen.class, extras);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LocationScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("Ana", next.getStringExtra("name"));
        assertEquals(nested, next.getSerializableExtra("data"));

        // Without SEND_SMS granted, SendSMS returns false and shows a toast instead of sending.
        assertFalse(screen.SendSMS("5550001", "hola"));
        assertEquals("No fue posible enviar SMS", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // With the permission it returns true and the text reaches the SmsManager.
        assertTrue(screen.SendSMS("5550001", "hola"));
        assertEquals("hola", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("SMS enviado", ShadowToast.getTextOfLatestToast());

        // With ShouldGoBack false a back press leaves the activity running; true lets it finish.
        screen.canGoBack = false;
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.canGoBack = true;
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
