/*
 * Web-view activity that adds location support by delegating everything to one EMLocationSetup
 * built in onCreate. If the activity also implements EMGPSListener.EMGPSStatusListener, its
 * desired LocationRequest and the activity itself are given to the setup; otherwise both are null.
 * Listener, position, permission and configuration calls, along with every activity result, are
 * forwarded to that setup, so none may run before onCreate.
 */
package au.alrevo;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import au.alrevo.webview.EMWebViewDefault;
import au.brivono.EMLocationSetup;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;

public class EMWebView extends EMWebViewDefault implements EMILocationControllerListener {

    private LocationRequest __requiredGPSConfig;
    private EMGPSListener.EMGPSStatusListener __gpsStatusListener;
    private EMLocationSetup __locationSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this instanceof EMGPSListener.EMGPSStatusListener) {
            __gpsStatusListener = (EMGPSListener.EMGPSStatusListener) this;
            __requiredGPSConfig = __gpsStatusListener.GetDesiredConfig();
        }
        // Created after super.onCreate, so the base setup has finished. __requiredGPSConfig and
        // __gpsStatusListener are null here unless the branch above ran.
        __locationSetup = new EMLocationSetup(this, __requiredGPSConfig,__gpsStatusListener);
    }

    protected void AddLocationListener(LocationCallback listener) {
        __locationSetup._AddLocationListener(listener);
    }
    @Override
    public final void _GetCurrentPosition(OnCompleteListener<Location> callback) {
        __locationSetup._GetCurrentPosition(callback);
    }
    protected void StopLocationUpdates(LocationCallback listener){
        __locationSetup._StopLocationUpdates(listener);
    }
    protected void AddLocationPermission(boolean inmediate) {
        // The location setup is registered as the handler for the fine-location permission; with
        // inmediate true, _CheckPermissions runs at once instead of waiting for a later call.
        RegisterPermission(Manifest.permission.ACCESS_FINE_LOCATION, __locationSetup);
        if (inmediate) {
            _CheckPermissions();
        }
    }

    public final Location _GetCurrentPosition() {
        return __locationSetup._GetCurrentPosition();
    }
    public void _CheckLocationConfig(EMGPSListener listener) {
        __locationSetup._CheckLocationConfig(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, goes to the location setup after super has
        // handled it.
        __locationSetup._CheckLocationPermissions(requestCode, resultCode, data);
    }
}
