/*
 * Callbacks carrying a status code when a Bluetooth link connects and when listening stops.
 */
package au.ixvito;

public interface AUIBluetoothConnection {
    void _OnConnected(int statusCode);
    void OnStopListen(int statusCode);
}
