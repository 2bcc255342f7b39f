/*
 * Applies reader messages to the data page. A message with what 1 carries a SensorData, which is
 * stored as the plugin's sensorData and shown only when its state is 2 and its mode is 4. A
 * message with what 4 carries status text for stateText, and other codes are ignored.
 */
package calypso.ble;

import android.os.Handler;
import android.os.Message;

import de.dortetia.aftrack.plugin.calypso.PluginService;

public class DataHandler extends Handler {

	public final DataFragment	fragment;

	public DataHandler(DataFragment fragment, UseSensorListener
						listener) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
                if (msg.obj != null) {
					SensorData data = (SensorData) (msg.obj);
					if (data.state == 2 && data.mode == 4) {
						DataFragment.calypso.sensorData = data;
						// Before the layout is inflated, the reading is only stored.
						if (fragment.progressBar != null && DataFragment.stateText != null) {
							if (PluginService.reader != null) {
								DataFragment.stateText.setText("connected");
								// The connect button is enabled only while a reader exists but is
								// not connected.
								if (PluginService.reader.connected) {
									fragment.connectButton.setEnabled(false);
								} else {
									fragment.connectButton.setEnabled(true);
								}
								// Displayed values come from the reader's current reading, not
								// from the message.
								SensorData current = PluginService.reader.reading;
								fragment.typeText.setText(current.trueWind ? "TW" : "AW");
								DataFragment.speedText.setText(String.format("%3.1f kts", current.speed));
								DataFragment.directionText.setText(String.format("%d°", (int) current.direction));
								// Uses the same -92 offset as the initial rotation: direction 180
								// turns the bar to 88.
								fragment.progressBar.setRotation((float) (current.direction - 92.0));
								fragment.bootImage.setRotation(current.rotation);
								// %% prints a literal percent sign, so battery 80 shows as "80 %".
								fragment.batteryText.setText(String.format("%d %%", current.battery));
								fragment.tempText.setText(String.format("%d° C", (int) current.temperature));
							} else {
								DataFragment.stateText.setText("not connected");
								fragment.typeText.setText("AW");
								DataFragment.speedText.setText(String.format("%3.1f kts", 0.0f));
								DataFragment.directionText.setText(String.format("%d°", 0));
								fragment.progressBar.setRotation(-92.0f);
								fragment.batteryText.setText(String.format("%d %%", 0));
								fragment.tempText.setText(String.format("%d° C", 0));
							}
						}
					}
                }
				break;

			case 4:
                // Like case 1, a message before the layout is inflated is skipped.
                if (msg.obj != null && DataFragment.stateText != null) {
					DataFragment.stateText.setText((String) msg.obj);
                }
                break;
		}
	}

}
