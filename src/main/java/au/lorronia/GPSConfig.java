/*
 * Wraps the fused location provider for one context, starting and stopping location updates
 * through a callback and reading the last known location either asynchronously or by blocking. The
 * updates, start and position calls declare SecurityException, thrown when location permission is
 * missing.
 */
package au.lorronia;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GPSConfig
{
	private final Context __context;
	private final FusedLocationProviderClient locationClient;

	public GPSConfig (Context ctx)
	{
		__context = ctx;
		locationClient = LocationServices.getFusedLocationProviderClient (ctx);
	}


	public interface IGPSConfigStatus
	{
		/**
		 *
		 * @param status 1 when the request succeeds, 0 when it fails
		 * @param error error exception
		 */
		void _OnStatusChanged (byte status, Exception error);
	}

	public void _AddLocationUpdatesListener (LocationRequest locationRequest,
											 LocationCallback locationCallback,
											 IGPSConfigStatus status)
			throws SecurityException
	{
		// Stopping these updates later needs this same callback instance passed to
		// _StopLocationUpdates.
		Task<Void> task = locationClient.requestLocationUpdates (locationRequest, locationCallback, null);

		if (status != null)
		{
			task
					.addOnSuccessListener ((complete) -> status._OnStatusChanged ((byte)0x01, null))
					.addOnFailureListener ((err) -> status._OnStatusChanged ((byte)0x00, err));

		}
	}

	public void _StopLocationUpdates (LocationCallback locationCallback)
	{
		locationClient.removeLocationUpdates (locationCallback);
	}

	public void _GetPosition (OnCompleteListener<Location> callBack) throws SecurityException
	{
		locationClient.getLastLocation ().addOnCompleteListener (callBack);
	}

	public Location _GetPosition () throws SecurityException
	{
		// Blocks on the last-location task, so it must run off the main thread, where Tasks.await
		// throws. That and any other failure are caught and give null, as does a device with no
		// known location.
		Task<Location> task = locationClient.getLastLocation ();
		Location location = null;

		try{
			location = Tasks.await (task);
		} catch (Exception exc) {
			exc.printStackTrace ();
		}

		return location;
	}
}
