package androidx.biometric;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/**
 * Test stand-in for the user at the biometric sensor: completes the prompt that an activity shows
 * as a successful biometric authentication, with the prompt's own crypto object.
 */
public final class BiometricUser {

    private BiometricUser() {
    }

    public static void authenticates(FragmentActivity activity) {
        BiometricViewModel model = new ViewModelProvider(activity).get(BiometricViewModel.class);
        model.getClientExecutor().execute(() -> model.getClientCallback().onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(model.getCryptoObject(),
                        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }
}
