/*
 * Base activity that wires app-wide setup into the Android lifecycle. onCreate initialises shared
 * helpers, applies window styling when the activity implements EMIWebConfigScreen, and starts
 * update checks when it implements EMILauncherController. StartAppService starts and binds a
 * foreground AUService chosen from the subclass's generic interface; the connection callbacks fill
 * __appService and the bound flags, which StopAppService and onDestroy then read to decide whether
 * to stop and unbind. onStart re-checks the Firebase token on every start for activities
 * implementing EMIFirebase, and the remaining methods are navigation, keyboard, SMS and logging
 * helpers.
 */
package au.alrevo;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import au.lorronia.EMDataRequest;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNotifications;
import au.debug.EMDebug;
import au.ixvito.AUService;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

public abstract class EMViewControllerDefault extends EMViewControllerRoot {

    /**
     * Set before any unbindService call and cleared only by a fresh connection. Because
     * onServiceDisconnected does not run after a normal unbind, __appServiceBound stays true
     * afterwards, and this flag is what stops a second unbind.
     */
    private boolean                 __unbinding = false;
    boolean                         __appServiceBound = false;
    private AUService               __appService;
    private EMILauncherController   __launcherController;
    private EMIFirebase             __firebase;
    private AUIAppUpdate            appUpdateManager;

    /**
     * Icon id passed to AUService._Start; 0 unless a subclass overrides it.
     */
    protected int GetAppServiceIcon() {
        return 0;
    }

    /**
     * Hook that onConfigurationChanged calls with the current orientation; empty by default.
     */
    protected void WillRototate(int orientation) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared helpers are set up here, before the launcher and Firebase branches below use
        // them.
        EMGeneralInfo._Setup(getApplicationContext());
        EMGeneralInfo.GetUUID(getApplicationContext());
        if (this instanceof EMIWebConfigScreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            EMIWebConfigScreen configScreen = (EMIWebConfigScreen) this;
            int uiOptions = 0;
            if (configScreen.IS_FULL_SCREEN()) {
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            if (configScreen.IS_BAR_LIGHT()) {

                    uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            if (uiOptions != 0) {
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Notification channels are created before the update check, and only launcher activities
        // keep __launcherController, which onDestroy later requires before it unbinds.
        if (this instanceof EMILauncherController) {
            __launcherController = (EMILauncherController) this;
            EMNotifications._InitNotificationChannels(__launcherController._GetNotificationsConfig(), getApplicationContext());
            appUpdateManager = __launcherController._GetAppUpdater();
            if(appUpdateManager!=null){
                appUpdateManager._CheckUpdatesAPP(this);
            }
        }
        EMLocalRequest._Setup(getApplicationContext());
        // Runs last, so __firebase is set before onStart reads it.
        InitFirebase();

    }

    // The service class is taken from the first generic argument of the implemented interfaces
    private Class<? extends AUService> GetGenerics() {
        // Only interfaces declared directly on the runtime class are scanned, and the first one
        // with type arguments decides; for example, implementing X<MyService> yields MyService,
        // and null comes back if no such interface exists.
        for (Type type : getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType) {
                Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
                if (typeArguments.length > 0) {
                    return (Class<? extends AUService>) typeArguments[0];
                }
            }
        }
        return null;
    }

    /**
     * Returns silently when no service class can be derived. Binding is asynchronous, so
     * GetAppService stays null until OnAppServiceConnected runs.
     */
    protected final void StartAppService(HashMap<String, String> params) {
        Class<? extends AUService> service = GetGenerics();
        if (service == null) {
            return;
        }
        EMNotifications._CreateChannel(params, getApplicationContext());
        AUService._Start(getApplicationContext(), service, getClass(), GetAppServiceIcon(), null, params);
        Intent intent = new Intent(this, service);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    protected final void StopAppService() {
        // No-op unless a connection exists and no unbind has started, so repeated calls stop the
        // service once.
        if (__appService == null || !__appServiceBound || __unbinding) {
            return;
        }
        // Set before stopping, so onDestroy sees the unbind as already done and skips it.
        __unbinding = true;
        __appService._Stop();
        try {

            // An unbind failure is caught so the caller continues.
            unbindService(connection);
        } catch (Exception ex) {
            EMDebug._E(ex, null);
        }
    }

    protected void OnAppServiceConnected() {
        EMDebug._D("Service connected");
    }

    protected void OnAppServiceDisconnected() {

    }

    protected void InitFirebase() {
        if (this instanceof EMIFirebase) {
            __firebase = (EMIFirebase) this;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (__firebase == null) {
            return;
        }
        // Runs on every start, not just the first, so the token is re-sent each time the activity
        // becomes visible.
        CheckFirebase();
    }

    protected final void CheckFirebase() {
        if (!CheckFirebaseStatus()) {
            return;
        }
        CheckFirebaseToken();
    }

    private void CheckFirebaseToken() {
        // A null parameter map aborts the upload. When _IMEI_NAME is non-empty, its value from
        // _FindIMEI is added under that key, and a missing value aborts as well; otherwise the map
        // is sent unchanged.
        HashMap<String, Object> config = __firebase._GetTokenParams();
        if (config == null) {
            return;
        }
        String firebaseId = EMGeneralInfo._IMEI_NAME;
        String firebaseValue = null;
        if (firebaseId != null && firebaseId.length() > 0) {
            firebaseValue = EMGeneralInfo._FindIMEI(this);
            if (firebaseValue == null) {
                return;
            }
        }
        if (firebaseId != null && firebaseId.length() > 0) {
            config.put(firebaseId, firebaseValue);
        }
        // No result handler is passed, so the upload's outcome is not observed here.
        UploadToken(config, null);
    }

    protected abstract boolean CheckFirebaseStatus();

    protected abstract void UploadToken(HashMap<String, Object> params, EMDataRequest.EMIRequestResultHandler resultHandler);

    @Override
    protected void onResume() {
        super.onResume();
        if(this instanceof EMILauncherController)
        {
            if(appUpdateManager != null){
                // Called on every resume of a launcher activity, after the update check started in
                // onCreate.
                appUpdateManager._StartUpdateApp(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only launcher activities unbind here; other activities leave the connection to
        // StopAppService.
        if (__launcherController == null) {
            return;
        }
        // StopAppService has already unbound, and unbinding again throws.
        if (!__appServiceBound || __unbinding) {
            return;
        }
        if (__appServiceBound) {
            // The service is stopped only when it has no workers; either way this activity
            // unbinds.
            if (!__appServiceBound || (GetAppService()._GetWorkers().size()) == 0) {
                EMDebug._I("No workers, destroying service");
                __appService._Stop();
            }

            __unbinding = true;
            unbindService(connection);
        }
    }

    protected AUService GetAppService() {
        return __appService;
    }

    /**
     * onServiceConnected receives the binder as AUService.AUServiceBinder to reach the service
     * instance and resets __unbinding so a new binding can be stopped again. onServiceDisconnected
     * runs only when the connection is lost unexpectedly, not after unbindService.
     */
    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            AUService.AUServiceBinder service = (AUService.AUServiceBinder) binder;
            __appService = service.getService();
            __appServiceBound = true;
            __unbinding = false;
            OnAppServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            __appServiceBound = false;
            __appService = null;
            OnAppServiceDisconnected();
        }
    };

    protected void HideSoftKeyboard() {
        // The keyboard is hidden through the focused view's window token, so nothing happens when
        // no view has focus.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void ShowSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view takes focus first, as the input method only shows for the focused view.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    public void _ShowToastMessage(String message) {
        Context context = getApplicationContext();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Deprecated
    public void _PrintA(String message) {
        EMDebug._A(this.getClass().getName(), message);
    }

    @Deprecated
    public void _PrintW(String message) {
        EMDebug._W(this.getClass().getName(), message);
    }

    @Deprecated
    public void _PrintE(String message) {
        EMDebug._E(this.getClass().getName(), new Exception(), message);
    }

    @Deprecated
    public void _PrintE(Exception e, String message) {
        EMDebug._E(this.getClass().getName(), e, message);
    }

    @Deprecated
    public void _PrintI(String message) {
        EMDebug._I(this.getClass().getName(), message);
    }

    @Deprecated
    public void _PrintD(String message) {
        EMDebug._D(this.getClass().getName(), message);
    }

    @Deprecated
    public void _PresentViewController(Class<? extends EMViewControllerDefault> viewControllerClass) {
        Intent intent = new Intent(this.getApplicationContext(), viewControllerClass);
        startActivity(intent);
    }

    /**
     * bindinformation must not be null here, and each value must be a HashMap or a String; any
     * other type fails the cast with ClassCastException.
     */
    public void _PresentViewController(Class<? extends EMViewControllerDefault> viewControllerClass, HashMap<String, Object> bundleinformation) {
        Intent intent = new Intent(this.getApplicationContext(), viewControllerClass);

        for (String key : bundleinformation.keySet()) {
            Object parameter = bundleinformation.get(key);
            Serializable sendParameter;
            if (parameter instanceof HashMap) {
                sendParameter = (HashMap<String, Object>) parameter;
            } else {
                sendParameter = (String) parameter;
            }
            intent.putExtra(key, sendParameter);
        }
        startActivity(intent);
    }

    public void _PresentViewControllerClear(Class<? extends EMViewControllerDefault> viewControllerClass, HashMap<String, Object> bundleinformation) {
        Intent intent = new Intent(this.getApplicationContext(), viewControllerClass);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing instance of the
        // target and hands it this intent instead of creating a new one; a null map sends no
        // extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (bundleinformation != null) {
            for (String key : bundleinformation.keySet()) {
                Object parameter = bundleinformation.get(key);
                Serializable sendParameter;
                if (parameter instanceof HashMap) {
                    sendParameter = (HashMap<String, Object>) parameter;
                } else {
                    sendParameter = (String) parameter;
                }
                intent.putExtra(key, sendParameter);
            }
        }
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation is read from the current resources before super runs.
        WillRototate((getResources().getConfiguration().orientation));

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action-bar home button goes through onBackPressed, so ShouldGoBack can veto it
            // too; every other item returns false without calling super.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    protected boolean ShouldGoBack() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // When ShouldGoBack returns false, the back press is consumed and nothing happens.
        if (ShouldGoBack()) {
            super.onBackPressed();
        }
    }

    public boolean SendSMS(String phoneNo, String msg) {
        EMDebug._W(phoneNo + ":" + msg);
        boolean success = true;
        // From API 23 the SEND_SMS runtime permission is checked, and if it is missing, nothing is
        // sent and the method returns false. On older versions the message is sent directly. With
        // no sent or delivery intents, true only means the message was handed to SmsManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permisionCheck = checkSelfPermission(Manifest.permission.SEND_SMS);
            if (permisionCheck == PackageManager.PERMISSION_GRANTED) {
                SmsManager.getDefault().sendTextMessage(phoneNo, null, msg, null, null);
            } else {
                success = false;
            }
        } else {
            SmsManager.getDefault().sendTextMessage(phoneNo, null, msg, null, null);
        }
        // Toast text is Spanish for "SMS sent" or "could not send SMS".
        _ShowToastMessage(success ? "SMS enviado" : "No fue posible enviar SMS");
        return success;
    }

    /**
     * Both power-settings methods only pass a message to EMDebug._W when the app is not exempt
     * from battery optimisation; neither starts an activity.
     */
    public final void PowerSettingsForce(){
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager.isIgnoringBatteryOptimizations(getPackageName()) == false) {
            EMDebug._W("Launching power settings");
        }
    }

    public final void PowerSettingsCheck() {

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager.isIgnoringBatteryOptimizations(getPackageName()) == false) {
            EMDebug._W("Launching power settings");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode,  resultCode,  data);
        // Results for request code 150 go to the update manager's _CheckUpdateStatus.
        if(requestCode == 150){
            appUpdateManager._CheckUpdateStatus(resultCode );
        }
    }
}
