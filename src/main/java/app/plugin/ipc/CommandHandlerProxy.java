package app.plugin.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for calling the remote command handler
 * 
 */
public class CommandHandlerProxy implements CommandHandler {

	// remote interface
	public IBinder remote;

	/**
	 * Creates a new proxy object
	 * 
	 * @param remote
	 *            binder of the remote command handler
	 */
	public CommandHandlerProxy(IBinder remote) {
		// Keeps the binder so that asBinder returns the same object the proxy was built from.
		this.remote = remote;
	}

	/**
	 * Sends a command to the remote handler
	 */
	@Override
	public void execute(int gpsState, int gpsCommand, String params) throws RemoteException {
		// create parcels
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// add data
			data.writeInterfaceToken(CommandHandlerStub.DESCRIPTOR);
			// The write order here (token, two ints, string) must match the order the receiving
			// side reads in, or the values are misread.
			data.writeInt(gpsState);
			data.writeInt(gpsCommand);
			data.writeString(params);
			// send request
			remote.transact(CommandHandlerStub.TRANSACTION_execute, data, reply, 0);
			// Rethrows on this side any exception the remote side wrote into the reply.
			reply.readException();
		} finally {
			// Runs in finally, so both parcels go back to the pool even when transact or
			// readException throws.
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

}
