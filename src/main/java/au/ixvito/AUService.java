/*
 * Hosts a set of AUWorker instances, creating each by reflection from stored class names and then
 * calling _Exec on it. Workers are kept in two maps: persistent ones, whose rows in the AUService
 * table are reloaded and respawned in onCreate, and temporary ones, which exist only in memory. A
 * receiver registered in onCreate listens for worker death broadcasts. A failure respawns the
 * worker under the same id after three seconds, while a normal end removes it, and emptying the
 * persistent map stops every worker and the service. _Start launches the service, as a foreground
 * service from API 26 when notification data is given, and a wifi lock is held from onCreate to
 * onDestroy.
 */
package au.ixvito;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNotifications;
import au.debug.EMDebug;

import com.quametro.android_utilities.R;

import java.io.InvalidClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Workers manager core class
 * <p>
 * This service stops when: <br>
 * <ul>
 *     <li>All is stopped manually by calling _Stop() method
 *     <li>The last persistent worker finishes normally
 * </ul>
 */
public class AUService extends Service {
    /**
     * Intent action that makes onStartCommand call StartForeground; the extras below carry the
     * notification's target activity, small icon and title, filled in by _Start.
     */
    public static final String _ACTION_FOREGROUND = AUService.class.getName()+"FOREGROUND";
    public static final String _EXTRA_NOTIFICATION_ACTIVITY_NAME = AUService.class.getName()+"EXTRA_ACTIVITY_NAME";
    public static final String _EXTRA_NOTIFICATION_SMALL_ICON = AUService.class.getName()+"EXTRA_SMALL_ICON";
    public static final String _EXTRA_NOTIFICATION_TITLE = AUService.class.getName()+"_EXTRA_NOTIFICATION_TITLE";

    private static final String __TABLE_NAME = "AUService";
    /**
     * Column definitions passed to EMLocalRequest both to create the table and as the column list
     * for loads and saves; id is the primary key, so a worker id has at most one stored row.
     */
    private static final HashMap<String, String> __TABLE_COLUMNS = new HashMap<>();

    static {
        __TABLE_COLUMNS.put("id", "TEXT PRIMARY KEY");
        __TABLE_COLUMNS.put("name", "TEXT");
        __TABLE_COLUMNS.put("class_worker", "TEXT");
        __TABLE_COLUMNS.put("class_events", "TEXT DEFAULT NULL");
    }

    //Wifi keep alive
    private WifiManager.WifiLock __wifiLock;

    /**
     * Persistent workers keyed by worker id; when a normal worker end leaves this map empty, the
     * service stops.
     */
    protected final Map<String, AUWorker> __workers = new HashMap<>();
    /**
     * Temporary workers, never written to the table and so not restored when the service is
     * recreated; CanRun refuses an id already present in either map.
     */
    protected final Map<String, AUWorker> __workersTemp = new HashMap<>();

    /**
     * Handles the two worker-end actions; the extras identify the worker so a failed one can be
     * rebuilt by SpawnWorker with the same id, name and class.
     */
    private final BroadcastReceiver __workerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String workerId = intent.getStringExtra("identifier");
            final String workerName = intent.getStringExtra("name");
            final String workerClass = intent.getStringExtra("class");
            // A broadcast without the customInstance extra counts as custom, so only workers that
            // send false explicitly are respawned or removed here.
            final boolean instantiated = intent.getBooleanExtra("customInstance", true);

            if(instantiated){
                //If a custom instance, no need for restart it
                return;
            }

            final String action = intent.getAction();

            if(AUWorker._WORKER_DEAD_FAIL.equals(action)){
                //Respawn worker
                final boolean temp = __workersTemp.containsKey(workerId);
                // The old instance is looked up now because its listener class must be reused for
                // the replacement.
                final AUWorker<?> oldWorker = (temp ? __workersTemp : __workers).get(workerId);
                if(oldWorker == null){
                    EMDebug._E(new Exception(workerId), "Re spawn error: Null worker");
                    return;
                }

                // The respawn runs three seconds later; the check inside drops it if _RemoveWorker
                // or _Stop removed the id in the meantime.
                new Handler().postDelayed(() -> {
                    try {
                        if(!AUService.this.__workersTemp.containsKey(workerId) && !AUService.this.__workers.containsKey(workerId)){
                            EMDebug._I("Worker already deleted: "+workerId);
                            return;
                        }

                        // SpawnWorker puts the new instance into the same map under the same id,
                        // replacing the old entry before the old worker is killed; if it returns
                        // null, the old worker is left in place.
                        if(SpawnWorker(workerId, workerName, workerClass, oldWorker.__listenerClass, temp) != null){
                            //Nuke old worker, no wait to kill (non blocking)
                            oldWorker._Kill();
                        }
                    }catch (Exception ex){
                        EMDebug._E(new Exception(workerId, ex), "Re spawn error");
                    }
                }, 3000);

                return;
            }

            if(AUWorker._WORKER_DEAD_OK.equals(action)){
                // Removing a persistent worker here deletes no table row, so it is respawned on
                // the next onCreate; if it was the last one, _Stop also kills any temporary
                // workers. A temporary worker ending never stops the service.
                if(__workers.remove(workerId) == null){
                    //Try to remove from temp workers
                    __workersTemp.remove(workerId);
                }else
                if(__workers.isEmpty()){
                    EMDebug._I("Stopping service: Empty worker list");
                    _Stop();
                }

                return;
            }
        }
    };

    private final IBinder binder = new AUServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including a restart with a null intent, which START_STICKY
        // allows, so the intent is checked for null below.
        EMGeneralInfo._Setup(getApplicationContext());

        if(intent != null && _ACTION_FOREGROUND.equals(intent.getAction())){
            StartForeground(intent);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and respawns the stored workers.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EMGeneralInfo._Setup(getApplicationContext());
        EMLocalRequest._Setup(getApplicationContext());
        // The table must exist before the load below reads from it.
        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_COLUMNS);

        EMDebug._D("onCreate");
        //Keep wifi online
        final WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock tag is the app name plus the class name; the lock is held until onDestroy.
        __wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, getApplicationContext().getResources().getString(R.string.app_name)+"::"+getClass().getName());
        __wifiLock.acquire();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // The three-argument overload exists only from API 33. RECEIVER_NOT_EXPORTED keeps
            // other apps from delivering these actions; before API 33 ContextCompat does the same
            // with the app's own signature permission.
            getApplicationContext().registerReceiver(__workerReceiver, new IntentFilter(AUWorker._WORKER_DEAD_FAIL),  RECEIVER_NOT_EXPORTED);
            getApplicationContext().registerReceiver(__workerReceiver, new IntentFilter(AUWorker._WORKER_DEAD_OK),  RECEIVER_NOT_EXPORTED);
        }else{
            ContextCompat.registerReceiver(getApplicationContext(), __workerReceiver, new IntentFilter(AUWorker._WORKER_DEAD_FAIL), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getApplicationContext(), __workerReceiver, new IntentFilter(AUWorker._WORKER_DEAD_OK), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        final List<HashMap<String, Object>> workers = EMLocalRequest._Load(__TABLE_NAME, "", __TABLE_COLUMNS.keySet().toArray(new String[0]));
        if(workers == null || workers.isEmpty()){
            //No workers, don't run
            return;
        }

        // Each row is spawned separately, so one class that fails to load or construct does not
        // stop the rest; all of these go into the persistent map.
        for(final HashMap<String, Object> t : workers){
            try {
                SpawnWorker(
                        (String) t.get("id"),
                        (String) t.get("name"),
                        (String) t.get("class_worker"),
                        (String) t.get("class_events"),
                        false
                 );
            }catch (Exception ex){
                EMDebug._E(new Exception((String) t.get("id"), ex), "Initial spawn error");
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        EMDebug._W("Trim memory!!!! Level:"+level);
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        EMDebug._W("Low memory!!!!");
        super.onLowMemory();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // One unregister call removes the receiver from both filters it was registered with.
        getApplicationContext().unregisterReceiver(__workerReceiver);
        EMDebug._I("onDestroy");

        // __wifiLock is only set in onCreate, so this expects onCreate to have run.
        __wifiLock.release();
        __wifiLock = null;
    }

    /**
     * Builds an ongoing notification from the extras set by _Start and promotes the service to the
     * foreground; without the map under EMNotifications._FG_NOTIFICATION it returns without going
     * foreground.
     */
    private void StartForeground(Intent intent){
        //Gen data
        final String activityName = intent.getStringExtra(_EXTRA_NOTIFICATION_ACTIVITY_NAME);
        // A missing or unloadable activity class only means the notification gets no tap action.
        Class<? extends Activity> activityClass = null;
        if(activityName != null){
            try {
                //noinspection unchecked
                activityClass = (Class<? extends Activity>) Class.forName(activityName);
            }catch (ClassNotFoundException ex){
                EMDebug._E(new Exception(ex), "Foreground error");
            }
        }

        final Map<String, String> foregroundInfo = (Map<String, String>) intent.getSerializableExtra(EMNotifications._FG_NOTIFICATION);
        if(foregroundInfo == null){
            EMDebug._W("No foreground info found, aborting foreground mode");
            return;
        }

        final String channelId = foregroundInfo.get("_CHANNEL");
        Notification.Builder builder = EMNotifications._GetNotificationBuilder(getApplicationContext(), channelId);
        // A nonzero explicit resource id wins; otherwise _DEFAULT_ICON is looked up as a mipmap
        // name, getIdentifier gives 0 when nothing matches, and then no small icon is set.
        int val = intent.getIntExtra(_EXTRA_NOTIFICATION_SMALL_ICON, 0);
        if(val == 0){
            final String iconName = foregroundInfo.get("_DEFAULT_ICON");
            if(iconName != null){
                val = getResources().getIdentifier(iconName, "mipmap", getPackageName());
            }
        }

        if(val > 0){
            builder.setSmallIcon(val);
        }

        if(activityClass != null){
            final Intent notificationIntent = new Intent(getApplicationContext(), activityClass);
            // Tapping the notification opens the activity class named by the caller.
            final PendingIntent p = PendingIntent.getActivity(getApplicationContext(), -1, notificationIntent, PendingIntent.FLAG_MUTABLE);
            builder.setContentIntent(p);
        }

        final String title = intent.getStringExtra(_EXTRA_NOTIFICATION_TITLE);
        // Concatenating with the empty string turns a missing title and missing default into the
        // text "null" rather than a null title.
        builder
                .setContentTitle(""+(title == null ? foregroundInfo.get("_DEFAULT_TITLE") : title))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW);

        // From API 29 the data sync service type is passed along with the notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            startForeground(-1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }else{
            startForeground(-1, builder.build());
        }
    }

    /**
     * Looks up by class name, which matches the ids created by the _AddWorker overload that uses
     * the class name as id.
     */
    public <W> W _GetWorker(Class<? extends AUWorker> identifier){
        return _GetWorker(identifier.getName());
    }

    /**
     * Only the persistent map is searched; temporary workers are reached through _GetTempWorkers.
     * The cast is unchecked, so a wrong W fails at the caller's assignment.
     */
    public <W> W _GetWorker(String identifier){
        return (W) __workers.get(identifier);
    }

    /**
     * Returns copies, so callers can iterate while workers are added or removed.
     */
    public Map<String, AUWorker> _GetWorkers(){
        return new HashMap<>(__workers);
    }

    public Map<String, AUWorker> _GetTempWorkers(){
        return new HashMap<>(__workersTemp);
    }

    public<
            L,
            W extends AUWorker<L>
            >
    W _AddWorker(Class<W> workerClass, Class<? extends AUWorkerEvents<L>> eventsClass) throws Exception {
        // Uses the class name as both id and name, so only one instance per class can be added
        // this way.
        return _AddWorker(workerClass.getName(), workerClass.getName(), workerClass, eventsClass);
    }

    public<
            L,
            W extends AUWorker<L>
            >
    W _AddWorker(String workerId, String workerName, Class<W> workerClass, Class<? extends AUWorkerEvents<L>> eventsClass) throws Exception {
        // A duplicate id returns null without touching the table.
        if(!CanRun(workerId, eventsClass)){
            return null;
        }

        final String workerEventsClass = (eventsClass == null ? null : eventsClass.getName());
        final HashMap<String, Object> info = new HashMap<>();
        info.put("id", workerId);
        info.put("name", workerName);
        info.put("class_worker", workerClass.getName());
        info.put("class_events", workerEventsClass);

        final List<HashMap<String, Object>> workers = new ArrayList<>();
        workers.add(info);
        // A non-null result from _SaveV2 is treated as failure and nothing is spawned. The row is
        // written before spawning, so if the spawn then throws, the row stays and is loaded by the
        // next onCreate.
        if(EMLocalRequest._SaveV2(__TABLE_NAME, workers, __TABLE_COLUMNS.keySet().toArray(new String[0])) != null){
            //Abort mission
            EMDebug._E(new Exception(), "Database error***************************");
            return null;
        }

        return SpawnWorker(workerId, workerName, (String) info.get("class_worker"), (String) info.get("class_events"), false);
    }

    /**
     * Rejects abstract events classes up front, because SpawnWorker could not instantiate them,
     * and returns false for an id already in either map.
     */
    private boolean CanRun(String workerName, Class<? extends AUWorkerEvents<?>> eventsClass) throws InvalidClassException {
        if(eventsClass != null && Modifier.isAbstract(eventsClass.getModifiers())){
            throw new InvalidClassException("Abstract class not allowed");
        }

        if(__workers.containsKey(workerName) || __workersTemp.containsKey(workerName)){
            EMDebug._I("Worker  '"+ workerName+"' already running");
            return false;
        }

        return true;
    }
    /**
     * Run a new worker without database record, so it is not restored on service reboots.
     * @param workerId
     * @param workerName
     * @param workerClass
     * @param eventsClass
     * @return new worker instance
     * @throws Exception Lots od exceptions if something goes wrong
     * @param <L>
     * @param <W>
     */
    @Deprecated
    public<
            L,
            W extends AUWorker<L>
            >
    W _RunWorker(String workerId, String workerName, Class<W> workerClass, Class<? extends AUWorkerEvents<L>> eventsClass) throws Exception {
        if(!CanRun(workerId, eventsClass)){
            return null;
        }

        // Same path as _RunTempWorker: nothing is stored, and the worker is kept in the temporary
        // map.
        return SpawnWorker(workerId, workerName, workerClass.getName(), (eventsClass == null ? null : eventsClass.getName()), true);
    }

    /**
     * Run a new temporary worker without persistence
     * @param workerId
     * @param workerName
     * @param workerClass
     * @param eventsClass
     * @return
     * @throws Exception
     * @param <L>
     * @param <W>
     */
    public<
            L,
            W extends AUWorker<L>
            >
    W _RunTempWorker(String workerId, String workerName, Class<W> workerClass, Class<? extends AUWorkerEvents<L>> eventsClass) throws Exception {
        if(!CanRun(workerId, eventsClass)){
            return null;
        }

        return SpawnWorker(workerId, workerName, workerClass.getName(), (eventsClass == null ? null : eventsClass.getName()), true);
    }

    /**
     * Kill and remove a running worker
     * @param workerId
     */
    public boolean _RemoveWorker(String workerId){
        // False when the stored row could not be deleted or no worker has that id.
        return RemoveWorker(workerId, true) != null;
    }

    /**
     * Returns null on failure, otherwise whether the worker was temporary; temporary workers skip
     * the delete because they have no row. Single quotes in the id are doubled, so ab'c becomes
     * 'ab''c'. If the delete fails, the worker keeps running.
     */
    private Boolean RemoveWorker(String workerId, boolean deleteFromDb){
        final boolean temp = __workersTemp.containsKey(workerId);
        if(!temp && deleteFromDb && !EMLocalRequest._Perform("DELETE FROM "+__TABLE_NAME+" WHERE id ='"+String.valueOf(workerId).replace("'", "''")+"'")){
            EMDebug._W("Worker '"+workerId+"' has not been removed");
            return null;
        }

        final AUWorker<?> w = (temp ? __workersTemp : __workers).remove(workerId);
        if(w == null){
            EMDebug._W("Worker not found:"+workerId);
            return null;
        }

        w._Kill();
        return temp;
    }

    private<W extends AUWorker<?>>
    W SpawnWorker(String workerId, String workerName, String workerClassName, String eventsClassName, boolean temporary) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // A null class name comes from a stored row with no class_worker value.
        if(workerClassName == null){
            EMDebug._E(new Exception(), workerName+"("+workerId+"): null worker class");
            return null;
        }

        // The events class needs a public constructor taking a Context, and the worker class one
        // taking Context, id, name and events object in that order, or getConstructor throws
        // NoSuchMethodException.
        AUWorkerEvents<?> eventsObject = null;
        if(eventsClassName != null){
            eventsObject = (AUWorkerEvents<?>) Class.forName(eventsClassName).getConstructor(Context.class).newInstance(getApplicationContext());
        }

        final AUWorker<?> w = ((AUWorker<?>) Class.forName(workerClassName)
                .getConstructor(Context.class, String.class, String.class, AUWorkerEvents.class)
                .newInstance(getApplicationContext(), workerId, workerName, eventsObject)
        );

        // The map entry is made before _Exec, so a death broadcast sent during or right after
        // start finds the worker.
        if(temporary){
            __workersTemp.put(workerId, w);
        }else{
            __workers.put(workerId, w);
        }

        w._Exec();

        return (W) w;
    }

    /**
     * Start service
     * @param context
     */
    public static<S> void _Start(Context context, Class<? extends AUService> serviceClass, Class<? extends Activity> activityClass, int smallNotificationIcon, String title, HashMap<String, String> foregroundInfo){
        // Before API 26 a plain startService is used. Later, with foregroundInfo,
        // startForegroundService obliges the service to call startForeground, which onStartCommand
        // does through StartForeground. On that path activityClass must not be null, because
        // getName is called on it.
        EMGeneralInfo._Setup(context);
        final Intent i = new Intent(context, serviceClass);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            context.startService(i);
        }else
        if(foregroundInfo != null){
            i.setAction(_ACTION_FOREGROUND);
            i.putExtra(EMNotifications._FG_NOTIFICATION, foregroundInfo);
            i.putExtra(_EXTRA_NOTIFICATION_ACTIVITY_NAME, activityClass.getName());
            i.putExtra(_EXTRA_NOTIFICATION_SMALL_ICON, smallNotificationIcon);
            i.putExtra(_EXTRA_NOTIFICATION_TITLE, title);

            context.startForegroundService(i);
        }else{
            EMDebug._W("No foreground data found....");
            context.startService(i);
        }
    }

    /**
     * Soft kill all workers
     */
    public void _Stop(){
        EMDebug._D("Stopping service's workers");

        // Iterates over copies because RemoveWorker changes the maps; rows are kept, so persistent
        // workers return on the next onCreate.
        for(final String u : new HashMap<>(__workers).keySet()){
            RemoveWorker(u, false);
        }

        for(final String u : new HashMap<>(__workersTemp).keySet()){
            RemoveWorker(u, false);
        }

        stopSelf();
    }

    /**
     * Returned from onBind so that clients binding in the same process get the service instance
     * and call its methods directly.
     */
    public final class AUServiceBinder extends Binder {
        public AUService getService() {
            return AUService.this;
        }
    }
}
