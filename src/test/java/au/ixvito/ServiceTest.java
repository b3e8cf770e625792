/*
 * Drives the workers service under Robolectric, first by calling it directly and then through a
 * launcher activity that starts, binds and stops it. The first test checks that a worker added
 * with _AddWorker gets a row in the service's table while a temporary one does not. It then checks
 * that a new service instance reads the stored worker back, that an ended worker is replaced once
 * the main looper's clock passes the respawn delay, and that _RemoveWorker and _Stop clear
 * everything. The second test passes the recorded start intent to the service by hand and then
 * checks the foreground notification it shows.
 */
package au.ixvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import au.alrevo.AUIAppUpdate;
import au.alrevo.EMILauncherController;
import au.alrevo.EMViewController;
import au.lorronia.EMLocalRequest;

import com.quametro.sendarutas.BuildConfig;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The workers service, driven directly and through a launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /** A worker whose thread does nothing. */
    public static class IdleWorker extends AUWorker<String> {
        /**
         * Public, with this parameter list, because the service builds the worker itself from the
         * class it is given.
         */
        public IdleWorker(Context context, String id, String name, AUWorkerEvents events) {
            super(context, id, name, events);
        }

        @Override
        public void run() {
            // The thread only calls OnWorking and returns, so the worker has no work of its own
            // during the lifecycle checks.
            OnWorking();
        }
    }

    /** Events created by the service from their class name. */
    public static class IdleEvents extends AUWorkerEvents<String> {
        /**
         * A public constructor taking just a Context, so the service can build the events from the
         * class.
         */
        public IdleEvents(Context context) {
            super(context);
        }

        @Override
        public boolean _OnData(String data, AUWorker<String> worker) {
            // Returning true accepts every piece of data.
            return true;
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void workersArePersistedRestoredRespawnedAndStopped() throws Exception {
        // create() runs onCreate on a fresh service instance.
        AUService service = Robolectric.buildService(AUService.class).create().get();
        // The returned worker is typed by the class argument, and its listener is an IdleEvents
        // instance the service built.
        IdleWorker worker = service._AddWorker("w1", "Worker 1", IdleWorker.class, IdleEvents.class);
        assertNotNull(worker);
        assertTrue(worker._GetListener() instanceof IdleEvents);
        // A second add under an id already in use returns null instead of replacing the worker.
        assertNull(service._AddWorker("w1", "again", IdleWorker.class, IdleEvents.class)); // same id
        // Temporary workers take null for their events.
        assertNotNull(service._RunTempWorker("t1", "Temp", IdleWorker.class, null));
        // only the persistent one has a row
        assertEquals(1, EMLocalRequest._Load("AUService", "", new String[]{"id"}, "WHERE id IN ('w1', 't1')").size());

        // after a restart of the service the stored worker is back
        service.onDestroy();
        // A second instance restores w1 from its stored row during onCreate.
        AUService restarted = Robolectric.buildService(AUService.class).create().get();
        assertTrue(restarted._GetWorkers().containsKey("w1"));
        // Temporary workers do not come back after a restart.
        assertTrue(restarted._GetTempWorkers().isEmpty());

        // a worker that ends without a kill signal is respawned after 3 s
        IdleWorker failed = restarted._GetWorker("w1");
        // Calling onDestroy directly, not through _RemoveWorker or _Stop, ends the worker without
        // a kill signal.
        failed.onDestroy();
        // Four seconds moves the main looper's clock past the 3 s delay, so the posted respawn
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The respawned worker is a new object stored under the same id.
        assertNotSame(failed, restarted._GetWorker("w1"));
        assertNotNull(restarted._GetWorker("w1"));

        assertTrue(restarted._RemoveWorker("w1"));
        // _Load returns null, not an empty list, when no row matches.
        assertNull(EMLocalRequest._Load("AUService", "", new String[]{"id"}, "WHERE id = 'w1'"));
        // A temporary worker is running during _Stop, so the check below covers both maps.
        assertNotNull(restarted._RunTempWorker("t2", "Temp", IdleWorker.class, null));
        restarted._Stop();
        assertTrue(restarted._GetWorkers().isEmpty() && restarted._GetTempWorkers().isEmpty());
        // The service ended itself through stopSelf.
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    /** A launcher screen that runs the workers service. */
    public static class ServiceScreen extends EMViewController implements EMILauncherController<AUService> {
        @Override
        public HashMap<String, HashMap<String, String>> _GetNotificationsConfig() {
            return BuildConfig._NOTIFICATIONS;
        }

        @Override
        public AUIAppUpdate _GetAppUpdater() {
            return null;
        }

        void start() {
            // The copy keeps the put from changing the shared "Default" entry in BuildConfig.
            HashMap<String, String> foreground = new HashMap<>(BuildConfig._NOTIFICATIONS_FG.get("Default"));
            foreground.put("_DEFAULT_TITLE", "Trabajando");
            // The intent this sends is read back in the test, with action _ACTION_FOREGROUND.
            StartAppService(foreground);
        }

        void stop() {
            StopAppService();
        }
    }

    @Test
    public void launcherScreenStartsBindsAndStopsTheServiceInTheForeground() throws Exception {
        // The service is created here so the test holds the instance that the screen binds to.
        AUService service = Robolectric.buildService(AUService.class).create().get();
        // Makes bindService from the screen connect to this instance's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AUService.class), service.onBind(new Intent()));
        ServiceScreen screen = Robolectric.buildActivity(ServiceScreen.class).setup().get();

        screen.start();
        // Runs the work that start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the start request instead of delivering it.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(AUService._ACTION_FOREGROUND, started.getAction());
        assertEquals(AUService.class.getName(), started.getComponent().getClassName());

        // Android delivers the start: the service goes to the foreground with its notification
        service.onStartCommand(started, 0, 1);
        // The title comes from the _DEFAULT_TITLE override and the channel from the "Default"
        // config key.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Trabajando", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Default", shown.getChannelId());

        service._AddWorker(IdleWorker.class, IdleEvents.class);
        // Stopping from the screen reaches the bound instance: its workers are cleared and it
        // stops itself.
        screen.stop();
        assertTrue(service._GetWorkers().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
