package au.alrevo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import au.brivono.EMLocationSetup;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;

/**
 * Controlador para obtener la posición actual del usuario en cualquier fragmento o screen.
 * Es un PermissionsController que registra el permiso ACCESS_FINE_LOCATION, asociado al
 * EMLocationSetup que gestiona la localización.
 * Si la pantalla implementa EMGPSListener.EMGPSStatusListener, se usa como listener del estado
 * del GPS y su GetDesiredConfig() como configuración requerida:
 *  >  __requiredGPSConfig
 *  >  __gpsStatusListener
 * Las actualizaciones continuas de localización se registran y se quitan mediante
 * AddLocationListener y StopLocationUpdates, pasando el callback de quien las vaya a usar.
 */
public class EMLocationController
        extends EMPermissionsController
        implements EMILocationControllerListener {

    private EMGPSListener.EMGPSStatusListener __gpsStatusListener = null;
    private LocationRequest __requiredGPSConfig = null;
    private EMLocationSetup __locationSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(
                this instanceof EMGPSListener.EMGPSStatusListener
        ) {
            __gpsStatusListener = (EMGPSListener.EMGPSStatusListener) this;
            __requiredGPSConfig = __gpsStatusListener.GetDesiredConfig();
        }

        __locationSetup = new EMLocationSetup(this, __requiredGPSConfig, __gpsStatusListener);
        RegisterPermission(Manifest.permission.ACCESS_FINE_LOCATION, __locationSetup);
    }

    protected void AddLocationListener(LocationCallback listener) {
        __locationSetup._AddLocationListener(listener);
    }

    protected void StopLocationUpdates(LocationCallback listener) {
        __locationSetup._StopLocationUpdates(listener);
    }

    /**
     * Obtiene la posición actual del usuario a través de EMLocationSetup.
     * @param listener Callback que el listener de localización ejecuta cuando termina.
     */
    @Override
    @SuppressLint("MissingPermission")
    public final void _GetCurrentPosition(final OnCompleteListener<Location> listener) {
        __locationSetup._GetCurrentPosition(listener);
    }

    /**
     * Se obtiene la posición sin un listener, a través de EMLocationSetup. Para asegurarse de
     * tener una posición actualizada se debe usar _GetCurrentPosition con listener.
     * @return La posición que devuelve EMLocationSetup.
     */
    public final Location _GetCurrentPosition() {
        return __locationSetup._GetCurrentPosition();
    }

    public void _CheckLocationConfig(EMGPSListener listener) {
        __locationSetup._CheckLocationConfig(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        __locationSetup._CheckLocationPermissions(requestCode, resultCode, data);
    }

}
