/*
 * Sets up fingerprint authentication through FingerprintManager. Init checks the USE_FINGERPRINT
 * permission and enrolled fingerprints, creates an AES key in AndroidKeyStore under the caller's
 * alias that needs user authentication, and wraps an encrypt-mode cipher in a CryptoObject. Auth
 * starts a scan only when that CryptoObject exists. The class is itself the authentication
 * callback and passes results to an EMIFingerPrintHandler. Init must run before Auth.
 */
package au.lanmelix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@SuppressWarnings("deprecation")
@RequiresApi(api = Build.VERSION_CODES.M)
public class EMFingerPrintManager extends FingerprintManager.AuthenticationCallback{
    public enum STATUS_CODE {
        PERMISSION_NO_GRANTED , NO_FINGERPRINTS_FOUND , ALL_OK
    }

    /**
     * Failed scans since the last Auth call; it sets the remaining count reported to the handler.
     */
    private int                         __RETRIES;
    private String                      __FINGER_KEY;
    private Context                     __CONTEXT;
    private FingerprintManager          __FINGERPRINT_MANAGER;
    private FingerprintManager.CryptoObject   __CRYPTO_OBJECT;
    private EMIFingerPrintHandler       __HANDLER;

    public STATUS_CODE Init(String fingerprintKey , Context context , EMIFingerPrintHandler handler) {
        this.__FINGER_KEY     = fingerprintKey;
        this.__CONTEXT        = context;
        this.__HANDLER        = handler;
        STATUS_CODE result_code = STATUS_CODE.ALL_OK;

        this.__FINGERPRINT_MANAGER = (FingerprintManager) this.__CONTEXT.getSystemService(Context.FINGERPRINT_SERVICE);
        // The permission is checked before enrolled fingerprints, so a device missing both reports
        // PERMISSION_NO_GRANTED.
        if( this.__CONTEXT.checkSelfPermission( Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED ) {
            if( this.__FINGERPRINT_MANAGER.hasEnrolledFingerprints() ) {
                KeyStore keyStore = GenerateKey();
                // The cipher is tried only when a KeyStore came back.
                Cipher cipher = keyStore != null ? InitCipher( keyStore ) : null;
                if( cipher != null ) {
                    this.__CRYPTO_OBJECT   = new FingerprintManager.CryptoObject(cipher);
                }
            } else {
                result_code = STATUS_CODE.NO_FINGERPRINTS_FOUND;
            }
        } else {
            result_code = STATUS_CODE.PERMISSION_NO_GRANTED;
        }

        // ALL_OK is returned even when the key or cipher failed; in that case no CryptoObject
        // exists and Auth does nothing.
        return result_code;
    }

    private KeyStore GenerateKey() {
        KeyStore    keyStore    = null;

        try {
            keyStore        = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGenerator;
            keyGenerator    = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The AndroidKeyStore has to be loaded before it is used; it takes a null parameter
            // and no stream.
            keyStore.load(null);
            // The key needs user authentication, so the cipher can only be used after a successful
            // fingerprint check. CBC with PKCS7 padding must match the transformation that
            // InitCipher uses.
            keyGenerator.init( new KeyGenParameterSpec.Builder( this.__FINGER_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
        }

        return keyStore;
    }
    private Cipher InitCipher(KeyStore keyStore) {
        Cipher cipher  = null;
        try {
            keyStore.load(null);
            // Reads the key back by the same alias that GenerateKey used.
            SecretKey key = (SecretKey) keyStore.getKey(this.__FINGER_KEY, null);
            cipher        = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch ( NoSuchAlgorithmException | NoSuchPaddingException | KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | InvalidKeyException e) {
            // A cipher that could not be initialized is not handed on.
            cipher = null;
        }
        return cipher;
    }

    @Override
    public void onAuthenticationFailed() {
        // After 1 failure the handler hears 4, and after 4 failures it hears 1. From the fifth
        // failure on, the handler is not called.
        this.__RETRIES ++;
        if( this.__RETRIES < 5 ) {
            this.__HANDLER.onFingerPrintFailed( 5 - this.__RETRIES );
        }
    }
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        this.__HANDLER.onFingerPrintOk();
    }
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Errors pass straight to the handler and do not count as retries.
        this.__HANDLER.onFingerPrintError( errorCode , errString.toString() );
    }

    public void  Auth( ) {
        if( this.__CRYPTO_OBJECT != null ) {
            // Each Auth call starts a new count of five tries.
            this.__RETRIES = 0;
            CancellationSignal cancellationSignal   = new CancellationSignal();
            if( this.__CONTEXT.checkSelfPermission( Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED ) {
                // Flags are 0 and the handler is null; this object receives the callbacks. The
                // cancellation signal is not kept, so this scan cannot be cancelled later.
                this.__FINGERPRINT_MANAGER.authenticate(this.__CRYPTO_OBJECT, cancellationSignal, 0, this, null );
            }
        }
    }

}
