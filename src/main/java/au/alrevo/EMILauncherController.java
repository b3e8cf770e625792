/*
 * Supplies a nested string map of notification settings and the app updater to use.
 */
package au.alrevo;

import au.ixvito.AUService;

import java.util.HashMap;

public interface EMILauncherController<S extends AUService> {
    HashMap<String, HashMap<String, String>> _GetNotificationsConfig();
    AUIAppUpdate _GetAppUpdater();
}
