/*
 * Checks the Play Store for a newer build and, when one exists and immediate updates are allowed,
 * opens the full-screen update flow on the given activity. _CheckUpdatesAPP creates the shared
 * AppUpdateManager and must run first. _StartUpdateApp reuses that manager to resume an update the
 * app already started, and both methods hand off to the private StartUpdateApp. The host activity
 * later passes the result code it receives for _REQUEST_CODE_UPDATED to _CheckUpdateStatus, which
 * only logs it.
 */
package au.alrevo;

import android.app.Activity;
import android.content.IntentSender;

import au.debug.EMDebug;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AUAppUpdateBase implements AUIAppUpdate{
    // comprobar actualizaciones al abrir la app. Para adaptarse a apps que se actualizen en diferentes niveles
    private AppUpdateManager appUpdateManager;
    // Opciones del proceso de actualización (inmediata)
    private final AppUpdateOptions appUpdateOptions = new AppUpdateOptions() {
        @Override
        public boolean allowAssetPackDeletion() {
            return false;
        }

        @Override
        public int appUpdateType() {
            return AppUpdateType.IMMEDIATE;
        }
    };

    @Override
    public void _CheckUpdatesAPP(Activity activity) {
        // Each check replaces the manager. _StartUpdateApp needs this field, which stays null
        // until a check has run.
        appUpdateManager = AppUpdateManagerFactory.create(activity);

        // The query runs asynchronously and only success is handled, so a failed query starts
        // nothing.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                StartUpdateApp(appUpdateInfo, activity);
            }
        });
    }

    // INICIA LA ACTUALIZACIÓN LA APP
    @Override
    public void _StartUpdateApp(Activity activity) {
        // Only an update in the DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS state is resumed; any other
        // state does nothing.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                StartUpdateApp(appUpdateInfo, activity);
            }
        });
    }

    private void StartUpdateApp(AppUpdateInfo appUpdateInfo, Activity activity) {
        try {
            // The result arrives in the host activity's onActivityResult with request code
            // _REQUEST_CODE_UPDATED, and that code should then be passed to _CheckUpdateStatus.
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    activity,
                    appUpdateOptions,
                    _REQUEST_CODE_UPDATED
            );
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            EMDebug._I("[APP_UPDATE_MANAGER] Error al abrir actualización: "+e.getMessage());
        }
    }

    // COMPROBAR EL ESTADO DE LAS ACTUALIZACIÓN EN OnActivityResult

    @Override
    public void _CheckUpdateStatus(int resultCode) {
        // Any result code other than the three handled here is ignored without logging.
        if (resultCode == Activity.RESULT_OK) {
            // La actualización se completó correctamente.
            EMDebug._I("[APP_UPDATE_MANAGER] App actualizada,,,");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // El usuario canceló el diálogo.
            EMDebug._I("[APP_UPDATE_MANAGER] El usuario rechazó la actualización.");
        } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
            // Ocurrió un error durante la actualización.
            EMDebug._I("[APP_UPDATE_MANAGER] Ocurrió un error mientras se actualizaba la app.");
        }
    }
}
