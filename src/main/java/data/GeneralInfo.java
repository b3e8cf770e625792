/*
 * Stores the signed-in user's data in one private SharedPreferences file and offers static helpers
 * around it. The JavaScript bridge writes the login values here and reads them back.
 * _GetFirebaseTokenParams turns the stored ids into a token-upload payload. Other helpers clear
 * notifications, describe the device and post an open/close event with coordinates. The two static
 * parameter maps are shared app-wide; they are set from the web page and cleared on logout, and
 * _SendLogOpenCloseAPP does nothing when given null.
 */
package data;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMNetJsonRequest;

import com.quametro.sendarutas.BuildConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Data</p>
 *
 * @summary Information of app.
 **/
public class GeneralInfo {

    /**
     * Every helper uses this one file, holding the keys user, pass, userID and IdAsignacion.
     */
    private static final String NAME_PREFERENCES = "UserData";

    public static final String _BASE_URL = BuildConfig._BASE_URL;
    /**
     * With the configured base this gives the base URL plus "/MMovilJS/", so endpoint paths are
     * appended without a leading slash.
     */
    public static final String _MOBILE_URL = _BASE_URL + "/MMovilJS/";

    /**
     * Reported to the web page as mobileType.
     */
    public static final int MobileType = 2;

    /**
     * Null means no open/close event should be logged; logout resets both.
     */
    public static Map<String, Object> _paramsForCloseApp;
    public static Map<String, Object> _paramsForOpenApp;
    /**
     * GET PREFERENCE VALUE
     *
     * @param ctx   Context object
     * @param key   Key of value
     * @return String
     */
    public static String GetPreferencesValue(Context ctx, String key){
        SharedPreferences sharePref = ctx.getSharedPreferences(NAME_PREFERENCES, ctx.MODE_PRIVATE);
        // Returns null when the key was never saved, so callers must check before parsing.
        return sharePref.getString(key, null);
    }

    /**
     * SAVE PREFERENCE VALUE
     *
     * @param ctx   Context object
     * @param key   Key of value
     * @param value Value of key
     * */
    public static void SavePreferencesData(Context ctx, String key, String value){
        SharedPreferences sharePref = ctx.getSharedPreferences(NAME_PREFERENCES, ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored before this returns; the remove
        // helpers below use apply, which writes in the background.
        editor.commit();
    }

    /**
     * REMOVE PREFERENCE VALUE
     *
     * @param ctx   Context object
     * */
    public static void RemovePreferencesData(Context ctx){
        SharedPreferences sharePref = ctx.getSharedPreferences(NAME_PREFERENCES, ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.remove("user");
        editor.remove("pass");
        editor.remove("IdAsignacion");
        // The userID key survives this; RemoveUserID clears it separately.
        editor.commit();
    }

    /**
     * REMOVE USER ID
     *
     * @param ctx Context
     *  */
    public static void RemoveUserID(Context ctx){
        SharedPreferences.Editor editor = ctx.getSharedPreferences(NAME_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.remove("userID");
        editor.apply();
    }

    /**
     * GET FIREBASE TOKEN PARAMS
     *
     * @param ctx       Context object
     * */
    public static HashMap<String, Object> _GetFirebaseTokenParams(Context ctx){
        String _userID = GeneralInfo.GetPreferencesValue(ctx, "userID");
        String _user = GeneralInfo.GetPreferencesValue(ctx, "user");
        int userID;

        HashMap<String, Object> _data = null;

        // Both ids must be stored, otherwise the method returns null.
        if(_userID != null && _user != null){
            // userID is saved from a Gson number's toString, such as "42.0", so it is parsed as a
            // double and truncated to 42.
            userID = (int)Double.parseDouble(_userID);

            _data = new HashMap<>();
            _data.put("IdUsuario", userID);
            _data.put("TokenTelefono", EMGeneralInfo.GetUUID(ctx));
        }

        return  _data;
    }

    public static void _RemoveAssignId(Context ctx){
        SharedPreferences.Editor editor = ctx
                .getSharedPreferences(NAME_PREFERENCES, Context.MODE_PRIVATE)
                .edit();

        editor.remove("IdAsignacion");
        editor.apply();
    }

    public static String _DeviceInfo(){
        return android.os.Build.MANUFACTURER + " " +
                android.os.Build.MODEL + ", Android " + android.os.Build.VERSION.RELEASE;
    }

    public static void _ClearNotitifications(Context ctx, String channelId){
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null){
            // With a channel id, only notifications whose tag equals it are cancelled, using that
            // tag and each notification's id; with null, every notification of the app is
            // cancelled.
            if(channelId != null){
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                for (StatusBarNotification notification: notifications) {
                    if(channelId.equals(notification.getTag())){
                        notificationManager.cancel(channelId, notification.getId());
                    }
                }
            }else{
                notificationManager.cancelAll();
            }
        }

    }

    public static void _SendLogOpenCloseAPP(Map<String, Object> _params, double _Lat, double _Long){
        if(_params == null) return;

        // The caller's map is changed in place, so the coordinates stay in it after this call.
        _params.put("Latitud", _Lat);
        _params.put("Longitud", _Long);

        EMNetJsonRequest<Integer, HashMap<String, Object>> _log = new EMNetJsonRequest<>(_MOBILE_URL + "ModuloMovimiento/NuevoMovimientoEstadisticaV2");

        // A null result maps to 0; otherwise the response's Resultado value is parsed as an int,
        // and 0 is also set as the default result.
        _log._DoInBackground((_result, _contentType, _requestId, _error) -> {
            if(_result == null) return 0;

            return Integer.parseInt(_result.get("Resultado").toString());
        }

        )._SetDefaultResult(0)._Build(_params);
    }
}
