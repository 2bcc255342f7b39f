/*
 * Persists the switch position through PluginCalypso.setSendCompass, using the application context
 * of DataFragment.calypso.
 */
package calypso.ble;

import android.widget.CompoundButton;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;

public class SendCompassListener implements CompoundButton.OnCheckedChangeListener {
    
    public SendCompassListener(DataFragment dataFragment) {
    }

    @Override
    public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
        if (isChecked) {
            PluginCalypso.setSendCompass(DataFragment.calypso.getApplicationContext(), isChecked);
        } else {
            // The switch is already unchecked, so setChecked(false) causes no change event before
            // false is stored.
            toggle.setChecked(false);
            PluginCalypso.setSendCompass(DataFragment.calypso.getApplicationContext(), false);
        }
    }
}
