package au.ixvito;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import au.lorronia.GPSConfig;
import au.debug.EMDebug;

import com.quametro.android_utilities.R;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;

/**
 * Requests high-accuracy location updates and passes each result to its event listener.
 */
public class AULocationWorker extends AUWorker<LocationResult>{

	private static LocationResult __LAST_RESULT;

	protected GPSConfig __gpsConfig;

	public AULocationWorker(Context context, String eventName, String nodeKey, AUWorkerEvents<LocationResult> eventListener) {
		super(context, eventName, nodeKey, eventListener);

	}

	public static LocationRequest _GetLocationRequest(Context context) {
		final Resources resources = context.getResources();
		final int update = resources.getInteger(R.integer.em_gps_position_rate);
		resources.getInteger(R.integer.em_gps_position_rate_max);
		// The rate resource is in seconds, e.g. 30 becomes an interval of 30000 ms.
		return new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, update * 1000L).build();
	}

	protected LocationRequest GetLocationRequest() {
		return _GetLocationRequest(getApplicationContext());
	}

	@Override
	protected void onCreate() {
		// Creating the worker starts collection right away.
		run();
	}

	@Override
	public void run() {
		EMDebug._I("Running location worker");
		// Without fine location permission the worker fails at once and never registers for
		// updates.
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			NotifyError();
			return;
		}

		EMDebug._I("onCreate");
		__gpsConfig = new GPSConfig(getApplicationContext());
		final LocationRequest request = GetLocationRequest();
		if (request != null)
			__gpsConfig._AddLocationUpdatesListener(request, __callback, (status, ex) -> {
				EMDebug._I("GPS collection status:" + (int) status);
				if (ex != null) {
					ex.printStackTrace();
					NotifyError();
				}
			});
	}

	private final LocationCallback __callback = new LocationCallback() {
		@Override
		public void onLocationResult(@NonNull LocationResult locationResult) {
			// Kept static, so _GetLastPosition reads the latest result from any instance.
			__LAST_RESULT = locationResult;
			// A false return from the listener, such as for a result without a location, ends the
			// worker as failed.
			if (__eventListener != null && ! __eventListener._OnData(locationResult, AULocationWorker.this))
				NotifyError();
		}
	};

	@Override
	protected void onDestroy() {
		EMDebug._W("On destroy location");
		// Null when run stopped at the permission check, so there are no updates to remove.
		if (__gpsConfig != null)
			__gpsConfig._StopLocationUpdates(__callback);
		super.onDestroy();
	}

	private void NotifyError() {
		// The failure is recorded before onDestroy stops the updates.
		__failure = new Exception();
		onDestroy();
	}

	public static double[] _GetLastPosition() {
		// Null until the first result arrives, and while the latest result holds no location.
		if (__LAST_RESULT == null || __LAST_RESULT.getLastLocation() == null)
			return null;
		return new double[]{
				__LAST_RESULT.getLastLocation().getLatitude(),
				__LAST_RESULT.getLastLocation().getLongitude()
		};
	}

}
