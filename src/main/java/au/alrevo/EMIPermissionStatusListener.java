/*
 * Callbacks for a permission's answer: granted, with whether it already was, or rejected.
 */
package au.alrevo;

public interface EMIPermissionStatusListener {
    void _OnPermissionGranted(String permission, boolean alreadyGranted);
    void _OnPermissionRejected(String permission);
}
