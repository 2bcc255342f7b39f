/*
 * Runnable posted by connectDevice that opens GATT to the given device without auto-connect,
 * routes callbacks to the manager's shared gattCallback and stores the returned handle in
 * manager.gatt.
 */
package calypso.ble;

import android.bluetooth.BluetoothDevice;

public class GattConnectTask implements Runnable {
    public final CalypsoBleManager manager;
    public final BluetoothDevice device;

    public GattConnectTask(CalypsoBleManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public void run() {
        this.manager.gatt = this.device.connectGatt(this.manager.context, false, this.manager.gattCallback);
        
    }
}
