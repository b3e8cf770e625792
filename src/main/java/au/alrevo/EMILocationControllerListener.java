/*
 * Requests the current location and delivers it through a completion listener.
 */
package au.alrevo;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;

public interface EMILocationControllerListener {
    void _GetCurrentPosition(final OnCompleteListener<Location> listener);
}
