/*
 * Persists the switch position through PluginCalypso.setUseSensor, using the application context
 * of DataFragment.calypso.
 */
package calypso.ble;

import android.widget.CompoundButton;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;

public class UseSensorListener implements CompoundButton.OnCheckedChangeListener {
    
    public UseSensorListener(DataFragment dataFragment) {
    }

    @Override
    public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
        if (isChecked) {
            PluginCalypso.setUseSensor(DataFragment.calypso.getApplicationContext(), isChecked);
        } else {
            // setChecked(false) matches the current position, so no further change event fires.
            toggle.setChecked(false);
            PluginCalypso.setUseSensor(DataFragment.calypso.getApplicationContext(), false);
        }
    }
}
