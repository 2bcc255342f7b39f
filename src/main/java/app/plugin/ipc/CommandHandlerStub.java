package app.plugin.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub for IPC communication for interface CommandHandler
 * 
 */
public abstract class CommandHandlerStub extends Binder implements CommandHandler {

	// interface descriptor
	final static String DESCRIPTOR = "de.example.aftrack.plugin.gps.IPluginCommandHandler";
	// transaction id of execute
	final static int TRANSACTION_execute = 1;

	/**
	 * Returns the local interface or a proxy for the binder
	 * 
	 * @param binder
	 *            binder
	 * @return generated interface
	 */
	public static CommandHandler asInterface(IBinder binder) {
		CommandHandler instance;
		// A null binder gives null, not a proxy.
		if (binder == null) {
			instance = null;
		} else {
			// In the same process the binder returns the local object, so calls skip parcel
			// marshalling.
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && iinterface instanceof CommandHandler) {
				instance = (CommandHandler) iinterface;
			} else {
				// Any other binder is wrapped, and every call then goes through transact.
				instance = new CommandHandlerProxy(binder);
			}
		}
		return instance;
	}

}
