/*
 * Fingerprint outcome callbacks: a failed try with retries left, success, or an error code and
 * message.
 */
package au.lanmelix;

public interface EMIFingerPrintHandler {
    void onFingerPrintFailed(int retriesLeft);
    void onFingerPrintOk();
    void onFingerPrintError(int errorCode, String message);
}
