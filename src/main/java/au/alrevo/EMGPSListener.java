/*
 * Callbacks for location readiness; the status variant also supplies the LocationRequest a screen
 * requires.
 */
package au.alrevo;

import com.google.android.gms.location.LocationRequest;

public interface EMGPSListener {
    void OnGPSReady(boolean activate);

    interface EMGPSStatusListener extends EMGPSListener {
        LocationRequest GetDesiredConfig();
    }
}
