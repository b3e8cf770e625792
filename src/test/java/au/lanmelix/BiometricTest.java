/*
 * Runs both biometric storage screens and the fingerprint manager under Robolectric, with a
 * software keystore provider registered once for the class. Each screen is started with a save or
 * recover action in its intent; the run helper completes authentication and idles the main looper
 * so the result code and result intent are set before they are read. The save tests check that the
 * secret is stored without its plain text and comes back through the recover action's result. The
 * fingerprint test moves Init through its statuses by granting the permission and enrolling a
 * print, then feeds failures and a success into Auth.
 */
package au.lanmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import androidx.biometric.BiometricUser;

import au.alrevo.AUBiometricFragment;
import au.alrevo.AUBiometricFragmentV2;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import keystore.SoftwareKeyStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Biometric storage screens and EMFingerPrintManager, the keystore stand-in installed. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    @BeforeClass
    public static void installKeystore() {
        // addProvider registers the provider for the whole JVM, so it runs once before any test in
        // this class.
        Security.addProvider(new SoftwareKeyStore());
    }

    /** The app's screen: only the titles are its own. */
    public static class SecretScreen extends AUBiometricFragment {
        protected String GetTitle() { return "Acceso"; }
        protected String GetSubTitle() { return "Usa tu huella"; }
    }

    /** The same for the version that stores without a key. */
    public static class SecretScreenV2 extends AUBiometricFragmentV2 {
        protected String GetTitle() { return "Acceso"; }
        protected String GetSubTitle() { return "Usa tu huella"; }
    }

    /** Runs one screen with the action, lets the user authenticate, returns the screen. */
    private static <A extends Activity> A run(Class<A> screen, String action, String data) {
        Intent intent = new Intent(action);
        // The recover action passes null, so its intent carries no "data" extra.
        if (data != null)
            intent.putExtra("data", data);
        // setup moves the activity through create, start and resume before authentication is
        // completed.
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The cast holds because both screens are FragmentActivity subclasses.
        BiometricUser.authenticates((androidx.fragment.app.FragmentActivity) activity);
        // Result callbacks run on the main looper, so it is idled before the caller reads the
        // screen's result.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void encryptedDataIsSavedAndRecoveredThroughActivityResults() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing first keeps data stored by an earlier run from deciding _BiometricSaved.
        AUBiometricFragment._BiometricClear(context);
        Activity save = run(SecretScreen.class, AUBiometricFragment._BIOMETRIC_ACTION_SAVE, "user:secret");
        assertEquals(AUBiometricFragment._BIOMETRIC_REQUEST_SUCCESS, shadowOf(save).getResultCode());
        assertTrue(save.isFinishing());
        assertTrue(AUBiometricFragment._BiometricSaved(context));
        // Reads the stored value straight from the preferences file named from the fragment class
        // and the app id.
        String stored = context.getSharedPreferences(AUBiometricFragment.class.getName() + au.lorronia.EMGeneralInfo._APP_ID,
                Context.MODE_PRIVATE).getString("2userData", null);
        // The plain secret does not appear in what is stored.
        assertFalse(stored.contains("secret"));
        // a second save that the user leaves unfinished keeps the first one readable
        Robolectric.buildActivity(SecretScreen.class, new Intent(AUBiometricFragment._BIOMETRIC_ACTION_SAVE)
                .putExtra("data", "other")).setup();

        Activity recover = run(SecretScreen.class, AUBiometricFragment._BIOMETRIC_ACTION_RECOVER, null);
        assertEquals(AUBiometricFragment._BIOMETRIC_REQUEST_SUCCESS, shadowOf(recover).getResultCode());
        // The recovered secret comes back in the result intent's "data" extra.
        assertEquals("user:secret", shadowOf(recover).getResultIntent().getStringExtra("data"));

        // an unknown action, or saving without data, closes the screen with no result
        Activity noData = Robolectric.buildActivity(SecretScreen.class,
                new Intent(AUBiometricFragment._BIOMETRIC_ACTION_SAVE)).setup().get();
        assertTrue(noData.isFinishing());
        // No result was set, so the code is Android's default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noData).getResultCode());
    }

    @Test
    public void versionTwoSavesAndRecoversThroughActivityResults() {
        Context context = RuntimeEnvironment.getApplication();
        Activity save = run(SecretScreenV2.class, AUBiometricFragmentV2._BIOMETRIC_ACTION_SAVE, "token-9");
        assertEquals(AUBiometricFragmentV2._BIOMETRIC_REQUEST_SUCCESS, shadowOf(save).getResultCode());
        assertTrue(AUBiometricFragmentV2._BiometricSaved(context));

        Activity recover = run(SecretScreenV2.class, AUBiometricFragmentV2._BIOMETRIC_ACTION_RECOVER, null);
        assertEquals("token-9", shadowOf(recover).getResultIntent().getStringExtra("data"));
        // After a clear, nothing is saved any more.
        AUBiometricFragmentV2._BiometricClear(context);
        assertFalse(AUBiometricFragmentV2._BiometricSaved(context));
    }

    @Test
    public void fingerprintInitStatusesFailuresAndSuccess() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow controls how many prints are enrolled and whether an authentication attempt
        // succeeds.
        ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(context.getSystemService(FingerprintManager.class));
        List<String> events = new ArrayList<>();
        // Each callback is recorded as text so the order and the retry counts can be compared as
        // one list.
        EMIFingerPrintHandler handler = new EMIFingerPrintHandler() {
            public void onFingerPrintFailed(int retriesLeft) { events.add("failed " + retriesLeft); }
            public void onFingerPrintOk() { events.add("ok"); }
            public void onFingerPrintError(int errorCode, String message) { events.add("error " + message); }
        };

        EMFingerPrintManager manager = new EMFingerPrintManager();
        // Without USE_FINGERPRINT, Init stops at the permission check.
        assertEquals(EMFingerPrintManager.STATUS_CODE.PERMISSION_NO_GRANTED, manager.Init("finger", context, handler));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // With the permission but no enrolled print, Init reports that next.
        assertEquals(EMFingerPrintManager.STATUS_CODE.NO_FINGERPRINTS_FOUND, manager.Init("finger", context, handler));
        sensor.setDefaultFingerprints(1);
        assertEquals(EMFingerPrintManager.STATUS_CODE.ALL_OK, manager.Init("finger", context, handler));

        // Auth registers the callback the shadow's failures and success are delivered to.
        manager.Auth();
        sensor.authenticationFails();
        sensor.authenticationFails();
        sensor.authenticationSucceeds();
        // The retry count drops by one per failure: 4 after the first and 3 after the second; no
        // error is reported.
        assertEquals(Arrays.asList("failed 4", "failed 3", "ok"), events);
    }
}
