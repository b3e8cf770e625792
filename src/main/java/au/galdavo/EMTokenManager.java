/*
 * Keeps the Firebase messaging token in default SharedPreferences and uploads it to a server.
 * Three keys are used: the current token, the previous token, and an uploaded flag. onHandleIntent
 * and EMNotificationListener.onNewToken both pass new tokens to TokenInit. TokenInit shifts the
 * old token to the "last" key and clears the uploaded flag. _UploadToken then sends both tokens,
 * but only while that flag is false, and sets it after the server confirms. A static volatile flag
 * stops a second upload from starting while one is still running.
 */
package au.galdavo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import au.lorronia.EMDataRequest;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMNetJsonRequest;
import au.debug.EMDebug;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

@SuppressWarnings({"unused", "DanglingJavadoc"})
public final class EMTokenManager extends IntentService {
    // Request code for the Play services error dialog shown by _RequestEnableFCM.
    public static final  int    __PLAY_SERVICES_RESOLUTION_REQUEST  = 9000;
    private static final String __TOKEN_LABEL                       = "GCM_TOKEN";
    private static final String __TOKEN_LABEL_LAST                  = "GCM_TOKEN_LAST";
    // Preference key that is false after a token change and true once the server confirms the
    // upload.
    private static final String __TOKEN_UPLOADED                    = "TOKEN_UPLOADED";

    // Set just before a request is sent and cleared only inside its result handler; any call made
    // while it is set returns at once.
    private static volatile boolean __UPLOADING_TOKEN = false;

    public EMTokenManager() {
        super(EMTokenManager.class.getName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onHandleIntent(Intent intent) {
        EMDebug._I("onHandleIntent");

        // Asks Firebase for the current token; on failure only a warning is logged and nothing is
        // stored.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("token-complete", "Fetching FCM registration token failed - ", task.getException());
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();

            EMTokenManager.TokenInit( getApplicationContext() , token );
        });
    }

    /* ********************************************************************************************* */
    //TOKEN
    /* ********************************************************************************************* */
    protected static void TokenInit(Context context , final String token){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String last_token = _GetSavedToken(context);
        EMDebug._I("FCM Token: "+token + ". Last token: " + last_token);

        // The token being replaced moves to the "last" key, so the next upload can send old and
        // new together. The same token passed twice just makes both keys equal.
        preferences.edit().putString(__TOKEN_LABEL_LAST,last_token).apply();
        preferences.edit().putString(__TOKEN_LABEL,token).apply();
        // Clearing the flag makes the next _UploadToken call send this token.
        preferences.edit().putBoolean(__TOKEN_UPLOADED,false).apply();
    }

    public static boolean _IsFCMReady(Context context){
        // Returns true when no token is saved, without asking Play services.
        if (_GetSavedToken(context)==null){
            return true;
        }
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    public static boolean _RequestEnableFCM(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Returns true when services are available or when the user got a dialog to fix them;
        // false only for errors the user cannot resolve.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity,resultCode,__PLAY_SERVICES_RESOLUTION_REQUEST).show();
                return true;
            } else {
                EMDebug._E(new Exception(),"This device is not supported.");
                return false;
            }
        }
        return true;
    }

    public static String _GetSavedToken(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(__TOKEN_LABEL,null);
    }

    public static String _GetLastSavedToken(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(__TOKEN_LABEL_LAST,null);
    }

    //Upload Token
    private static boolean TokenUploaded(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean( __TOKEN_UPLOADED , false );
    }

    public static void _UploadToken(Context context, HashMap<String, Object> params, EMDataRequest.EMIRequestResultHandler<Boolean> callback) {
        HashMap<String, Object> params_temp;
        /* CONFIGURACION */
        String  php_url         = EMGeneralInfo._FIREBASE_TOKEN_URL;
        String  token_label     = EMGeneralInfo._FIREBASE_TOKEN_NAME;
        String  token_old_label = EMGeneralInfo._FIREBASE_TOKEN_NAME_LAST;
        // A null params map turns uploading off completely; an empty map still sends the tokens.
        boolean enabled         = params != null;


        if( enabled ) {
            if ( __UPLOADING_TOKEN ){
                EMDebug._W("Firebase token already uploading");
                return;
            }

            // Does nothing once the current token is confirmed, or when no token has been saved
            // yet.
            if(!TokenUploaded(context)) {
                String savedToken   = EMTokenManager._GetSavedToken(context);
                String savedLastToken = EMTokenManager._GetLastSavedToken(context);
                if(savedToken !=  null){
                    // Copies the caller's map so the token entries do not go into it.
                    params_temp = new HashMap<>(params);
                    params_temp.put( token_label , savedToken);
                    // The previous token is sent only when the last-token name is non-empty, and
                    // its value may be null.
                    if (token_old_label!=null && token_old_label.length()>0) {
                        params_temp.put(token_old_label, savedLastToken);
                    }
                    __UPLOADING_TOKEN = true;
                    new EMNetJsonRequest<Boolean, HashMap<String, Object>>( php_url )
                            ._SetCallback( callback )
                            ._DoInBackground((result, contentType, requestId, error) -> {
                                EMDebug._D("Token upload result:"+result);
                                Object status =  null;
                                if (result!=null) {
                                    status = result.get("Resultado");
                                }
                                // With no "Resultado" key the first map value is used, and if that
                                // is a HashMap, its first value. For example,
                                // {"r":{"Resultado":"1"}} gives "1".
                                if (status ==  null){
                                    if (result!=null && !result.isEmpty()) {
                                        status = result.values().iterator().next();
                                    }
                                    if (status instanceof  HashMap){
                                        status = ((HashMap<String, Object>) status).values().iterator().next();
                                    }
                                }

                                // Success means "1" or a positive integer string. "2" succeeds;
                                // "0" does not, nor does a status that is no number, which must
                                // not keep the handler from clearing the flag below.
                                boolean success = false;
                                try {
                                    success = status != null && (status.equals("1") || Integer.parseInt((String) status) > 0);
                                } catch (ClassCastException | NumberFormatException ignored) {
                                    // Not a number: no success.
                                }
                                // Only a confirmed success marks the upload done; a failure leaves
                                // the flag false, so a later call tries again.
                                if ( success ) {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(__TOKEN_UPLOADED, true).apply();
                                }
                                EMDebug._I("Token upload success:" + success);
                                // Cleared on every result, whether success or not, so the next
                                // call can start a new upload.
                                __UPLOADING_TOKEN = false;

                                return success;
                            })
                            ._Build( params_temp );
                }
            }
        }
    }

    // Forces the next _UploadToken call to send the saved tokens again.
    public static void _ResetTokenUploaded(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(__TOKEN_UPLOADED, false).apply();
    }

}
