/*
 * Filters legacy LE scan results. Each advertisement is parsed by CalypsoBleManager, its service
 * UUID must start with serviceIdPrefix, and its resolved name must start with one of two accepted
 * prefixes. A match only records the address and sets the static deviceType. Scanning continues,
 * and ScanTimeoutTask connects to the last match when it fires.
 */
package calypso.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.Map;

public class LeScanHandler implements BluetoothAdapter.LeScanCallback {
    
    public final CalypsoBleManager manager;

    public LeScanHandler(CalypsoBleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        
        try
        
        {
        
            Map advertisedData = CalypsoBleManager.parseAdvertisement(scanRecord);
            String uuid = CalypsoBleManager.uuidFromAdvertisement(advertisedData);
            
            Integer LOCAL_NAME_COMPLETE = 0x9;
            String name = "";        
            // A name is resolved only when the advertisement carries type 9; otherwise it stays
            // empty and the name check below rejects the device. device.toString() yields the
            // address, which getRemoteDevice looks up so the cached name can be read.
            if (advertisedData.containsKey(LOCAL_NAME_COMPLETE))
            {   
                name = device.toString();
                BluetoothManager bluetoothManager = (BluetoothManager)this.manager.context.getSystemService(Context.BLUETOOTH_SERVICE);

                if (bluetoothManager != null)
                {
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(name);
                    if (dev != null && dev.getName() != null)
                    {
                        name = dev.getName();
                    }
                }
                if (name.length() == 0)
                {
                    name = device.toString();
                }
            }
            
            if (uuid.length() == 0) return;
            // try parse service uuid
            ParcelUuid parcelUuid = ParcelUuid.fromString(uuid);
            if (parcelUuid == null) return;

            // filter the devices
            if (!parcelUuid.getUuid().toString().startsWith(this.manager.serviceIdPrefix)) return;
            if (!(name.startsWith("ULTRA") || name.startsWith("CUPS"))) return;

            // device match
            // 1. store mac for later connection
            this.manager.deviceAddress = device.getAddress();
        
            // 2. determine device type (ULTRA / CUPS)
            if (name.startsWith("CUPS"))
            {
                CalypsoBleManager.deviceType = 2;
            }
            else if (name.startsWith("ULTRA"))
            {
                CalypsoBleManager.deviceType = 1;
            }

        }
        
        catch (Exception ex)
        {
            // Any exception, such as a malformed UUID string from ParcelUuid.fromString, just
            // skips this result.
            ex.printStackTrace();
        }
    }
}
