package au.lorronia;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import au.debug.EMDebug;

import com.quametro.android_utilities.R;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Process-wide static holder for app configuration plus helpers for device id, connectivity, unit
 * conversion, ISO dates and SharedPreferences. Every field is static, so whichever of _Setup or
 * _SetConfigInfo runs last decides the values.
 */
public class EMGeneralInfo
{
	
	private static final String __IMEI_LABEL="__IMEI_LABEL";
	private static Map<String, String> __InfoConfigApp;

	private static String __IMEI;
	public static String _APP_ID;
	public static String _VESION_APP_NAME ="";
	public static String _WEB_APP_URL="";
	public static String _DATABASE_VERSION="1";
	public static int _REQUEST_TIMEOUT_READ;
	public static String _LOG_SERVER;
	public static String _IMEI_NAME;
	public static String _IMEI_TEST;
	public static String _BASE_URL;
	public static String _GPS_URL;
	public static String _APP_NAME;
	public static String _FIREBASE_TOKEN_URL;
	public static String _FIREBASE_TOKEN_NAME;
	public static String _FIREBASE_TOKEN_NAME_LAST;
	public static String _BASE_WSS;

	public static void _Setup(Context __context)
	{
		_APP_NAME = __context.getString(R.string.app_name);

		// A map given earlier to _SetConfigInfo takes precedence over string resources on every
		// later _Setup. _APP_NAME always comes from resources.
		if(__InfoConfigApp!=null)
		{
			_SetConfigInfo(__InfoConfigApp);
		}
		else
		{
			_APP_ID 				= __context.getString(R.string.app_id);
			_DATABASE_VERSION 		= __context.getString(R.string.database_version );
			// Integer.parseInt throws NumberFormatException on a non-integer resource, which
			// aborts _Setup before the version name and EMLocalRequest setup.
			_REQUEST_TIMEOUT_READ 	= Integer.parseInt(__context.getString(R.string.request_timeout_read));
			_LOG_SERVER 			= __context.getString(R.string.log_server );
			_IMEI_NAME 				= __context.getString(R.string.imei_name);
			_IMEI_TEST 				= __context.getString(R.string.imei_test);
			_BASE_URL 				= __context.getString(R.string.base_url);
			_GPS_URL 				= __context.getString(R.string.gps_url);
			_FIREBASE_TOKEN_URL		= __context.getString(R.string.firebase_token_url);
			_FIREBASE_TOKEN_NAME	= __context.getString(R.string.firebase_token_name);
			_FIREBASE_TOKEN_NAME_LAST= __context.getString(R.string.firebase_token_name_last);
			_BASE_WSS= __context.getString(R.string.base_wss);
			// The version code is appended with no separator between the two strings.
			_WEB_APP_URL=__context.getString(R.string.web_app_url)+__context.getString(R.string.web_version_code);
		}

		try 
		{
			// On NameNotFoundException the error is only logged and _VESION_APP_NAME keeps its
			// previous value, initially "".
			_VESION_APP_NAME = __context.getPackageManager().getPackageInfo(__context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException __e) 
		{EMDebug._E(__e,null);}


		// This runs only after every field above has been assigned.
		EMLocalRequest._Setup(__context);
	}  

	/**
	 * The map is kept so a later _Setup reapplies it instead of the resources. Missing keys set
	 * their fields to null, except the timeout and web app URL, which keep their previous values.
	 */
	public static void _SetConfigInfo(Map<String, String> _InfoConfigApp){
		__InfoConfigApp=_InfoConfigApp;

		_APP_ID 				= _InfoConfigApp.get("app_id");
		_DATABASE_VERSION 		= _InfoConfigApp.get("database_version" );
		if(_InfoConfigApp.containsKey("request_timeout_read"))
			_REQUEST_TIMEOUT_READ 	= Integer.parseInt(_InfoConfigApp.get("request_timeout_read"));
		_LOG_SERVER 			= _InfoConfigApp.get("log_server" );
		_IMEI_NAME 				= _InfoConfigApp.get("imei_name");
		_IMEI_TEST 				= _InfoConfigApp.get("imei_test");
		_BASE_URL 				= _InfoConfigApp.get("base_url");
		_GPS_URL 				= _InfoConfigApp.get("gps_url");
		_FIREBASE_TOKEN_URL		= _InfoConfigApp.get("firebase_token_url");
		_FIREBASE_TOKEN_NAME	= _InfoConfigApp.get("firebase_token_name");
		_FIREBASE_TOKEN_NAME_LAST= _InfoConfigApp.get("firebase_token_name_last");
		_BASE_WSS= _InfoConfigApp.get("base_wss");
		if(_InfoConfigApp.containsKey("web_app_url"))
				_WEB_APP_URL=_InfoConfigApp.get("web_app_url") + _InfoConfigApp.get("web_version_code");

	}

	/**
	 * Lookup order is the in-memory cache, then the default preferences, then _IMEI_TEST, then
	 * GetUUID. A value already stored in preferences therefore wins over _IMEI_TEST.
	 */
	public static String _FindIMEI(Context __ctx)
	{
		if(__IMEI!=null)return __IMEI;


		__IMEI = PreferenceManager.getDefaultSharedPreferences(__ctx).getString(__IMEI_LABEL, null);
		if(__IMEI!=null)return __IMEI;

		// The test id is cached in memory only and never written to preferences.
		if(_IMEI_TEST!=null&&_IMEI_TEST.length()>0){
			EMDebug._W("Using debug IMEI:"+_IMEI_TEST);
			__IMEI= _IMEI_TEST;

			return __IMEI;
		}
		// GetUUID returns null only when no context can be found. Nothing is stored then, and
		// __IMEI stays null, so the next call retries.
		__IMEI = GetUUID(__ctx);
		if(__IMEI!=null)
			PreferenceManager.getDefaultSharedPreferences(__ctx).edit().putString(__IMEI_LABEL,  __IMEI).apply();

		EMDebug._I("new IMEI: " + __IMEI );

		return __IMEI;

	}

	/**
	 * Types are tried in order and the first connected one wins. Called with no types, this
	 * returns false.
	 */
	public static boolean _IsInternetConnectionAvailable(final Context _ctx, final int... _connectivityTypes){
		for(int _type : _connectivityTypes){
			if(_IsNetworkConnected(_ctx,_type)) return true;
		}
		return false;
	}


	// _connectivityType: 1 = wifi, 2 = cellular; any other value is reported as not connected
	public static boolean _IsNetworkConnected(final Context _ctx, int _connectivityType){
		if(_connectivityType<1 || _connectivityType>2) return false;
		ConnectivityManager cm =
				(ConnectivityManager)_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm==null) return false;

		// Only the active network is checked, so asking for wifi gives false while cellular is the
		// active transport, even if wifi is up. With no active network, the capabilities are null
		// and the result is false.
		final Network network = cm.getActiveNetwork();
		final NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

		return capabilities != null && capabilities.hasTransport(_connectivityType==1 ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
	}

	/**
	 * Always returns true. Delivery is not reported, and SmsManager throws on an empty destination
	 * or text.
	 */
	public static boolean _SendSMS(String phone, String text)
	{
		SmsManager  smsMgrVar =  SmsManager.getDefault();
		smsMgrVar.sendTextMessage(phone, null, text, null, null);

        return true;
	}




	public static int _GetHeightStatusBar(Context context)
	{
		// getIdentifier returns 0 when the dimension is absent, and getDimensionPixelSize(0) then
		// throws Resources.NotFoundException.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return PxToDp(context.getResources().getDimensionPixelSize(resourceId),context);
	}

	@Deprecated
	public static int PxToDp(int __px, Context __context)
	{
		// Uses the system density, not the context's, and truncates toward zero. For example, 63
		// px at density 2.625 gives 24 dp.
		return (int) (__px / Resources.getSystem().getDisplayMetrics().density);
	}

	public static int _Px2Dp(int __px, Context __context)
	{
		// Same as PxToDp. For example, 100 px at density 3.0 gives 33 dp, not 33.3.
		return (int) (__px / Resources.getSystem().getDisplayMetrics().density);
	}

	@Deprecated
	public static String GetISODate()
	{
		Date date = new Date();

		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
		df.setTimeZone(tz);
		return df.format(date);
	}
	/**
	 * One shared formatter. SimpleDateFormat keeps mutable state, so calls from different threads
	 * must not overlap. Locale.ROOT keeps digits ASCII on any device locale.
	 */
	private static final DateFormat ISO_DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
	static
	{
		ISO_DF.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	public static   String _GetISODate()
	{
		return ISO_DF.format(new Date());

	}
	public static   String _DateToISO(Date date )
	{
		return ISO_DF.format(date);

	}
	/**
	 * The trailing Z is a literal, so input must end in Z and is always read as UTC. Unparseable
	 * input throws ParseException.
	 */
	public static Date _DateFromISO(String date ) throws ParseException {
		return ISO_DF.parse(date);

	}
	/**
	 * No time zone is set, so this formats in the device's default zone with a two-digit year.
	 */
	private static final DateFormat LOCAL_SHORT1 = new SimpleDateFormat("dd/MM/yy", Locale.ROOT);
	public static   String _DateToShort1(Date date )
	{
		return LOCAL_SHORT1.format(date);

	}

	private static String _EM_UUID;

	/**
	 * Returns the unique identifier for the device
	 *
	 * @param __ctx The context used to get the UUID
	 * @return a unique identifier for the device
	 */
	public static String GetUUID(Context __ctx)
	{


		if(_EM_UUID!=null){
			return _EM_UUID;
		}
		if(__ctx==null){
			__ctx = EMLocalRequest._GetContext();
		}
		if(__ctx==null) return _EM_UUID;

		SharedPreferences my_prefs = __ctx.getSharedPreferences("EMAPPData", Context.MODE_PRIVATE);
		_EM_UUID = my_prefs.getString("EM-deviceID", null);
		if (_EM_UUID == null) {
			_EM_UUID = UUID.randomUUID().toString();
			EMDebug._W("NEW UUID", _EM_UUID);
			SharedPreferences.Editor myEditPrefs = my_prefs.edit();
			myEditPrefs.putString("EM-deviceID", _EM_UUID);
			// commit writes synchronously, so the new id is on disk before it is returned.
			myEditPrefs.commit();
		}
		return _EM_UUID;


	}

	/**
	 *
	 * Returns the name of the classes in a given package.
	 *
	 * @param  context    The context to access the package
	 * @param  packageName the name of the package
	 * @return An array with the name of the classes in the package
	 */
	public static String[] _GetClassesOfPackage(Context context, String packageName)
	{
		// Scans only the app's own code path. An IOException yields an empty or partial array.
		ArrayList<String> classNames = new ArrayList<String>();
		try 
		{
			String packageCodePath = context.getPackageCodePath();
			DexFile df = new DexFile(packageCodePath);
			for (Enumeration<String> iter = df.entries(); iter.hasMoreElements();) 
			{
				String className = iter.nextElement();
				// The prefix match also admits sibling packages that merely share the prefix. Any
				// name containing "lambda" in any case is dropped.
				if (className.startsWith(packageName) && !className.toLowerCase().contains("lambda"))
				{
					// Keeps the text after the last dot, so nested classes come back as
					// Outer$Inner.
					String cleanClassName = 
							className.substring(
									className.lastIndexOf(".") + 1, className.length()
							);
					classNames.add(cleanClassName);
				}
			}
			df.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return classNames.toArray(new String[] {});
	}


	/**
	 * Returns the equivalent in pixels to the provided value in dp.
	 *
	 * @param context The context used to get the display metrics
	 * @param scaledPixel The value to convert
	 * @return a float yielding the equivalent value expressed in pixels
	 */
	public static float _Dp2Px(Context context, float scaledPixel) 
	{
		// Uses the context density. For example, 16 dp at 2.0 gives 32.0 px.
		return scaledPixel * context.getResources().getDisplayMetrics().density;
	}

    /**
     * The direct superclass of clazz must be parameterized, otherwise the cast throws
     * ClassCastException. Returns the first concrete type argument assignable to assignableClass,
     * skips type variables and parameterized arguments, and returns null when none match.
     */
    public static <T> Class<T> _GetGenericClass(Class<?> clazz, Class<?> assignableClass) {
        ParameterizedType pt = (ParameterizedType) clazz
                .getGenericSuperclass();
        for (Type type : pt.getActualTypeArguments()) {
			if (type instanceof Class) {
				final Class<T> t = (Class<T>) type;
				if (assignableClass.isAssignableFrom(t)) {
					return t;
				}
			}
        }

        return null;
    }

	/**
	 * Returns the equivalent in dp to the provided value in pixels.
	 *
	 * @param context The context used to get the display metrics
	 * @param pixelValue The value in pixels to convert
	 * @return a float yielding the equivalent value expressed in dp
	 */
	public static float _Px2DpFloat(float pixelValue, Context context) 
	{
		// Uses the system density and is not truncated. For example, 30 px at 1.5 gives 20.0 dp.
		return pixelValue / Resources.getSystem().getDisplayMetrics().density;
	}	

	/**
	 * Saves a Map<String,String> variable in Preferences
	 * @param __ctx Context, with this context we have access to the SharedPreferences
	 * @param tag Tag representing the data
	 * @param data Map<String,String> to be stored
	 */
	public static void _SaveMapStringInPreferences(Context __ctx, String tag, Map<String, String> data){
		SharedPreferences sharedPreferences = __ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();


		// Keys absent from data are left untouched in the file. apply writes asynchronously.
		for (String key : data.keySet().toArray(new String[0]))
			editor.putString(key, data.get(key));

		editor.apply();
	}

	/**
	 * Loads a HashMap<String,Object> variable from Preferences
	 * @param __ctx Context, with this context we have access to the SharedPreferences
	 * @param tag Tag representing the data
	 * @param var_names String list of the variable names to be loaded from the retrieved data
	 * @return HashMap<String,Object> Data with the variables loaded from the SharedPreferences file
	 */
	public static HashMap<String,Object> _LoadMapStringInPreferences(Context __ctx, String tag, String[] var_names){
		SharedPreferences sharedPreferences = __ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		HashMap<String,Object> result = new HashMap<>();

		for (String var_name: var_names){
			// Missing keys come back as "", so a missing key cannot be told apart from a stored
			// empty string.
			result.put(var_name, sharedPreferences.getString(var_name, ""));
		}

		return result;
	}

	/**
	 * Loads an String from the Shared Preferences
	 *
	 * @param __ctx Context, with this context we have access to the SharedPreferences
	 * @param tag Tag representing the data
	 * @param var_name Name of the variable to be loaded from Shared Preferences
	 * @return String variable with the content of the var from the SharedPreferences
	 */
	public static String _LoadStringInPreferences(Context __ctx, String tag, String var_name) {
		SharedPreferences sharedPreferences = __ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		return sharedPreferences.getString(var_name, null);
	}

	/**
	 * Loads an String from the Shared Preferences, if null then return default value defaultVal
	 *
	 * @param __ctx Context, with this context we have access to the SharedPreferences
	 * @param tag Tag representing the data
	 * @param var_name Name of the variable to be loaded from Shared Preferences
	 * @param defaultVal default value to return if field is null
	 * @return String variable with the content of the var from the SharedPreferences
	 */
	public static String _LoadStringInPreferencesWithDefault(Context __ctx, String tag, String var_name, String defaultVal) {
		SharedPreferences sharedPreferences = __ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		return sharedPreferences.getString(var_name, defaultVal);
	}

	/**
	 * Saves a String variable in Preferences
	 * @param __ctx Context, with this context we have access to the SharedPreferences
	 * @param tag Tag representing the data
	 * @param var_name Name of the variable to be stored
	 * @param var Value of the variable to be stored
	 */
	public static void _SaveStringInPreferences(Context __ctx, String tag, String var_name, String var) {
		SharedPreferences sharedPreferences = __ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(var_name, var);
		editor.apply();
	}

	/**
	 * Removes all the values from the Shared Preferences file
	 * @param __ctx Context, with this context we have access to the SharedPreferences
	 * @param tag the tag of the Preferences file
	 */
	public static void _ClearPreferencesFromTag(Context __ctx, String tag){
		SharedPreferences sharedPreferences = __ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		sharedPreferences.edit().clear().apply();
	}

	/**
	 * Removes the value of a specific field from the Shared Preferences file
	 * @param __ctx Context, with this context we have access to the SharedPreferences
	 * @param tag the tag of the Preferences file
	 * @param field the name of the field to remove
	 */
	public static void _ClearPreferencesFromField(Context __ctx, String tag, String field){
		SharedPreferences sharedPreferences = __ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		sharedPreferences.edit().remove(field).apply();
	}

	/**
	 * A null id cancels every notification of the app. Otherwise only notifications whose tag
	 * equals _classId are cancelled, and untagged ones stay.
	 */
	public static void _ClearNotitifications(final Context _ctx, final String _classId){
		final NotificationManager __NManager = (NotificationManager) _ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (__NManager == null) return;
		if(_classId==null) {
			__NManager.cancelAll();
			return;
		}
		final StatusBarNotification[] notifications =__NManager.getActiveNotifications();
		for (StatusBarNotification notification : notifications) {
			if(notification.getTag()==null || !notification.getTag().equals(_classId))continue;
			__NManager.cancel(_classId, notification.getId());
		}

	}
}
