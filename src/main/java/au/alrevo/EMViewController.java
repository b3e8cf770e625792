package au.alrevo;

import android.content.Intent;

import au.galdavo.EMTokenManager;
import au.lorronia.EMDataRequest;

import java.util.HashMap;

/**
 * Screen base that checks and uploads the FCM token through EMTokenManager.
 */
public abstract class EMViewController extends EMViewControllerDefault {

    /**
     * While no token is saved, the EMTokenManager service is started to fetch one.
     */
    @Override
    protected boolean CheckFirebaseStatus() {
        if (EMTokenManager._GetSavedToken(this) == null) {
            startService(new Intent(this, EMTokenManager.class));
        }
        return EMTokenManager._IsFCMReady(this);
    }

    @Override
    protected void UploadToken(HashMap<String, Object> params, EMDataRequest.EMIRequestResultHandler resultHandler) {
        EMTokenManager._UploadToken(this, params, resultHandler);
    }
}
