/*
 * Handles the connect button by reusing or creating the shared reader in PluginService.reader.
 */
package calypso.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import de.dortetia.aftrack.plugin.calypso.PluginService;

public class ConnectListener implements View.OnClickListener {

    public final DataFragment fragment;

    public ConnectListener(DataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A reader already connected is left alone. Otherwise it is pointed at this fragment and
        // reconnected. The button stays disabled until DataHandler re-enables it.
        if (PluginService.reader != null && !PluginService.reader.connected) {
            PluginService.reader.setCallbackHandler(new DataHandler(fragment, null));
            PluginService.reader.connect(null);
            v.setEnabled(false);
        }
        // Also reached after the first branch, where the reader is non-null, so it runs only when
        // no reader exists. The default adapter then decides: with none the reader stays null, an
        // enabled one gets a new reader that connects at once, and a disabled one gets a reader
        // that is not connected while the user is asked to turn Bluetooth on.
        if(PluginService.reader == null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            if (bluetoothAdapter == null) {
                PluginService.reader = null;
            } else if (bluetoothAdapter.isEnabled()) {
                // No callback handler is set here, unlike in the first branch.
                PluginService.reader = new CalypsoBleManager(fragment.getActivity(), DataFragment.calypso
                        .sensorData, PluginService.sensorListener);
                if (PluginService.reader != null) {
                    PluginService.reader.connect(null);
                }
            } else {
                PluginService.reader = new CalypsoBleManager(fragment.getActivity(),
                        DataFragment.calypso.sensorData, PluginService.sensorListener);
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.getActivity().startActivityForResult(enableBtIntent, 1);
            }
        }
    }

}
