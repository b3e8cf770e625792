/*
 * Receives Firebase Cloud Messaging callbacks. A new token is stored through
 * EMTokenManager.TokenInit and marked as not yet uploaded. A data message with a non-empty map is
 * changed so that it always has an "info" entry. A partial wake lock is then taken and the map is
 * passed to the subclass through OnNotificationReceived.
 */
package au.galdavo;

import android.content.Context;
import android.os.PowerManager;

import au.lorronia.EMGeneralInfo;
import au.debug.EMDebug;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class EMNotificationListener extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // EMGeneralInfo is set up before anything else runs in each callback.
        EMGeneralInfo._Setup( getApplicationContext() );
        EMDebug._D("onNewToken");
        EMTokenManager.TokenInit( getApplicationContext() , token );
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        EMGeneralInfo._Setup( getApplicationContext() );
        Map<String, String> map = remoteMessage.getData();

        // Messages with an empty data map never reach the subclass.
        if (map.size() > 0) {
            // Payloads without an "info" entry are wrapped as JSON under "info".
            if(!map.containsKey("info")) {
                // For example, {"a":"1"} becomes {"info":"{\"a\":\"1\"}"}; the original keys
                // survive only inside that JSON string.
                Map<String, String> wrappedMap = new HashMap<>();
                Gson gson = new Gson();
                String strJSon = gson.toJson(map);
                wrappedMap.put("info", strJSon);
                map = wrappedMap;
            }

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK:");
            // The 10000 ms timeout releases the lock on its own, since it is never released here.
            wakeLock.acquire(10*1000);
            OnNotificationReceived( map );
        }
    }

    /**
     * The map given here always holds an "info" entry.
     */
    protected abstract void OnNotificationReceived(Map<String, String> map);
}
