package calypso.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by CalypsoBleManager.connect while the user is asked to turn Bluetooth on. Once the
 * adapter reports STATE_ON, the manager connects again.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    public final CalypsoBleManager manager;

    public BluetoothStateReceiver(CalypsoBleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            this.manager.connect(null);
        }
    }
}
