/*
 * One queued GATT step. Callers set its fields after construction; value is used by writes and
 * notify by subscriptions.
 */
package calypso.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public class GattOperation {
    public BluetoothGattCharacteristic characteristic;
    public byte[] value;
    public boolean notify;
    public GattOperationType type;

    public GattOperation(CalypsoBleManager manager, EmptyTask task) {}
}
