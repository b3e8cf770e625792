/*
 * Checks that device location settings meet a required LocationRequest and reports readiness
 * through two listeners: a per-call EMGPSListener and the EMGPSStatusListener given at
 * construction. If the settings need fixing, it starts the Play services resolution dialog, and
 * the activity must then pass its onActivityResult data to _CheckLocationPermissions, which ends
 * the dialog state. Location updates and position reads go through a GPSConfig that is created
 * lazily and shared between calls. Every update registration and position read first checks that
 * the fine location permission is granted. A granted permission also starts a settings check.
 */
package au.brivono;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import au.alrevo.EMGPSListener;
import au.alrevo.EMIPermissionStatusListener;
import au.lorronia.GPSConfig;
import au.debug.EMDebug;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

@SuppressWarnings("unused")
public final class EMLocationSetup implements EMIPermissionStatusListener {
    /**
     * Fine location permission; it is checked before every update registration and every position
     * read in this class.
     */
    public  static final String _PERMISSION_ID              = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Request code given to startResolutionForResult; _CheckLocationPermissions reacts only to
     * results that carry this code.
     */
    private static final int    _REQUEST_CHECK_SETTINGS     = 2;

    /* **************************************************** */
    //              VARIABLES DE INSTANCIA                  //
    /* **************************************************** */
    private final Activity                              __activity;
    private final EMGPSListener.EMGPSStatusListener     __gpsStatusListener;
    private final LocationRequest                       __requiredGPSConfig;
    private GPSConfig                                   __gpsConfig;
    /**
     * True while the resolution dialog is open. It blocks new settings checks until
     * _CheckLocationPermissions clears it, or until the dialog fails to start.
     */
    private boolean                                     __showingDialog                 = false;

    public EMLocationSetup(Activity activity , LocationRequest requiredGPSConfig, EMGPSListener.EMGPSStatusListener gpsStatusListener){
        __activity          = activity;
        __requiredGPSConfig = requiredGPSConfig;
        __gpsStatusListener = gpsStatusListener;
    }

    public void _CheckLocationConfig(EMGPSListener listener){
        // With no required request there is nothing to check, so both listeners hear true at once,
        // even if a dialog is still open.
        if (__requiredGPSConfig==null){
            if (listener!=null) listener.OnGPSReady(true);
            if (__gpsStatusListener!=null) __gpsStatusListener.OnGPSReady(true);
            return;
        }
        // A check made while the dialog is open is dropped, and neither listener is called.
        if (__showingDialog) return;
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest( __requiredGPSConfig );
        SettingsClient client = LocationServices.getSettingsClient(__activity.getApplicationContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(task1->{
            try {
                // getResult throws ApiException when the settings are not met, so the lines after
                // it run only on full success.
                LocationSettingsResponse response = task.getResult(ApiException.class);
                // All location settings are satisfied. The client can initialize location requests here.
                if (__gpsStatusListener!=null) __gpsStatusListener.OnGPSReady(true);
                if (listener!=null) listener.OnGPSReady(true);

            } catch (ApiException exception) {
                switch (exception.getStatusCode()) {
                    // Only the per-call listener hears false here; the status listener waits for
                    // the dialog result that reaches _CheckLocationPermissions.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.

                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            __showingDialog =true;
                            if (listener!=null) listener.OnGPSReady(false);
                            resolvable.startResolutionForResult(__activity, _REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException ignored) {
                            // No dialog, so no result will clear the flag.
                            __showingDialog = false;
                        } catch (ClassCastException ex){
                            // Ignore, should be an impossible error.
                        }
                        break;
                    // Both listeners hear false here. A status code other than these two cases
                    // reaches neither listener.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.

                        if (listener!=null) listener.OnGPSReady(false);
                        if (__gpsStatusListener!=null) __gpsStatusListener.OnGPSReady(false);
                        break;
                }
            }
        });
    }

    /**
     * Clears the dialog flag for any request code, so later checks can run again. Only a RESULT_OK
     * for the settings request reaches the status listener; a cancelled dialog notifies nobody.
     */
    public void _CheckLocationPermissions(int requestCode , int resultCode , Intent data ){
        __showingDialog = false;
        if (requestCode == _REQUEST_CHECK_SETTINGS ){
            boolean resultOk = (resultCode == Activity.RESULT_OK);
            EMDebug._W(getClass().getName(),"onActivityResult: requested GPS settings: Result:"+resultOk);
            if (resultOk && __gpsStatusListener!=null){
                __gpsStatusListener.OnGPSReady(true);
            }
        }
    }

    public final void _AddLocationListener(LocationCallback callback){
        // The GPSConfig is built once, and only when a required request exists; without one, no
        // updates are registered. _StopLocationUpdates and _GetCurrentPosition reuse the same
        // instance.
        if (__gpsConfig==null){
            if (__requiredGPSConfig==null){
                EMDebug._W(getClass().getName(),"No existe configuracion");
                return;
            } else {
                __gpsConfig = new GPSConfig( __activity.getApplicationContext() );
            }
        }
        if (ActivityCompat.checkSelfPermission(__activity.getApplicationContext(), _PERMISSION_ID) != PackageManager.PERMISSION_GRANTED) {
            EMDebug._W(getClass().getName(),"Sin permisos");
            return;
        }
        EMDebug._W(getClass().getName(),"Registering location listener");
        // The completion callback is empty, so this method never reports whether registration
        // succeeded or failed.
        __gpsConfig._AddLocationUpdatesListener(__requiredGPSConfig,callback , (success, error) -> { });
    }

    public final void _StopLocationUpdates(LocationCallback callback){
        // If no updates were ever registered, no GPSConfig exists and only a warning is logged.
        if (__gpsConfig!=null) {
            EMDebug._W(getClass().getName(),"Stopping location listener");
            __gpsConfig._StopLocationUpdates(callback);
        } else {
            EMDebug._W(getClass().getName(),"null config");
        }
    }

    public final void _GetCurrentPosition(OnCompleteListener<Location> listener){
        if (ActivityCompat.checkSelfPermission(__activity.getApplicationContext(), _PERMISSION_ID) != PackageManager.PERMISSION_GRANTED) {
            EMDebug._W(getClass().getName(),"Sin permisos");
            return;
        }
        if (__gpsConfig!=null){
            __gpsConfig._GetPosition(listener);
        } else {
            // With no shared GPSConfig yet, a throwaway instance serves this one read and is not
            // kept.
            new GPSConfig( __activity.getApplicationContext() )._GetPosition(listener);
        }
    }

    /**
     * Returns null when the permission is missing; otherwise returns whatever GPSConfig gives
     * back.
     */
    public final Location _GetCurrentPosition(){
        if (ActivityCompat.checkSelfPermission(__activity.getApplicationContext(), _PERMISSION_ID) != PackageManager.PERMISSION_GRANTED) {
            EMDebug._W(getClass().getName(),"Sin permisos");
            return null;
        }
        if (__gpsConfig!=null){
            return __gpsConfig._GetPosition();
        } else {
            return new GPSConfig(__activity.getApplicationContext())._GetPosition();
        }
    }

    /* ************************************************************************************* */
    // LISTENERS

    @Override
    public void _OnPermissionGranted(String permission,boolean isManifest) {
        // Any granted permission starts a settings check with no per-call listener, so only the
        // status listener hears the outcome.
        _CheckLocationConfig(null);
    }

    @Override
    public void _OnPermissionRejected( String permissionId ) {

    }
}
