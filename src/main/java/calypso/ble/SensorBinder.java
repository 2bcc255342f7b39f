/*
 * Answers Binder calls from a client process for four transaction codes. enable starts or stops
 * the reader according to the use-sensor setting, and getSensorState and getUseSensor each reply
 * with an int. addReceiver stores the caller's command handler in PluginService and then calls
 * dispatchToHandler with the current state and mode. Unknown codes fall through to Binder's
 * default handling.
 */
package calypso.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.plugin.ipc.CommandHandlerStub;
import de.dortetia.aftrack.plugin.calypso.PluginCalypso;
import de.dortetia.aftrack.plugin.calypso.PluginService;

/** implements the binder for this service */
public class SensorBinder extends Binder implements IInterface {

	/**
	 * Every call except the descriptor query checks this token with enforceInterface, which
	 * rejects a parcel written for any other interface.
	 */
	private static final String DESCRIPTOR = "de.dortetia.aftrack.plugin.gps.ISensorOp";
	private static final int TRANSACTION_enable = 1;
	private static final int TRANSACTION_getSensorState = 2;
	private static final int TRANSACTION_getUseSensor = 3;
	private static final int TRANSACTION_addReceiver = 4;

	public final PluginService	service;

	public SensorBinder(PluginService service) {
		super();
		this.service = service;
		attachInterface(this, DESCRIPTOR);
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply,
							  int flags) throws RemoteException {
		switch (code) {
			// Binder's built-in descriptor query carries no token, so none is checked.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_enable:
				data.enforceInterface(DESCRIPTOR);
				if (PluginCalypso.getUseSensor(service
						.getApplicationContext())) {
					// With the sensor in use, an existing reader only loses its UI callback
					// handler. Otherwise a new reader starts from sensorData and connects.
					if (PluginService.reader != null) {
						PluginService.reader.setCallbackHandler(null);
					} else {
						PluginService.reader = new CalypsoBleManager(service
								.getApplicationContext(),
								service.sensorData, PluginService.sensorListener);
						PluginService.reader.connect(null);
					}
				} else {
					// With the setting off, the reader is closed and dropped, and
					// dispatchToHandler gets mode -1 in place of the stored mode.
					if (PluginService.reader != null) {
						PluginService.reader.close();
						PluginService.reader = null;
					}
					PluginService.dispatchToHandler(
							service.sensorData.state,
							-1, "no use");
				}
				// enable returns nothing beyond the no-exception marker.
				reply.writeNoException();
				return true;

			case TRANSACTION_getSensorState:
				data.enforceInterface(DESCRIPTOR);
				int state = service.sensorData.state;
				reply.writeNoException();
				reply.writeInt(state);
				return true;

            case TRANSACTION_getUseSensor:
                data.enforceInterface(DESCRIPTOR);
                // The boolean setting travels as 1 or 0.
                int useSensor = PluginCalypso.getUseSensor(service.getApplicationContext()) ? 1 : 0;
                reply.writeNoException();
                reply.writeInt(useSensor);
                return true;

            case TRANSACTION_addReceiver:
                data.enforceInterface(DESCRIPTOR);
                // Each call replaces the stored handler, so only the latest receiver is kept.
                PluginService.commandHandler = CommandHandlerStub.asInterface(data
                        .readStrongBinder());
                SensorData d = service.sensorData;
                PluginService.dispatchToHandler(d.state, d.mode,
                        "plugin installed");
                reply.writeNoException();

                return true;
		}
		return super.onTransact(code, data, reply, flags);
	}

    @Override
    public IBinder asBinder() {
        return this;
    }
}
