package au.ixvito;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Collector that builds the upload payload: one "Tramas" entry holding one comma-separated line
 * per pending row.
 */
public class AULocationUploader extends AULocationCollector implements AUILocationUploader {

	private static final SimpleDateFormat __FMT;
	static { __FMT = new SimpleDateFormat("yyyyMMddHHmmss"); __FMT.setTimeZone(TimeZone.getTimeZone("UTC")); }

	public AULocationUploader(Context context) {
		super(context);
	}

	@Override
	public List<HashMap<String, Object>> _OnBuildParams(List<HashMap<String, String>> data) {
		final String imei = GetIMEI();
		final List<String> gpsData = new ArrayList<>(data.size());
		// One send time is shared by every line in a batch.
		final String nowString =  __FMT.format(new Date());
		for (final HashMap<String, String> item : data)
			gpsData.add(GetGpsString(item, nowString, imei));
		final HashMap<String, Object> params = new HashMap<>();
		params.put("Tramas", gpsData.toArray(new String[data.size()]));
		final List<HashMap<String, Object>> allParams = new ArrayList<>();
		allParams.add(params);

		return allParams;
	}

	private String GetGpsString(HashMap<String, String> item, String nowString, String imei) {
		final String strTime = item.get("i_gps_date");
		// i_gps_date holds the fix time in epoch milliseconds and is reformatted as UTC
		// yyyyMMddHHmmss. A non-numeric value throws NumberFormatException.
		final String gpsDateString = __FMT.format(new Date(Long.parseLong(strTime)));
		// Thirty fields in a fixed order, and the row's i_id is always last. Empty strings keep
		// their field position empty.
		return String.format("+RESP:%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s," +
						"%s"
				, "GTERI"
				, "208504"
				, imei
				, "ANDROID"
				, "00000002"
				, ""
				, "10"
				, "1"
				, "1"
				, item.get("i_speed")
				, item.get("i_bearing")
				, item.get("d_altitude")
				, item.get("d_longitude")
				, item.get("d_latitude")
				, gpsDateString
				, ""
				, ""
				, ""
				, ""
				, ""
				, "0"
				, "0"
				, ""
				, ""
				, item.get("i_battery")
				, "000000"
				, "0"
				, "0"
				, nowString
				, item.get("i_id")
		);
	}
}
