package au.ixvito;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.debug.EMDebug;

import com.google.android.gms.location.LocationResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Receives location results from a worker, stores each fix in a local table and broadcasts it.
 * Instances that also implement AUILocationUploader then send pending rows to the GPS URL.
 */
public class AULocationCollector extends AUWorkerEvents<LocationResult> {

	public static final String _LOCATION_UPDATE = AULocationCollector.class.getName() + "_LOCATION_UPDATE";

	private static final SimpleDateFormat __FMT;
	static { __FMT = new SimpleDateFormat("yyyyMMddHHmmss"); __FMT.setTimeZone(TimeZone.getTimeZone("UTC")); }

	protected static final String _TABLE_NAME;
	static { _TABLE_NAME = "AULocationCollector"; }

	protected double __currentLat;
	protected double __currentLon;

	protected final HashMap<String, String> __currentGpsInfo = new HashMap<>();

	private final Context __ctx;
	protected final HashMap<String, String> __tableFields;
	private final String[] __tableColumns;
	protected final AUILocationUploader __uploader;
	private final String __gpsUrl;
	private boolean __uploadCurrent = false;

	public AULocationCollector(Context context) {
		super(context);
		__ctx = context;
		__tableFields = GetTableFields();
		// Columns are saved in this key order, taken once from the field map.
		__tableColumns = __tableFields.keySet()
				.toArray(new String[0]);
		EMLocalRequest._CreateTable(_TABLE_NAME, __tableFields);
		// Uploading is enabled only when this instance itself implements AUILocationUploader.
		// Plain collectors keep both the uploader and the URL null.
		__uploader = this instanceof AUILocationUploader ? (AUILocationUploader) this : null;
		if (EMGeneralInfo._GPS_URL == null || __uploader == null)
			__gpsUrl = null;
		else
			__gpsUrl = EMGeneralInfo._GPS_URL.startsWith("http") ? EMGeneralInfo._GPS_URL : EMGeneralInfo._BASE_URL + EMGeneralInfo._GPS_URL;
	}

	private String __savedIMEI;

	@Override
	public boolean _OnData(LocationResult data, AUWorker<LocationResult> worker) {
		// Cleared first, so a result without a location leaves no stale coordinates or broadcast
		// data.
		__currentGpsInfo.clear();
		__currentLat = 0;
		__currentLon = 0;
		final Location location = data.getLastLocation();
		// With no fix nothing is saved, but pending rows still get an upload attempt. Returning
		// false makes the worker end as failed.
		if (location == null) {
			UploadLocation();
			return false;
		}
		final HashMap<String, String> map = new HashMap<>();
		final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		final Intent batteryStatus = __ctx.registerReceiver(null, filter);
		final int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
		final int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
		// Percentage from level over scale, e.g. 45 of 50 gives 90.0.
		final float battery = (float)level / scale * 100.0f;
		__currentLat = location.getLatitude();
		__currentLon = location.getLongitude();

		map.put("f_gps_accuracy", String.format("%s", location.getAccuracy()));
		map.put("i_gps_date", String.format("%s", location.getTime()));
		map.put("d_latitude", String.format("%s", __currentLat));
		map.put("d_longitude", String.format("%s", __currentLon));
		map.put("d_altitude", String.format("%s", location.getAltitude()));
		map.put("i_speed", String.format("%s", location.getSpeed()));
		map.put("i_bearing", String.format("%s", location.getBearing()));
		map.put("i_battery", String.format("%s", battery));

		final boolean result = SaveGPSInfo(map);
		NotifyGPSBroadcastUpdate(_LOCATION_UPDATE);
		if (__uploader != null)
			UploadLocation();
		return result;
	}

	private void UploadLocation() {
		if (EMGeneralInfo._GPS_URL == null || EMGeneralInfo._GPS_URL.length() == 0)
			return;
		EMDebug._I("Upload current:" + __uploadCurrent);
		// Picks at most two unsent rows. The order flips on each call, so one call sends the
		// oldest pending rows and the next sends the newest, letting fresh fixes go out while a
		// backlog drains.
		final List<HashMap<String, String>> list = EMLocalRequest._Load(_TABLE_NAME, "*", new String[0], "WHERE b_sent =0 ORDER BY i_id " + (__uploadCurrent ? "DESC" : "ASC") + " LIMIT 2");
		// Flipped before the empty and uploader checks, so the direction alternates even when
		// nothing is sent.
		__uploadCurrent = ! __uploadCurrent;
		if (list == null || list.size() == 0 || __uploader == null)
			return;
		final List<HashMap<String, Object>> params = __uploader._OnBuildParams(list);
		if (params == null)
			return;
		new EMNetJsonRequest<String, HashMap<String, Object>>(__gpsUrl)._DoInBackground((data, contentType, requestId, error) -> {
			final String answer = data != null ? (String) data.values().iterator().next() : null;
			EMDebug._D("GPS Upload answer:" + answer);
			// Rows are marked sent only when the first answer value is exactly "1". Any other
			// reply, or none, leaves them pending for a later call.
			if (answer != null && answer.equals("1")) {
				final String dateStr = __FMT.format(new Date());
				// ids joined so the single WHERE clause matches every uploaded row
				final String idsClause = list.stream()
						.map(item -> item.get("i_id"))
						.collect(Collectors.joining("' OR i_id = '"));
				// For ids 7 and 9 the clause becomes WHERE i_id ='7' OR i_id = '9'.
				EMLocalRequest._Perform(String.format("UPDATE %s SET " +
								"b_sent= '1', " +
								"dt_send_time = '%s' " +
								"WHERE i_id ='%s'"
						, _TABLE_NAME
						, dateStr
						, idsClause
				));
			}
			return answer;
		})._Build(params);
	}

	/**
	 * The IMEI is looked up once, then cached.
	 */
	public String GetIMEI() {
		if (__savedIMEI == null)
			__savedIMEI = EMGeneralInfo._FindIMEI(__ctx);
		return __savedIMEI;
	}

	/**
	 * Subclass hook. It may edit the passed copy in place, and emptying the copy skips saving it.
	 * A non-null return is saved as an extra row ahead of the copy.
	 */
	protected HashMap<String, String> OnSaveGPS(Map<String, String> map) { return null; }

	protected HashMap<String, String> GetTableFields() {
		final HashMap<String, String> map = new HashMap<>();
		map.put("i_id", "INTEGER PRIMARY KEY");
		map.put("f_gps_accuracy", "FLOAT");
		map.put("i_gps_date", "INTEGER");
		map.put("d_latitude", "TEXT");
		map.put("d_longitude", "TEXT");
		map.put("d_altitude", "DOUBLE");
		map.put("i_speed", "INTEGER");
		map.put("i_bearing", "INTEGER");
		map.put("i_battery", "INTEGER");
		map.put("dt_send_time", "TEXT DEFAULT NULL");
		map.put("b_sent", "BOOLEAN DEFAULT 0");
		return map;
	}

	protected final boolean SaveGPSInfo(HashMap<String, String> map) {
		// The broadcast data takes the values as given, before the hook can change the copy.
		__currentGpsInfo.putAll(map);
		final HashMap<String, String> local = new HashMap<>(map);
		final HashMap<String, String> netData = OnSaveGPS(local);
		final List<HashMap<String, String>> forSaving = new ArrayList<>();
		if (netData != null)
			forSaving.add(netData);
		if (local.size() > 0)
			forSaving.add(local);

		EMDebug._D(map.toString());
		// True when there was nothing to save or when the save returned null.
		return forSaving.size() == 0 || EMLocalRequest._SaveV2(_TABLE_NAME, forSaving, __tableColumns) ==  null;
	}

	public static List<HashMap<String, String>> _ObtainPosition(Long dateTime) {
		if (dateTime == null)
			return _ObtainPosition();
		// Rows with a GPS time after the given value, newest first. A null value falls back to the
		// latest row only.
		return EMLocalRequest._Load(_TABLE_NAME,"i_gps_date, d_altitude, d_latitude, d_longitude", new String[0], "WHERE i_gps_date > " + dateTime + " ORDER BY i_id DESC");
	}

	public HashMap<String, String> _GetLastKnownLocation() {
		final List<HashMap<String, String>> list = _ObtainPosition();
		return list != null ? list.get(0) : null;
	}
	public static List<HashMap<String, String>> _ObtainPosition() {
		return EMLocalRequest._Load(_TABLE_NAME,"i_gps_date, d_altitude, d_latitude, d_longitude", new String[0], "ORDER BY i_id DESC LIMIT 1");
	}

	protected final void NotifyGPSBroadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		// Only the location-update action carries the current fix, stored under the action name.
		if (_LOCATION_UPDATE.equals(action))
			intent.putExtra(action, __currentGpsInfo);
		__ctx.sendBroadcast(intent);
	}


}
