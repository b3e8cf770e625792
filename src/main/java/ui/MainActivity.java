/*
 * Hosts the web app in a WebView and forwards notification data to the page through
 * JScriptInterface._ToSendValue. An assignment id reaches the page by three routes. onResume
 * replays the stored IdAsignacion as RATE. The local broadcast receiver forwards RATE messages
 * while the activity is in the foreground. onNewIntent forwards non-RATE types coming from
 * notification taps or the launch intent. The activity also logs open and close events with the
 * device position from onStart and onStop. It resets and re-checks the Firebase token whenever the
 * app version name differs from the one last saved.
 */
package ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.alrevo.AUAppUpdateBase;
import au.alrevo.AUIAppUpdate;
import au.alrevo.EMGPSListener;
import au.alrevo.EMIFirebase;
import au.alrevo.EMILauncherController;
import au.alrevo.EMIWebConfigScreen;
import au.alrevo.EMWebView;
import au.lorronia.EMGeneralInfo;
import au.debug.EMDebug;
import au.galdavo.EMTokenManager;

import com.quametro.sendarutas.BuildConfig;
import com.google.android.gms.location.LocationRequest;

import data.GeneralInfo;
import data.JScriptInterface;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import service.NotificationListener;

public class MainActivity
        extends EMWebView
        implements EMILauncherController, EMIFirebase, EMIWebConfigScreen, EMGPSListener.EMGPSStatusListener {

    /**
     * Set in onPause and cleared in onResume; the broadcast receiver ignores messages while it is
     * true.
     */
    boolean __isInBackground = false;
    JScriptInterface _jsInterface;
    /**
     * Preference key holding the version name saved at the last login or version check.
     */
    String _tagLastVersion = "TAG_LAST_VERSION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //To send parans to web
        _jsInterface = new JScriptInterface(this, _webView, this::OnLoggin);
        _webView.addJavascriptInterface(_jsInterface, objAPPName );
        _webView.loadUrl(EMGeneralInfo._WEB_APP_URL);

        RegisterPermission( Manifest.permission.ACCESS_FINE_LOCATION, null );

        //request notification permission
        RegisterPermission();

        // Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                __notifReceiver, new IntentFilter(NotificationListener._TAG_MESSAGE_NOTIFICATION));

        ValidVersionAndToken();

        // The launch intent goes through onNewIntent so that a cold start from a notice is handled
        // like a tap while the app is running. _jsInterface is already set at this point.
        Intent intent = getIntent();
        if(intent != null) {
            onNewIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        __isInBackground = false;
        // NotificationListener saves IdAsignacion for RATE notifications. Nothing here clears it,
        // so every resume resends the same id.
        String idAsigna = GeneralInfo.GetPreferencesValue(this, "IdAsignacion");
        if(idAsigna != null){
            _jsInterface._ToSendValue(
                    NotificationListener.ETypeNotification.RATE.ordinal(),
                    Integer.parseInt(idAsigna) );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        __isInBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(__notifReceiver);
    }

    //call when user logged
    public void OnLoggin(Object identifier, Integer result, Object error){
        //Check Token
        CheckFirebase();
        // Storing the current version makes the next ValidVersionAndToken see a match and skip the
        // token reset.
        GeneralInfo.SavePreferencesData(this, _tagLastVersion, EMGeneralInfo._VESION_APP_NAME );
    }

    //Implemented methods
    @Override
    public HashMap<String, Object> _GetTokenParams() {
        return GeneralInfo._GetFirebaseTokenParams( this );
    }

    @Override
    public HashMap<String, HashMap<String, String>> _GetNotificationsConfig() {
        return BuildConfig._NOTIFICATIONS;
    }

    @Override
    public LocationRequest GetDesiredConfig() {
        return null;
    }

    /* Implement LauncherController */
    @Override
    public boolean IS_FULL_SCREEN() {
        return true;
    }
    @Override
    public boolean IS_BAR_LIGHT() {
        return false;
    }

    /* Implement IWebConfigScreen */
    @Override
    public AUIAppUpdate _GetAppUpdater() {
        return new AUAppUpdateBase() ;
    }

    private final BroadcastReceiver __notifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (__isInBackground) {
                return;
            }
            // A missing extra yields -100, which fails the RATE check below.
            int type = intent.getIntExtra("type", -100);
            //Solo para identificar el tipo de notificacion
            if(type != NotificationListener.ETypeNotification.RATE.ordinal() )
                return;

            String idAsigna = intent.getStringExtra("IdAsignacion");
            _jsInterface._ToSendValue(type, Integer.parseInt(idAsigna) );
        }
    };

    //Validate data send with ETypeNotification
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int type = intent.getIntExtra("type", -100);

        // Negative types, including the -100 default for an ordinary launcher start, stop here.
        if(type < 0)
            return;

        // RATE is skipped here because onResume and the broadcast receiver already deliver it.
        if (type == NotificationListener.ETypeNotification.RATE.ordinal() )
            return;

        //Is null en JSinterface, is used on javascript
        if (_jsInterface == null)
            return;

        String idAsigna = intent.getStringExtra("IdAsignacion");
        // Integer.parseInt requires a numeric IdAsignacion; for NOTICE this is the notification's
        // Id.
        _jsInterface._ToSendValue(type, Integer.parseInt(idAsigna) );
    }

    private void ValidVersionAndToken(){
        String versionApp = EMGeneralInfo._VESION_APP_NAME;
        String storedVsApp = GeneralInfo.GetPreferencesValue(this, _tagLastVersion);

        // The first run counts as a mismatch, because the stored value is null and equals returns
        // false. The token-uploaded flag is reset before CheckFirebase so that the token is sent
        // again.
        if(!versionApp.equals(storedVsApp)) { // != version, find update token
            EMTokenManager._ResetTokenUploaded(this);
            CheckFirebase();
            GeneralInfo.SavePreferencesData(this, _tagLastVersion, versionApp );
            EMDebug._I("Actualizar token por cambio de Versión.");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop logs the close-app parameter map; onStart logs the open-app one.
        CheckAndSendParams( GeneralInfo._paramsForCloseApp );
    }

    @Override
    protected void onStart() {
        super.onStart();
        CheckAndSendParams( GeneralInfo._paramsForOpenApp );
    }

    @Override
    public void OnGPSReady(boolean activate) {
        if(!activate) { //GPS settings
            EMDebug._W("El dispositivo no soporta la configuración GPS requerida");
        }
    }

    /* Register Params with location */
    private void CheckAndSendParams(Map<String, Object> params){
        if(params == null)
            return;

        // Adds or overwrites the Registro timestamp in the shared map before each send.
        params.put("Registro", EMGeneralInfo._DateToISO(new Date()) );
        if ( ActivityCompat.checkSelfPermission( getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
            //No location permission, send 0,0
            GeneralInfo._SendLogOpenCloseAPP(params, 0.0, 0.0);
            return;
        }

        try{
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
            if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                GeneralInfo._SendLogOpenCloseAPP(params, 0.0, 0.0);
                return;
            }
        }catch(Exception ex){
            // An exception here is only logged; control falls through to the position request.
            EMDebug._W(ex, "Errror on LocationManager");
        }

        // get current location
        _GetCurrentPosition(task -> {

            Location location = null;
            try{
                location = task.getResult();
            }catch(Exception ex){
                EMDebug._W(ex, "Error al recuperar posicion.");
            }

            double latitud = 0, longitud = 0;
            if(location != null) {
                latitud = location.getLatitude();
                longitud = location.getLongitude();
            }
            GeneralInfo._SendLogOpenCloseAPP(params, latitud, longitud);
        });
    }

    private void RegisterPermission(){
        //Register notification permission if we are in [API 33]
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RegisterPermission(Manifest.permission.POST_NOTIFICATIONS, null);
        }
    }
}
