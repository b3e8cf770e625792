/*
 * Follows the same launch contract as the keystore-based biometric activity, but no cipher is
 * involved: the prompt only gates reading or writing a preference string. onCreate checks the
 * action and, for SAVE, takes the "data" extra. ShowBiometricDialog then opens a prompt that
 * accepts strong or weak biometrics. On success, SAVE writes the string under a key prefixed with
 * the authentication type, and RECOVER returns whatever is stored there in a "data" extra. Static
 * helpers report or clear stored data and query biometric availability.
 */
package au.alrevo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import au.lorronia.EMGeneralInfo;
import au.debug.EMDebug;

import java.util.Map;
import java.util.concurrent.Executor;

public abstract class AUBiometricFragmentV2 extends FragmentActivity {

    public static final String _BIOMETRIC_ACTION_SAVE = AUBiometricFragmentV2.class.getSimpleName()+"_BIOMETRIC_ACTION_SAVE";
    public static final String _BIOMETRIC_ACTION_RECOVER = AUBiometricFragmentV2.class.getSimpleName()+"_BIOMETRIC_ACTION_RECOVER";

    public static int _BIOMETRIC_REQUEST_SUCCESS = 1;

    private static SharedPreferences PREFERENCES = null;

    /**
     * Opened once and cached. The name is built from this class, so it is a separate file from the
     * keystore-based activity's.
     */
    private static SharedPreferences getPrefs(Context context) {
        String name = AUBiometricFragmentV2.class.getName()+ EMGeneralInfo._APP_ID;
        if(PREFERENCES == null){
            PREFERENCES = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        return PREFERENCES;
    }
    public static boolean _BiometricSaved(Context context){
        Map<String,?> prefs = getPrefs(context).getAll();
        // Sólo las claves: los valores se guardan sin cifrar
        EMDebug._W("perf: "+prefs.keySet());
        // Each save writes only one entry, so any entry at all counts as stored data.
        return !prefs.isEmpty();
    }
    public static void _BiometricClear(Context context){
        getPrefs(context).edit().clear().apply();
    }

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    private String __action = null;
    private String __dataToEnc = null;
    private String __identifier = "userData";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //TODO: singleTopActivity ?  necesario comprobar si ya estamos en biometric

        final Intent intent = getIntent();
        __action = intent.getAction();

        if (!_BIOMETRIC_ACTION_SAVE.equals(__action) && !_BIOMETRIC_ACTION_RECOVER.equals(__action) ) {
            EMDebug._W("Action not supported");
            Finish();
            return;
        }
        // RECOVER needs no input at this point; the stored value is read only after
        // authentication.
        if(__action.equals(_BIOMETRIC_ACTION_SAVE)){
            //TODO: Datos adicionales
            if(!intent.hasExtra("data")) {
                EMDebug._W("'data' not found");
                Finish();
                return;
            }
            __dataToEnc = intent.getStringExtra("data");
        }
        ShowBiometricDialog();
    }
    protected abstract String GetTitle();
    protected abstract String GetSubTitle();

    public static boolean _BiometricAvailable(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        return biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS;
    }
    /**
     * True when either a strong or a weak biometric can be used, matching what this prompt allows.
     * _BiometricAvailable checks strong alone.
     */
    public static boolean _BiometricAuthenticate(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }
    /**
     * Returns BiometricManager's raw status code for the given authenticator mask, for example
     * BIOMETRIC_SUCCESS or BIOMETRIC_ERROR_NONE_ENROLLED.
     */
    public static int _BiometricStatus(Context context, int strength) {
        BiometricManager biometricManager = BiometricManager.from(context);
        return biometricManager.canAuthenticate(strength);
    }

    private void ShowBiometricDialog() {
        Executor executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                EMDebug._W(errString.toString());
                Finish();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The key depends on the authentication type reported for this attempt, so RECOVER
                // finds the value only when that type matches the one used at save.
                final String auth = result.getAuthenticationType()+"";
                SharedPreferences prefs = getPrefs(getApplicationContext());
                if(__action.equals(_BIOMETRIC_ACTION_SAVE)){
                    prefs.edit().putString(auth+__identifier, __dataToEnc).apply();
                    setResult(_BIOMETRIC_REQUEST_SUCCESS);
                }else{
                    // When nothing is stored, the default null is returned and the result still
                    // reports success, with a null "data" extra.
                    String data = prefs.getString(auth+__identifier, null);
                    final Intent intent = new Intent();
                    intent.putExtra("data", data);
                    setResult(_BIOMETRIC_REQUEST_SUCCESS, intent);
                }

                Finish();
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt keeps the prompt open for more tries.
                super.onAuthenticationFailed();
                EMDebug._W("Authentication failed");
            }
        });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(GetTitle())
                .setSubtitle(GetSubTitle())
                .setNegativeButtonText("Cancelar")
                .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                                | BiometricManager.Authenticators.BIOMETRIC_WEAK
                )
                .build();

        // No CryptoObject is passed, which is what allows weak biometrics alongside strong ones.
        biometricPrompt.authenticate(promptInfo);
    }
    /**
     * Closes without an exit animation; every exit path in onCreate and the callbacks ends here.
     */
    private void Finish(){
        finish();
        overridePendingTransition( 0 , 0);
    }
}
