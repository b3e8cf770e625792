/*
 * Declares one method that hands out a permission status listener.
 */
package au.alrevo;

public interface EMIImeiFirebase {
    EMIPermissionStatusListener _GetIMEIPermissionListener();
}
