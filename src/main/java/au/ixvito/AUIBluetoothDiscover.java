/*
 * Callback that receives the list of Bluetooth devices once a discovery finishes.
 */
package au.ixvito;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface AUIBluetoothDiscover {
    void _OnFinish(List<BluetoothDevice> devices);
}
