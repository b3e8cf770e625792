/*
 * Keeps one string behind strong biometric authentication. A SAVE launch encrypts the intent's
 * "data" extra with an AES/CBC key held in the Android keystore, and a RECOVER launch decrypts it
 * and returns it in a "data" extra. onCreate checks the action and loads the input, which is the
 * text to encrypt or the stored IV. ShowBiometricDialog then builds a cipher from the keystore key
 * and hands it to the prompt, and the success callback runs that unlocked cipher and writes either
 * the preferences or the result intent. The ciphertext and its IV share one static, lazily opened
 * preferences file, and every path ends in Finish.
 */
package au.alrevo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import au.lorronia.EMGeneralInfo;
import au.debug.EMDebug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class AUBiometricFragment extends FragmentActivity {

    /**
     * The launching intent must carry one of these actions; any other action closes the activity
     * at once.
     */
    public static final String _BIOMETRIC_ACTION_SAVE = AUBiometricFragment.class.getSimpleName()+"_BIOMETRIC_ACTION_SAVE";
    public static final String _BIOMETRIC_ACTION_RECOVER = AUBiometricFragment.class.getSimpleName()+"_BIOMETRIC_ACTION_RECOVER";

    /**
     * Result code set on success. Any exit without it leaves the caller with the default
     * RESULT_CANCELED.
     */
    public static int _BIOMETRIC_REQUEST_SUCCESS = 1;

    private static SharedPreferences PREFERENCES = null;

    /**
     * The file name is built from the class name plus the app id, but only the first call opens
     * the file; later calls return the cached instance whatever context they pass.
     */
    private static SharedPreferences getPrefs(Context context) {
        String name = AUBiometricFragment.class.getName()+ EMGeneralInfo._APP_ID;
        if(PREFERENCES == null){
            PREFERENCES = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        return PREFERENCES;
    }
    public static boolean _BiometricSaved(Context context){
        Map<String,?> prefs = getPrefs(context).getAll();
        EMDebug._W("perf: "+prefs);
        // A completed save writes two entries, the ciphertext and cipherIV, so more than one entry
        // is taken as a stored secret. An IV on its own does not count.
        return prefs.size() > 1;
    }
    public static void _BiometricClear(Context context){
        // Removes the ciphertext and the IV together; the keystore key itself stays.
        getPrefs(context).edit().clear().apply();
    }

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * getCipher and the key spec in getEncKey both use these values, so they must change together:
     * a key created for one block mode or padding cannot be used with another.
     */
    private static final String
            ENCRYPTION_BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC,
            ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES,
            ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static final int KEY_SIZE = 256;

    /**
     * Per-launch state set in onCreate. __action selects encrypt or decrypt, __dataToEnc holds the
     * text for SAVE, and __initializationVector holds the IV read for RECOVER or generated for
     * SAVE.
     */
    private String __action = null;
    private String __dataToEnc = null;
    private final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private byte[] __initializationVector = null;
    /**
     * Suffix of the preference key for the ciphertext; the authentication type is placed in front
     * of it.
     */
    private String __identifier = "userData";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //TODO: singleTopActivity ?  necesario comprobar si ya estamos en biometric

        final Intent intent = getIntent();
        __action = intent.getAction();

        // This check runs before __action is used with equals below, so a null action also ends
        // here instead of throwing.
        if (!_BIOMETRIC_ACTION_SAVE.equals(__action) && !_BIOMETRIC_ACTION_RECOVER.equals(__action) ) {
            EMDebug._W("Action not supported");
            Finish();
            return;
        }
        SharedPreferences prefs = getPrefs(getApplicationContext());
        if(__action.equals(_BIOMETRIC_ACTION_SAVE)){
            //TODO: Datos adicionales
            if(!intent.hasExtra("data")) {
                EMDebug._W("'data' not found");
                Finish();
                return;
            }
            __dataToEnc = intent.getStringExtra("data");
        }else {
            //Cargar el Initialization Vector
            String iv = prefs.getString("cipherIV", null);
            if(iv == null) {
                EMDebug._W("Initialization Vector not found");
                Finish();
                return;
            }
            // Decoded with NO_WRAP, the same flag used when the IV was encoded at save time.
            __initializationVector = Base64.decode(iv, Base64.NO_WRAP);
        }

        ShowBiometricDialog();
    }
    /**
     * Subclasses supply the prompt's title and subtitle.
     */
    protected abstract String GetTitle();
    protected abstract String GetSubTitle();

    /**
     * Reports only whether a strong biometric can be used now. That matches the prompt below,
     * which must allow BIOMETRIC_STRONG to accept a CryptoObject.
     */
    public static boolean _BiometricAvailable(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        return biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS;
    }
    private Cipher getCipher() {
        try {
            // Builds "AES/CBC/PKCS7Padding" and returns null if no provider offers it; GetCipher
            // treats null as a failure.
            return Cipher.getInstance(ENCRYPTION_ALGORITHM + '/' + ENCRYPTION_BLOCK_MODE + '/' + ENCRYPTION_PADDING);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return null;
        }
    }

    /**
     * Returns the key stored under keyName and creates it on first use. Any keystore error gives
     * null.
     */
    private SecretKey getEncKey(String keyName) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        } catch (KeyStoreException e) {
            EMDebug._W(e, "Key error");
            return null;
        }


        try {
            // The Android keystore must be loaded, with a null parameter, before its entries can
            // be read.
            keyStore.load(null);
        } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
            EMDebug._W(e, "Key error");
            return null;
        }


        //Reutilizar clave existente
        try {
            Key key = keyStore.getKey(keyName, null);
            if(key != null){
                return (SecretKey) key;
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            EMDebug._W(e, "Key error");
            return null;
        }

        //Crear nueva clave
        final KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(ENCRYPTION_BLOCK_MODE)
                .setEncryptionPaddings(ENCRYPTION_PADDING)
                .setUserAuthenticationRequired(true)
                .setKeySize(KEY_SIZE)
                .setInvalidatedByBiometricEnrollment(true)
                .build();
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, ANDROID_KEYSTORE);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            EMDebug._W(e, "Key generator instance");
            return null;
        }
        try {
            keyGenerator.init(keyGenParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            EMDebug._W(e, "Key generator init");
            return null;
        }
        return keyGenerator.generateKey();
    }

    /**
     * Returns a cipher that is initialised but stays locked until authentication. ENCRYPT_MODE
     * records the IV the keystore chose, and DECRYPT_MODE needs __initializationVector already set
     * by onCreate.
     */
    private Cipher GetCipher(String keyName, int opmode){
        Cipher cipher = getCipher();
        SecretKey key = getEncKey(keyName);

        if(cipher == null || key == null){
            EMDebug._W("Cipher is null:"+(cipher == null)+" Key is null:"+(key == null));
            return null;
        }

        try{
            if(opmode == Cipher.ENCRYPT_MODE){
                EMDebug._W(">>>ENCRYPT_MODE....");
                // No IV is passed in, so the keystore picks a random one. That is why it has to be
                // read back on the next lines.
                cipher.init(opmode, key);
                //El Initialization Vector generado, necesario para desencriptar después, se guarda
                //junto con los datos cifrados, así un guardado sin terminar no reemplaza el anterior.
                final IvParameterSpec params = cipher.getParameters().getParameterSpec(IvParameterSpec.class);
                __initializationVector = params.getIV();

            }else{
                AlgorithmParameterSpec spec = new IvParameterSpec(__initializationVector);
                cipher.init(opmode, key, spec);
            }
            return cipher;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            EMDebug._W(e,"Cipher init");
            // A key invalidated by a new enrollment stays unusable, so it is deleted and the next
            // save creates a new one.
            if(e instanceof KeyPermanentlyInvalidatedException){
                try {
                    KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
                    keyStore.load(null);
                    keyStore.deleteEntry(keyName);
                } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException ex) {
                    EMDebug._W(ex, "Key delete");
                }
            }
        } catch (InvalidParameterSpecException e) {
            EMDebug._W(e,"Cipher get IV");
        }
        // Every failure path reaches this line and returns null; ShowBiometricDialog then closes
        // the activity.
        return null;
    }

    /**
     * The callback runs on the main executor, which is where setResult and finish are called.
     */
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
                Cipher cipher = null;
                // The cipher returned here is the one passed to authenticate, now unlocked by the
                // successful authentication.
                BiometricPrompt.CryptoObject cryptoObject= result.getCryptoObject();
                if(cryptoObject!= null){
                    cipher = cryptoObject.getCipher();
                }
                if (cipher == null) {
                    EMDebug._W("null cipher info");
                    Finish();
                    return;
                }
                // The preference key starts with the authentication type number, so RECOVER must
                // see the same type that SAVE used. For example, type t stores under t followed by
                // "userData".
                final String auth = result.getAuthenticationType()+"";
                SharedPreferences prefs = getPrefs(getApplicationContext());
                if(__action.equals(_BIOMETRIC_ACTION_SAVE)){
                    // The unlocked cipher encrypts the text's UTF-8 bytes in a single doFinal.
                    final byte[] enc = ExecuteCipher(cipher, __dataToEnc.getBytes(StandardCharsets.UTF_8));
                    if(enc == null){
                        Finish();
                        return;
                    }
                    // The ciphertext and the IV are written in one apply, so they stay paired.
                    prefs.edit().putString(auth+__identifier, Base64.encodeToString(enc,Base64.NO_WRAP))
                            .putString("cipherIV", Base64.encodeToString(__initializationVector, Base64.NO_WRAP)).apply();
                    setResult(_BIOMETRIC_REQUEST_SUCCESS);
                }else{
                    String enc64 = prefs.getString(auth+__identifier, null);
                    byte[] enc = Base64.decode(enc64, Base64.NO_WRAP);

                    // A wrong IV or a changed key shows up here as a padding error and gives null.
                    byte[] desc = ExecuteCipher(cipher, enc);

                    if(desc == null){
                        Finish();
                        return;
                    }
                    final Intent intent = new Intent();
                    intent.putExtra("data",new String(desc, StandardCharsets.UTF_8));
                    setResult(_BIOMETRIC_REQUEST_SUCCESS, intent);
                }

                Finish();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                EMDebug._W("Authentication failed");
            }
        });

        // The cipher is built before the prompt is shown. A missing key, a missing IV or an
        // invalidated key therefore closes the activity without ever showing the dialog.
        Cipher cipher = GetCipher("BIOMETRIC_ENC", __action.equals(_BIOMETRIC_ACTION_SAVE)? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        if(cipher == null){
            EMDebug._W("Error to get cipher");
            Finish();
            return;
        }

        // Negative button text is required whenever device credential is not one of the allowed
        // authenticators.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(GetTitle())
                .setSubtitle(GetSubTitle())
                .setNegativeButtonText("Cancelar")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        // Passing the CryptoObject ties this authentication to the cipher, which is what lets the
        // auth-bound key be used.
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
    }
    /**
     * Processes the whole input in one step. Padding or block-size errors are logged and return
     * null, which callers treat as failure.
     */
    private byte[] ExecuteCipher(Cipher cipher, byte[] dataEnc) {
        try {
            return cipher.doFinal(dataEnc);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            EMDebug._E(e,"Crypt error");
        }
        return null;
    }
    /**
     * Closes the activity without an exit animation. Callers return right after this call so the
     * rest of their method does not run.
     */
    private void Finish(){
        finish();
        overridePendingTransition( 0 , 0);
    }
}
