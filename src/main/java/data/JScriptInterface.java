/*
 * Exposes native actions to JavaScript running in a WebView. The page calls _LoadAPPInfo first to
 * get stored credentials, ids and device details, which marks the page as loaded. ExecuteAccion is
 * dropped until then. Native code can hand over a notification through _ToSendValue, and if the
 * page was not ready, _LoadAPPInfo replays it three seconds later. Other calls save or clear login
 * data through GeneralInfo, set the open/close log parameters, start navigation, review or URL
 * intents, and report a saved login to the listener.
 */
package data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import au.alrevo.webview.EMJScriptInterface;
import au.lorronia.EMDataRequest;
import au.lorronia.EMGeneralInfo;
import au.debug.EMDebug;
import au.galdavo.EMTokenManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class JScriptInterface extends EMJScriptInterface {

    /**
     * Receives "SendToken" with value 1 after the page saves login data.
     */
    private final EMDataRequest.EMIRequestResultHandler<Integer> _callback;

    /**
     * The negative values mean nothing is pending; a replay happens only when __toSend is above
     * zero.
     */
    private int __toSend = -100;
    private int __typeNotification = -111;

    public JScriptInterface(Context ctx, WebView view, EMDataRequest.EMIRequestResultHandler<Integer> listener){
        super(ctx, view);
        _callback = listener;
    }

    // Public callable
    @JavascriptInterface
    public void ExecuteAccion(int type, int idDato) {

        // isLoadedWeb is set by _LoadAPPInfo; an earlier call from _ToSendValue is dropped here
        // but its values stay stored for the replay.
        if(!isLoadedWeb) return;

        // Clearing the pending values before posting means a replay timer that fires later finds
        // __toSend below zero and skips, so the same notification is not delivered twice.
        __toSend = -100;
        __typeNotification = -111;

        HashMap<String, Integer> res = new HashMap<>();
        res.put("id", idDato);
        res.put("type", type);

        // Produces a JSON object with the id and type, for example id 57 and type 3 give the keys
        // id=57 and type=3.
        String dat = new Gson().toJson(res);

        PostWebviewMessage("_GetNotification", dat, true);
    }

    /**
     * Not annotated, so only native code can call it; it records the notification before trying
     * delivery.
     */
    public void _ToSendValue(int typeId, int uniqueId){
        __toSend = uniqueId;
        __typeNotification = typeId;

        ExecuteAccion(typeId, uniqueId);
    }

    @JavascriptInterface
    public String _LoadAPPInfo(){

        HashMap<String, Object> res = new HashMap<>();
        Gson gson = new Gson();

        res.put("user", GeneralInfo.GetPreferencesValue(context, "user"));
        res.put("pass", GeneralInfo.GetPreferencesValue(context, "pass"));

        String _uId = GeneralInfo.GetPreferencesValue(context, "userID");
        int uId = 0;
        // Same stored-text parsing as GeneralInfo; 0 when no userID is saved.
        if(_uId != null) uId = (int)Double.parseDouble(_uId);

        res.put("userID", uId);
        res.put("IMEI", EMGeneralInfo.GetUUID(context));
        res.put("FCM", EMTokenManager._GetSavedToken(context));
        res.put("version", EMGeneralInfo._VESION_APP_NAME);

        res.put("deviceInfo", GeneralInfo._DeviceInfo());
        res.put("mobileType", GeneralInfo.MobileType);

        isLoadedWeb = true;

        // The timer waits 3000 ms and then checks __toSend again, because an ExecuteAccion in the
        // meantime resets it to -100.
        if(__toSend > 0){
           Timer _timer = new Timer();

           _timer.schedule(new TimerTask() {
               @Override
               public void run() {
                   if(__toSend < 0) return;
                   ExecuteAccion(__typeNotification, __toSend);
               }
           }, 3000);
        }

        return gson.toJson(res);
    }

    @JavascriptInterface
    public void _SaveAPPInfo(String data){

        Type typeToken = new TypeToken<HashMap<String, Object>>(){}.getType();
        HashMap<String, Object> _dataResult = new Gson().fromJson(data, typeToken);

        // The JSON must hold remember and userID, plus user and pass when remember is true;
        // parseBoolean gives true only for the text "true", ignoring case.
        boolean rememberUser = Boolean.parseBoolean(_dataResult.get("remember").toString());

        if(rememberUser){
            GeneralInfo.SavePreferencesData(context, "user", _dataResult.get("user").toString());
            GeneralInfo.SavePreferencesData(context, "pass", _dataResult.get("pass").toString());
        }

        // Always saved, as the Gson number's text, for example 42 becomes "42.0", which readers
        // parse with parseDouble.
        GeneralInfo.SavePreferencesData(context, "userID", _dataResult.get("userID").toString());

        // Tells the listener a userID now exists so the token can be sent.
        _callback.RequestEnd("SendToken", 1, null);
    }

    @JavascriptInterface
    public void _Logout(){
        // Logout clears the saved login, the token-uploaded flag, all notifications and both log
        // maps.
        GeneralInfo.RemovePreferencesData(context);
        EMTokenManager._ResetTokenUploaded(context);
        GeneralInfo._ClearNotitifications(context, null);

        GeneralInfo._paramsForCloseApp  = null;
        GeneralInfo._paramsForOpenApp   = null;
    }

    @JavascriptInterface
    public void _RemoveUserID(){
        GeneralInfo.RemoveUserID(context);
    }

    @JavascriptInterface
    public void _AssistantMaps(String latitude, String longitude){
        String packageName = "com.google.android.apps.maps";
        String _navType;

        // Prefers Google Maps walking navigation and falls back to Waze; packageName ends as the
        // last app checked, and the intent is pinned to it.
        if(isPackageAvailable(packageName)){
            _navType = "google.navigation:q=" + latitude + "," + longitude + "&mode=w";
        }else{
            packageName = "com.waze";
            if(isPackageAvailable(packageName)){
                _navType = "https://waze.com/ul?q=" + latitude + "," + longitude + "&navigate=yes";
            }else{
                // An empty string marks that neither app is installed, which leads to the toast.
                _navType = "";
            }
        }

        if(!_navType.equals("")){
            Uri _url = Uri.parse(_navType);
            Intent i = new Intent(Intent.ACTION_VIEW, _url);
            i.setPackage(packageName);

            context.startActivity(i);
        }
        else {
            Toast.makeText(context, "No se encontró ninguna app de navegación.", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public String _GetAssignNotification(){
        return GeneralInfo.GetPreferencesValue(context, "IdAsignacion");
    }

    @JavascriptInterface
    public void _RemoveAssignIDNotification(){
        GeneralInfo._RemoveAssignId(context);
    }

    @JavascriptInterface
    public void _RemoveAssignNotification(){
        GeneralInfo._ClearNotitifications(context, null);
    }

    private boolean isPackageAvailable(String uri){
        try{
            context.getPackageManager().getPackageInfo(uri, 0);
            return true;
        }catch (PackageManager.NameNotFoundException exception){
            exception.printStackTrace();
            return false;
        }
    }

    @JavascriptInterface
    public void _SetCloseAppParams(String params){
        GeneralInfo._paramsForCloseApp = GetMapFromString(params);
    }

    @JavascriptInterface
    public void _SetOpenAppParams(String params){
        GeneralInfo._paramsForOpenApp = GetMapFromString(params);
    }

    /**
     * Gson reads JSON numbers as Double, so 5 arrives as 5.0 and is turned into Integer 5;
     * intValue truncates, so 2.7 becomes 2. Null input gives a null map.
     */
    private Map<String, Object> GetMapFromString(String data){

        Map<String, Object> _params = null;

        if(data != null){
            Type type = new TypeToken<Map<String, Object>>(){}.getType();

            Map<String, Object> _data = new Gson().fromJson(data, type);

            _params = new HashMap<>();

            for (Map.Entry<String, Object> row: _data.entrySet()) {

                Object val = row.getValue();

                if(val instanceof Double){
                    val = ((Double) val).intValue();
                }

                _params.put(row.getKey(), val);
            }
        }

        return _params;
    }

    @JavascriptInterface
    public void _ReviewApp(){
        ReviewManager manager = ReviewManagerFactory.create(context);

        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                ReviewInfo data = task.getResult();

                // The context must be an Activity for this cast.
                Task<Void> flow = manager.launchReviewFlow((Activity)context, data);

                // Completion only logs, whatever the user did in the review dialog.
                flow.addOnCompleteListener(taskFlow -> {
                    EMDebug._I("On Success complete Review");
                });
            }else{
                String message = " - ";

                if(task.getException() != null) message = task.getException().getMessage();

                EMDebug._I("Task is not successfully: " + message);
            }
        });

        // A failed request is logged both here and in the completion listener's else branch.
        request.addOnFailureListener(error -> {
            EMDebug._I("Error REQ REVIEW: " + error.getMessage());
        });
    }

    @JavascriptInterface
    public void _OpenURL(String _url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(_url));

        context.startActivity(intent);
    }
}
