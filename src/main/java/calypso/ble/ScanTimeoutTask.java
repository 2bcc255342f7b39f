/*
 * Ends the 15-second scan started by setScanning and chooses the address to connect to. It prefers
 * the address the scan stored, which it saves through PluginCalypso, and otherwise falls back to a
 * previously saved id. With the adapter off it does nothing at all, which leaves state at 6.
 */
package calypso.ble;

import android.os.Build;
import android.os.Message;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;

public class ScanTimeoutTask implements Runnable {
    public final CalypsoBleManager manager;

    public ScanTimeoutTask(CalypsoBleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.bluetoothAdapter.isEnabled())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                this.manager.bluetoothAdapter.stopLeScan(manager.leScanCallback); // Android 5.0 and later
            }
            else
            {
                this.manager.bluetoothAdapter.stopLeScan(manager.leScanCallback); // before Android 5.0
            }
    
            // connect is entered with the adapter on, so it goes straight to connectDevice unless
            // the link is already connected or in state 2.
            if (this.manager.deviceAddress != null && this.manager.deviceAddress.length() > 0)
            {
                // device found -> store id for future use
                PluginCalypso.setCalypsoId(this.manager.context, this.manager.deviceAddress);

                // connect immediately
                this.manager.connect(this.manager.deviceAddress);
            }
            else
            {
                // device not found -> did we already store an id for this device?
                this.manager.deviceAddress = PluginCalypso.getCalypsoId(this.manager.context);

                // A saved id that is non-null but empty would send connect back into another scan.
                if (this.manager.deviceAddress != null)
                {
                    // try connection
                    this.manager.connect(this.manager.deviceAddress);
                }
                else
                {
                    // no device found
                    if (this.manager.callbackHandler != null)
                    {
                        this.manager.callbackHandler.sendMessage(Message.obtain(null, 4, "Scanning closed"));
                    }
                }
            }
        }
    }
}
