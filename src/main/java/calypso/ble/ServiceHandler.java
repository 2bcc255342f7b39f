/*
 * Passes readings to the service: messages with what 12 or 13 hand their SensorData to
 * PluginService.onSensorData in the same way, while other codes and null payloads are dropped.
 */
package calypso.ble;

import android.os.Handler;
import android.os.Message;

import de.dortetia.aftrack.plugin.calypso.PluginService;

public class ServiceHandler extends Handler {
	public final PluginService	service;

	public ServiceHandler(PluginService service, SensorBinder binder) {
		super();
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 12:
				if (msg.obj != null) {
					service.onSensorData((SensorData) msg.obj);
				}
				break;

			case 13:
				if (msg.obj != null) {
					service.onSensorData((SensorData) msg.obj);
				}
				break;
		}
	}

}
