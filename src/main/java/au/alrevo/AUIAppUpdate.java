/*
 * Contract for in-app update checks. Implementers pass 150 as the update request code and match it
 * in onActivityResult.
 */
package au.alrevo;

import android.app.Activity;

public interface AUIAppUpdate {
    int _REQUEST_CODE_UPDATED = 150;
    void _CheckUpdatesAPP(Activity activity);
    void _StartUpdateApp(Activity activity);
    void _CheckUpdateStatus(int resultCode);
}
