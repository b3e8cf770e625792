package playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' location on the device, which these machines lack: a
 * Robolectric shadow whose clients answer from the device's LocationManager (in tests, Robolectric's
 * ShadowLocationManager). Only the methods the app calls are served; any other throws.
 * Use with @Config(shadows = ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location").
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** Last location is the GPS provider's last known fix; updates are each GPS fix, until removed. */
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return client(FusedLocationProviderClient.class, (proxy, method, args) -> {
            if (method.getName().equals("getLastLocation") && args == null)
                return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                LocationCallback callback = (LocationCallback) args[1];
                LocationListener listener = fix -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
                listeners.put(callback, listener);
                // a null looper means the calling thread's, as in Play services
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, (Looper) args[2]);
                return Tasks.forResult(null);
            }
            if (method.getName().equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                LocationListener listener = listeners.remove(args[0]);
                if (listener != null) manager.removeUpdates(listener);
                return Tasks.forResult(null);
            }
            throw new UnsupportedOperationException(method.toString());
        });
    }

    /** Settings are met while the GPS provider is enabled; otherwise the fix-up opens the location settings. */
    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        return client(SettingsClient.class, (proxy, method, args) -> {
            if (!method.getName().equals("checkLocationSettings"))
                throw new UnsupportedOperationException(method.toString());
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
            PendingIntent settings = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(
                    new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "GPS is off", settings)));
        });
    }

    private static <T> T client(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
